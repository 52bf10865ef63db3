/*
 * Drives the picture gallery two ways under Robolectric: through a real reading page opened on a
 * small epub written to the app's files directory, and directly against a GalleryManager built on
 * a core subclass that serves one fixed gallery. Both paths show thumbnails in slide mode, click
 * the second thumbnail to switch to detail mode, wait for its image to load, then close the
 * gallery. Closing is waited on, since the gallery disappears asynchronously. A plain text book is
 * the negative case: the same tap raises the menu and no gallery object exists.
 */
package com.torbedor.iReader.read.ui;

import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dalralia.ireadersdk.IreaderApi;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIGalleryImageInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** 插图: 章里的图库先以缩略图翻页, 点开是带说明的大图, 返回键关掉; 没有的图库不显示 */
@RunWith(RobolectricTestRunner.class)
public class GalleryManagerTest {

    /** 阅读页: 自己的 epub 里的两张插图铺在书页上, 点缩略图看大图, 返回键只关大图; 没有插图的书点同一处呼出菜单 */
    @Test
    public void aPictureInTheBookOpensInTheViewer() throws Exception {
        // Attaches the Robolectric application to the SDK before any reader page is opened, as the
        // second test also does.
        IreaderApi.attachBaseContext(RuntimeEnvironment.getApplication());
        File epub = new File(RuntimeEnvironment.getApplication().getFilesDir(), "插图本.epub");
        // The archive holds one empty text entry and two 40x30 PNGs, a.png and b.png, under
        // OEBPS/images; the two pages asserted below match these two picture entries.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(epub))) {
            zip.putNextEntry(new ZipEntry("OEBPS/text.xhtml"));
            for (String n : new String[]{"a", "b"}) {
                zip.putNextEntry(new ZipEntry("OEBPS/images/" + n + ".png"));
                // compress writes the PNG bytes straight into the open zip entry, and
                // try-with-resources closes the archive so the file is complete before the reader
                // opens it.
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, zip);
            }
        }
        ActivityController<Activity_BookBrowser_TXT> reader = Activity_BookBrowser_TXTTest.open(epub.getPath(), -1);
        BookBrowserFragment page = reader.get().mBrowserFragment;
        // mGallery is read only after this tap at y=100, the action under test.
        tap(page, 100);
        GalleryManager gallery = page.mGallery;
        assertEquals(2, gallery.rootLayout.pageTotal);
        // Thumbnails are found by view id, and id 1 turns out to be the second picture, since
        // clicking it shows index "2"; the pager fills its children asynchronously, hence the
        // wait.
        waitUntil(() -> gallery.viewPager.findViewById(1) != null);
        gallery.viewPager.findViewById(1).performClick();
        assertEquals(GalleryManager.MODE_DETAIL, gallery.mode);
        assertEquals("2", gallery.indexView.getText().toString());
        waitUntil(() -> gallery.getCurrentImageView() != null);
        // The back key goes to the activity, not the gallery: it must close only the gallery while
        // the activity stays open.
        reader.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitUntil(() -> !gallery.isShowing());
        assertFalse(reader.get().isFinishing());

        // A picture-free text file: tapping the same y=100 must open the read menu and leave
        // mGallery null.
        File txt = new File(epub.getParent(), "无图.txt");
        Files.write(txt.toPath(), "只有字".getBytes());
        BookBrowserFragment plain = Activity_BookBrowser_TXTTest.open(txt.getPath(), -1).get().mBrowserFragment;
        tap(plain, 100);
        assertTrue(plain.getReadWindowControl().hasShowMenu());
        assertEquals(null, plain.mGallery);
    }

    /**
     * Sends down then up at the same y, then idles the main looper so any click work the view
     * posts runs before the caller asserts.
     */
    private static void tap(BookBrowserFragment page, float y) {
        Activity_BookBrowser_TXTTest.touch(page.mBookView, MotionEvent.ACTION_DOWN, y);
        Activity_BookBrowser_TXTTest.touch(page.mBookView, MotionEvent.ACTION_UP, y);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void thumbnailsOpenToCaptionedPicturesAndBackClosesThem() {
        IreaderApi.attachBaseContext(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_BookBrowser_TXT.class);
        // The path only gives the activity something to open; the pictures come from the engine
        // below, not from a book.
        intent.putExtra(BookBrowserFragment.KEY_FILE_PATH, "/none.txt");
        Activity_BookBrowser_TXT activity = Robolectric.buildActivity(Activity_BookBrowser_TXT.class, intent).setup().get();
        // One PNG is encoded once; createResStream wraps the same bytes in a new stream for every
        // path it is asked for.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // 引擎里这一章的图库 7: 两张图和它们的标题
        core engine = new core() {
            @Override
            public JNIGalleryImageInfo getCurGalleryInfo(int id) {
                // Only gallery id 7 exists; any other id yields null, and the id 8 call below
                // shows that null means the gallery stays hidden.
                if (id != 7) {
                    return null;
                }
                JNIGalleryImageInfo info = new JNIGalleryImageInfo();
                for (String n : new String[]{"a", "b"}) {
                    // Three parallel lists: index 1 of each gives img/b.png with title 图b and
                    // subtitle 说明b, which the detail view must show after clicking thumbnail 1.
                    info.mImages.add("img/" + n + ".png");
                    info.mMainTitles.add("图" + n);
                    info.mSubTitles.add("说明" + n);
                }
                return info;
            }

            @Override
            public InputStream createResStream(String path) {
                return new ByteArrayInputStream(png.toByteArray());
            }
        };
        GalleryManager gallery = new GalleryManager(activity, engine);
        // Same rect and mode as the next call; only the gallery id differs, 8 here against 7
        // below.
        gallery.show(new Rect(10, 10, 310, 210), GalleryManager.MODE_SLIDE, 1, 8, false);
        assertFalse(gallery.isShowing());

        gallery.show(new Rect(10, 10, 310, 210), GalleryManager.MODE_SLIDE, 1, 7, false);
        assertTrue(gallery.isShowing());
        // Showing attaches rootLayout to a parent view; pageTotal counts the two images from the
        // engine.
        assertNotNull(gallery.rootLayout.getParent());
        assertEquals(2, gallery.rootLayout.pageTotal);
        waitUntil(() -> gallery.viewPager.findViewById(1) != null);
        gallery.viewPager.findViewById(1).performClick();

        assertEquals(GalleryManager.MODE_DETAIL, gallery.mode);
        assertEquals("2", gallery.indexView.getText().toString());
        // The index and the count are separate views: "2" and " / 2" read together as 2 / 2.
        assertEquals(" / 2", gallery.countView.getText().toString());
        assertEquals("图b", gallery.titleView.getText().toString());
        assertEquals("说明b", gallery.contentView.getText().toString());
        waitUntil(() -> gallery.getCurrentImageView() != null);
        // onKeyEvent reports the back key as consumed; the close finishes later and ends with
        // rootLayout dropped to null.
        assertTrue(gallery.onKeyEvent(KeyEvent.KEYCODE_BACK, null));
        waitUntil(() -> !gallery.isShowing() && gallery.rootLayout == null);
    }
}
