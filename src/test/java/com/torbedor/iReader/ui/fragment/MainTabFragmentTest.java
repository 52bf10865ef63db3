/*
 * Mounts the novel main page in an ActivityBase and checks the tab host inside it,
 * MainTabFragment. It starts on the bookstore, and a tap on the shelf tab switches the shown
 * fragment and the selected tab view. It stores the chosen tab in SPHelperTemp under
 * PREF_MAIN_TAB. The store fragment is hidden, not removed. idle advances the main looper so
 * posted tab work runs between steps.
 */
package com.torbedor.iReader.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import app.bookshelf.MainTabConfig;

import backend.StandInServer;

import com.dalralia.ireadersdk.IreaderApi;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 阅读器主页: 宿主取 NovelFragment, 其中 MainTabFragment 建出各个 tab, 点击切换, 记住最后一个 */
@RunWith(RobolectricTestRunner.class)
public class MainTabFragmentTest {

    @Test
    public void tabsSwitchOnTapAndTheLastOneIsKept() throws Exception {
        StandInServer.start();
        ActivityBase activity = Robolectric.buildActivity(ActivityBase.class).setup().get();
        NovelFragment novel = (NovelFragment) IreaderApi.getNovelMainFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, novel).commitNow();
        // Lets the posted work that builds the tabs run before they are read.
        idle();

        MainTabFragment main = (MainTabFragment) novel.getCurrActivity();
        // One tab view per configured tab.
        assertEquals(MainTabConfig.tabCount, main.tabContainer.getTabCount());
        int store = MainTabConfig.getTabPosition(MainTabConfig.TAB_BOOKSTORE);
        int shelf = MainTabConfig.getTabPosition(MainTabConfig.TAB_BOOKSHELF);
        assertEquals("a first start opens the bookstore", store, MainTabConfig.currentTab);
        assertTrue(main.tabContainer.getTabView(store).isSelected());

        main.tabContainer.getTabView(shelf).performClick();
        idle();
        assertEquals(shelf, MainTabConfig.currentTab);
        assertTrue(main.tabs[shelf].fragment instanceof BookShelfFragment);
        // The stored tab index; -1 is returned only if nothing has been saved.
        assertEquals(shelf, SPHelperTemp.getInstance().getInt(MainTabFragment.PREF_MAIN_TAB, -1));
        assertEquals(View.VISIBLE, main.tabs[shelf].fragment.getView().getVisibility());
        // The store fragment keeps its view, set to GONE, so tabs[store] still holds it.
        assertEquals("the store is hidden, not dropped", View.GONE, main.tabs[store].fragment.getView().getVisibility());
        assertTrue(main.tabContainer.getTabView(shelf).isSelected());
        assertFalse(main.tabContainer.getTabView(store).isSelected());
    }

    private static void idle() {
        // 200 ms of main looper time runs the tasks posted by a tab switch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
}
