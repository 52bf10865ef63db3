/*
 * Robolectric tests for IreaderApi, the entry point a host app uses to start and embed the reader.
 * onCreate reports through its callback twice: first whether any supported ABI is in
 * BuildConfig.NDK_FILTERS, then true. After that, getNovelBookShelfFragment can be hosted in an
 * ActivityBase and shows BookShelfFragment. The jump methods start ActivityBookShelf with
 * UrlBuilder.bookShelfUri(100, tab), and openUrl returns false for an empty URL or a null context.
 */
package com.dalralia.ireadersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.chaozh.iReaderFree.BuildConfig;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.ui.fragment.NovelFragment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.util2.UrlBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The bridge through which the host sets up and embeds the reader */
@RunWith(RobolectricTestRunner.class)
public class IreaderApiTest {

    @Test
    public void setUpReportsAbiThenInitAndTheShelfShowsInsideTheHost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The callback comes in asynchronously while the test thread polls this list, so a
        // thread-safe list is used.
        List<Boolean> calls = new CopyOnWriteArrayList<>();
        IreaderApi.onCreate(app, "fairyland", calls::add);
        // The test polls for up to 10 s until both callbacks have arrived.
        long end = System.currentTimeMillis() + 10000;
        while (calls.size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The expected first callback value is whether the device ABIs and the NDK filters share
        // at least one entry.
        boolean anyAbi = !Collections.disjoint(Arrays.asList(Build.SUPPORTED_ABIS), Arrays.asList(BuildConfig.NDK_FILTERS));
        // Both the order and the values are checked: the ABI result comes first, then true.
        assertEquals(Arrays.asList(anyAbi, true), calls);

        // 宿主里放阅读器页面的 Activity 是阅读器的基类页
        FragmentActivity host = Robolectric.buildActivity(ActivityBase.class).setup().get();
        Fragment shelf = IreaderApi.getNovelBookShelfFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, shelf).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        // NovelFragment shows its shelf through contentFragment.
        assertTrue(((NovelFragment) shelf).contentFragment instanceof BookShelfFragment);
        // The shelf view is inflated with the host activity as its context.
        assertSame(host, shelf.getView().getContext());
        // 没有书城页时由阅读器当前页处理返回键
        assertFalse(IreaderApi.onBackPress());
    }

    @Test
    public void jumpsOpenTheReaderScreensAndOpenUrlRefusesBadInput() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Application app = RuntimeEnvironment.getApplication();
        IreaderApi.jumpToBookShelf(host);
        // The jump starts its activity through the application, so the next started Intent is read
        // from the application shadow.
        Intent shelf = shadowOf(app).getNextStartedActivity();
        assertEquals("com.torbedor.iReader.bookshelf.ui.ActivityBookShelf", shelf.getComponent().getClassName());
        // Tab 0 opens the shelf; jumpToBookStoreTab below uses the same address with tab 1.
        assertEquals(UrlBuilder.bookShelfUri(100, 0), shelf.getData());
        IreaderApi.jumpToBookStoreTab(host);
        assertEquals(UrlBuilder.bookShelfUri(100, 1), shadowOf(app).getNextStartedActivity().getData());

        // openUrl refuses an empty URL and a null context, and in both cases starts nothing.
        assertFalse(IreaderApi.openUrl(host, ""));
        assertFalse(IreaderApi.openUrl(null, "https://example.com/"));
        assertTrue(IreaderApi.openUrl(host, "https://example.com/book?id=1"));
        Intent view = shadowOf(app).getNextStartedActivity();
        // A URL it accepts opens as an ACTION_VIEW Intent that has data set.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertNotNull(view.getData());
    }
}
