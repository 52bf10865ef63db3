/*
 * Creates home-screen shortcuts that open a book through ActivityBookShelf. addShortcut chooses
 * between an online book, opened by an app-specific URI built from its id and type, and a local
 * file, opened by its file URI; both paths meet in createShortcut. On Android 8.0 and later with
 * pin support, createShortcut asks ShortcutManager to pin the shortcut and reports success to
 * ShortCutReceiver; otherwise it sends the older install-shortcut broadcast. A device property
 * read by running getprop decides whether the book intent gets its launch flags.
 */
package shortcut;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.widget.ShortCutReceiver;

import book.BookInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 在手机桌面建立快捷方式的相关操作
 */
public class ShortcutHelper {

    public static final String VIVO_OS_VERSION_PROP = "ro.vivo.os.version";
    public static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
    /**
     * Format arguments are the book id, then the book type: id 1001 and type 3 give
     * ...readbook?from=shortcut_book&bookid=1001&type=3. The package name is read when the class
     * loads, so APP's context must exist by then.
     */
    public static final String BOOK_URI_TEMPLATE = "ireader://" +APP.getAppContext().getPackageName()+ "/readbook?from=shortcut_book&bookid=%1$s&type=%2$s";
    public ShortcutHelper(){

    }



    /**
     * 建立快捷方式
     * @param device 书籍信息
     */
    public static void addShortcut(BookInfo device) {
        if (device == null) {
            return;
        }

        final int bookid = device.bookId;
        final int booktype = device.bookType;
        final String name = device.bookName;
        final String filepath = device.getUuid();
        final String cover = device.bookPath;

        // A book id of 0 marks a local file: getUuid() serves as the path and no icon is passed.
        // Otherwise the cover is looked up by bookPath, and a null result falls back to the
        // default icon further down.
        if (bookid == 0) {
            addFileShortcut(name, filepath, null);
        } else {
            Bitmap bitmap = VolleyLoader.getInstance().get(APP.getAppContext(), cover);
            addBookShortcut(bookid, booktype, name, bitmap);
        }
    }

    public static void showShortcutTip() {
        APP.showToast(R.string.create_shortcut_tip, 300L);
    }

    public static void addBookShortcut(int id, int booktype, String name, Bitmap bitmap) {

            Intent shortcut = new Intent(Intent.ACTION_VIEW);
            shortcut.addCategory(Intent.CATEGORY_DEFAULT);
            // 由书籍id和类型拼出打开书籍的Uri
            Uri uri = Uri.parse(String.format(BOOK_URI_TEMPLATE, id, booktype));
            shortcut.setDataAndType(uri, "text/*");
            shortcut.setClass(APP.getAppContext(), ActivityBookShelf.class);
            // 除vivo 3.1系统外，都设置启动标志
            if (needsVivoFlag()) {
                shortcut.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
            // The shortcut id is the book id, so pinning the same book twice reuses one id.
            createShortcut(String.valueOf(id), name, shortcut, bitmap);

    }

    public static void addFileShortcut(String name, String filepath, Bitmap bitmap) {
        // Both the id and the label are the display name, so two files with the same name share a
        // shortcut id.
        Intent shortcut = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(filepath)));
        shortcut.setClass(APP.getAppContext(), ActivityBookShelf.class);
        createShortcut(name, name, shortcut, bitmap);
    }

    public static void createShortcut(String id, String label, Intent launchIntent, Bitmap bitmap) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager shortcutManager = APP.getAppContext().getSystemService(ShortcutManager.class);
            // Without a ShortcutManager or pin support, even newer devices take the legacy
            // broadcast path.
            if (shortcutManager != null && shortcutManager.isRequestPinShortcutSupported()) {
                ShortcutInfo.Builder builder = new ShortcutInfo.Builder(APP.getAppContext(), id)
                        .setShortLabel(label)
                        .setLongLabel(label)
                        .setIntent(launchIntent);

                // 有图片就使用图片，否则使用默认的快捷方式图标
                if (bitmap != null) {
                    builder.setIcon(Icon.createWithBitmap(bitmap));
                } else {
                    builder.setIcon(Icon.createWithResource(APP.getAppContext(), R.drawable.shortcut_icon_default));
                }

                Intent pinnedShortcutCallbackIntent =
                        new Intent(APP.getAppContext(), ShortCutReceiver.class);
                // Request code 0 with FLAG_UPDATE_CURRENT means every pin request shares a single
                // PendingIntent to ShortCutReceiver.
                PendingIntent successCallback = PendingIntent.getBroadcast(APP.getAppContext(), /* request code */ 0,
                        pinnedShortcutCallbackIntent, /* flags */ PendingIntent.FLAG_UPDATE_CURRENT);

                shortcutManager.requestPinShortcut(builder.build(),
                        successCallback.getIntentSender());
                // The tip is shown as soon as the request is sent, before the user accepts or
                // declines the pin dialog.
                showShortcutTip();
            } else {
                installLegacyShortcut(launchIntent, label, bitmap);
            }
        } else {
            installLegacyShortcut(launchIntent, label, bitmap);
        }
    }

    public static void installLegacyShortcut(Intent launchIntent, String label, Bitmap icon) {
        /** 安装快捷方式 */
        Intent shortcut = new Intent(ACTION_INSTALL_SHORTCUT);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);// 快捷方式的名字.
        // Prefers the given bitmap, then the decoded default drawable; only if decoding yields
        // null does it pass the icon as a resource reference instead.
        Bitmap bitmap = icon != null ? icon : BitmapFactory.decodeResource(APP.getResources(),
                R.drawable.shortcut_icon_default);
        if (bitmap != null) {
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
        } else {
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(APP.getAppContext(),
                            R.drawable.shortcut_icon_default));
        }
        // Launchers that honour this extra do not add the same shortcut twice.
        shortcut.putExtra("duplicate", false);// 设置不可重复的快捷方式
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
        APP.getAppContext().sendBroadcast(shortcut);
        showShortcutTip();
    }

    public static boolean needsVivoFlag() {
        // If the property cannot be read, the value is null, the version test fails, and the
        // method returns true.
        final String vivoProp = readSystemProp(VIVO_OS_VERSION_PROP);
        // vivo品牌且系统版本为3.1时返回false
        return !("Vivo".equalsIgnoreCase(Build.BRAND) && "3.1".equalsIgnoreCase(vivoProp));
    }

    /**
     * 读取手机的系统属性
     */
    public static String readSystemProp(String propName) {
        String line;
        BufferedReader input = null;
        java.lang.Process p = null;
        try {
            // Runs getprop as a child process and keeps only the first output line; an IOException
            // returns null, and empty output also gives null.
            p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    LOG.e(e);
                }
            }
            // The finally block runs on both paths, so the reader is closed and the process
            // destroyed even when null is returned.
            if (p != null) {
                p.destroy();
            }
        }
        return line;
    }
}
