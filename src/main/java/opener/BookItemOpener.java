/*
 * Starts the right reader for a book: cartoon books go to CartoonUtils with a position parsed from
 * mReadPosition, and other books open Activity_BookBrowser_TXT from the current activity with the
 * file path in the intent. openBook adds chapter, book id and online/web flags and lets the caller
 * choose whether a result is expected. Both methods that start an activity themselves turn off the
 * transition animation right after.
 */
package opener;

import android.app.Activity;
import android.content.Intent;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.torbedor.iReader.tools.Util;

import app.cartoon.CartoonUtils;

/**
 * 打开书架/书城里的书: 漫画走 CartoonUtils, 其余进文字阅读页 Activity_BookBrowser_TXT(带 FilePath 与 gotoChapter)
 */
public class BookItemOpener {
    /**
     * Request code for both result-returning starts, so the calling activity's onActivityResult
     * sees 6 for either.
     */
    public static final int REQUEST_CODE_READ = 6;

    /** 打开数据库里的书, 从当前 Activity 进入 */
    public static void open(BookItem book) {
        if (book == null) return;
        if (CartoonUtils.isCartoonBook(book)) {
            // The two parsed numbers go to openCartoon in order; the cartoon path never reaches
            // the text reader.
            int[] pos = CartoonUtils.parseOpenPosition(book.mReadPosition);
            CartoonUtils.openCartoon(book.mBookID, pos[0], pos[1]);
            return;
        }
        // If no activity is current, the overload below returns without opening anything.
        open(APP.getCurrActivity(), book.mFile, REQUEST_CODE_READ, Activity_BookBrowser_TXT.class);
    }

    public static void open(Activity activity, String path, int requestCode, Class<? extends Activity> readerClass) {
        // A null activity or path returns silently, without an error.
        if (activity == null || path == null) return;
        Intent intent = new Intent(activity, readerClass);
        intent.putExtra(BookBrowserFragment.KEY_FILE_PATH, path);
        activity.startActivityForResult(intent, requestCode);
        // Called right after the start call, as Android requires for overridePendingTransition to
        // apply to that transition; 0, 0 means no animation.
        Util.overridePendingTransition(activity, 0, 0);
    }

    /**
     * 打开增量/在线书 (消息 110): chapIndex 从 0 起; forResult 时按 REQUEST_CODE_READ 等结果返回
     */
    public static void openBook(String path, int bookId, int chapIndex, boolean onlineRead, boolean forResult,
                                boolean fromWeb) {
        Activity activity = APP.getCurrActivity();
        if (activity == null || path == null) return;
        Intent intent = new Intent(activity, Activity_BookBrowser_TXT.class);
        intent.putExtra(BookBrowserFragment.KEY_FILE_PATH, path);
        intent.putExtra(BookBrowserFragment.KEY_GOTO_CHAPTER, chapIndex);
        intent.putExtra("BookId", bookId);
        intent.putExtra("OnlineRead", onlineRead);
        intent.putExtra("FromWeb", fromWeb);
        // Without forResult the reader is started plainly and no result comes back to the caller.
        if (forResult) {
            activity.startActivityForResult(intent, REQUEST_CODE_READ);
        } else {
            activity.startActivity(intent);
        }
        Util.overridePendingTransition(activity, 0, 0);
    }
}
