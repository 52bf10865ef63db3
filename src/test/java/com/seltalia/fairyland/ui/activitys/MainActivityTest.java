/*
 * Checks MainActivity's bottom bar. Tapping a tab row changes which fragment of the support
 * fragment manager is added and not hidden, and marks that tab's text as selected. The friends row
 * starts DhGameActivity without leaving the current tab. A first Back press only shows a toast,
 * and a second one finishes the activity. The shown helper finds the single visible fragment and
 * fails the test if two are visible at once.
 */
package com.seltalia.fairyland.ui.activitys;

import static com.seltalia.fairyland.HostTestSupport.nextStarted;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import com.seltalia.fairyland.HostTestSupport;
import com.seltalia.fairyland.R;
import com.seltalia.fairyland.ReaderStartTest;
import com.seltalia.fairyland.ui.fragment.HorizChannelFragment;
import com.seltalia.fairyland.ui.fragment.MainFragment;
import com.seltalia.fairyland.ui.fragment.MyFragment;
import com.seltalia.fairyland.ui.fragment.PanFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The five bottom tabs and leaving the app with Back */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void tabsSwitchFragmentsAndFriendsOpensTheGames() throws Exception {
        // A fixed device name. The test reads only tab state.
        HostTestSupport.freshDevice("tabs-device");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shown(activity) instanceof MainFragment);

        activity.findViewById(R.id.tab_rl_channel).performClick();
        // The fragment switch is polled for, not asserted at once, because the swap may complete
        // after the click returns.
        HostTestSupport.waitUntil(() -> shown(activity) instanceof HorizChannelFragment);
        assertTrue(activity.findViewById(R.id.tab_tv_channel).isSelected());
        assertFalse(activity.findViewById(R.id.tab_tv_main).isSelected());

        activity.findViewById(R.id.tab_rl_pan).performClick();
        HostTestSupport.waitUntil(() -> shown(activity) instanceof PanFragment);

        activity.findViewById(R.id.tab_rl_my).performClick();
        HostTestSupport.waitUntil(() -> shown(activity) instanceof MyFragment);
        assertTrue(activity.findViewById(R.id.tab_tv_my).isSelected());

        // "好友"打开游戏页，当前页签不变
        activity.findViewById(R.id.tab_rl_friends).performClick();
        nextStarted(DhGameActivity.class); // 我的页的新手红包可能先打开奖励页
        // The content area still shows MyFragment, so the friends row opened a page without
        // switching the tab.
        assertTrue(shown(activity) instanceof MyFragment);

        activity.findViewById(R.id.tab_rl_main).performClick();
        HostTestSupport.waitUntil(() -> shown(activity) instanceof MainFragment);
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws Exception {
        HostTestSupport.freshDevice("back-device");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // 每个页签都看过, 也进过阅读器的书架, 再退出
        for (int tab : new int[]{R.id.tab_rl_channel, R.id.tab_rl_pan, R.id.tab_rl_friends, R.id.tab_rl_my}) {
            activity.findViewById(tab).performClick();
        }
        // After the loop, the only tab click that decides the visible fragment is the last one, on
        // My.
        HostTestSupport.waitUntil(() -> shown(activity) instanceof MyFragment);
        ReaderStartTest.openShelf().finish();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // onKeyDown is called directly. The first press shows the "press again" toast and leaves
        // the activity running.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("再次点击退出"));
        assertFalse(activity.isFinishing());
        // The second press comes straight after the first, well inside the two-second window, so
        // the activity finishes.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
        // The controller takes the activity through the rest of its lifecycle so that isDestroyed
        // can be checked.
        controller.pause().stop().destroy();
        assertTrue(activity.isDestroyed());
    }

    /** The one visible fragment of the content area */
    private static Fragment shown(MainActivity activity) {
        // The method returns null when no fragment is added and visible.
        Fragment visible = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isAdded() && !f.isHidden()) {
                assertTrue("only one tab shows", visible == null);
                visible = f;
            }
        }
        return visible;
    }
}
