package com.torbedor.iReader.read.ui;

import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.KeyEvent;

import com.dalralia.ireadersdk.IreaderApi;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIGalleryImageInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 插图: 章里的图库先以缩略图翻页, 点开是带说明的大图, 返回键关掉; 没有的图库不显示 */
@RunWith(RobolectricTestRunner.class)
public class GalleryManagerTest {

    @Test
    public void thumbnailsOpenToCaptionedPicturesAndBackClosesThem() {
        IreaderApi.attachBaseContext(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_BookBrowser_TXT.class);
        intent.putExtra(BookBrowserFragment.KEY_FILE_PATH, "/none.txt");
        Activity_BookBrowser_TXT activity = Robolectric.buildActivity(Activity_BookBrowser_TXT.class, intent).setup().get();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // 引擎里这一章的图库 7: 两张图和它们的标题
        core engine = new core() {
            @Override
            public JNIGalleryImageInfo getCurGalleryInfo(int id) {
                if (id != 7) {
                    return null;
                }
                JNIGalleryImageInfo info = new JNIGalleryImageInfo();
                for (String n : new String[]{"a", "b"}) {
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
        gallery.show(new Rect(10, 10, 310, 210), GalleryManager.MODE_SLIDE, 1, 8, false);
        assertFalse(gallery.isShowing());

        gallery.show(new Rect(10, 10, 310, 210), GalleryManager.MODE_SLIDE, 1, 7, false);
        assertTrue(gallery.isShowing());
        assertNotNull(gallery.rootLayout.getParent());
        assertEquals(2, gallery.rootLayout.pageTotal);
        waitUntil(() -> gallery.viewPager.findViewById(1) != null);
        gallery.viewPager.findViewById(1).performClick();

        assertEquals(GalleryManager.MODE_DETAIL, gallery.mode);
        assertEquals("2", gallery.indexView.getText().toString());
        assertEquals(" / 2", gallery.countView.getText().toString());
        assertEquals("图b", gallery.titleView.getText().toString());
        assertEquals("说明b", gallery.contentView.getText().toString());
        waitUntil(() -> gallery.getCurrentImageView() != null);
        assertTrue(gallery.onKeyEvent(KeyEvent.KEYCODE_BACK, null));
        waitUntil(() -> !gallery.isShowing() && gallery.rootLayout == null);
    }
}
