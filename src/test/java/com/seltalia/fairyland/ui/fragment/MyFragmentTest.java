/*
 * Drives MainActivity under Robolectric after calling HostTestSupport.freshDevice with a unique
 * name. Each test waits for the guest user ID before it opens the my tab. Started activities are
 * read in order through nextStarted, so award pages that open without a tap have to be consumed or
 * skipped before the test checks what a tap opened. The first test checks the two award pages, the
 * balance before and after a pull-down, the sign-in card and the invite-code copy. The second taps
 * the promotions grid and three buttons and checks which activity each one starts.
 */
package com.seltalia.fairyland.ui.fragment;

import static com.seltalia.fairyland.HostTestSupport.nextStarted;
import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.seltalia.fairyland.HostTestSupport;
import com.seltalia.fairyland.R;
import com.seltalia.fairyland.common.AppConfig;
import com.seltalia.fairyland.manager.UserManager;
import com.seltalia.fairyland.ui.activitys.AwardActivity;
import com.seltalia.fairyland.ui.activitys.CoinRecordActivity;
import com.seltalia.fairyland.ui.activitys.DrawcashActivity;
import com.seltalia.fairyland.ui.activitys.FoodSubsidyActivity;
import com.seltalia.fairyland.ui.activitys.MainActivity;
import com.seltalia.fairyland.ui.activitys.SettingsActivity;
import com.seltalia.fairyland.ui.activitys.WebActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The "my" tab of a new guest: balance, tasks, the automatic sign-in, popups, grid and buttons */
@RunWith(RobolectricTestRunner.class)
public class MyFragmentTest {

    @Test
    public void newGuestSeesBalanceTasksAndIsSignedInAutomatically() throws Exception {
        // The nanoTime suffix makes the device name different on every run.
        HostTestSupport.freshDevice("my-" + System.nanoTime());
        // fragmentClickFlag is a static field, so a value left by another test in the same process
        // would carry over unless it is reset before the activity is built.
        AppConfig.fragmentClickFlag = 0;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 首页先完成游客登录
        waitUntil(() -> !UserManager.getInstance().getUserID().isEmpty());
        // The tab is clicked only after the user ID is non-empty, that is, after the home page has
        // finished its guest login.
        activity.findViewById(R.id.tab_rl_my).performClick();

        // 新人红包和今日签到(第 1 天 50 金币)各打开一次奖励页
        Map<String, Integer> awards = new HashMap<>();
        // The two award pages can start in either order, so each is keyed by its carrier type
        // until two distinct types are seen. A repeated type overwrites its entry and the loop
        // reads on.
        while (awards.size() < 2) {
            Intent award = nextStarted();
            awards.put(award.getStringExtra("main_carrier_type"), award.getIntExtra("main_cur_coin", -1));
        }
        // The new-user award carries 100 coins and the sign-in award 50. A missing type gives null
        // and fails these checks.
        assertEquals(Integer.valueOf(100), awards.get("CARRIER_NEW_USER"));
        assertEquals(Integer.valueOf(50), awards.get("SIGNIN_HOMEPAGE_AWARD"));

        // The balance and sign-in views are read from the list's items, so the test first waits
        // for the adapter to report four items.
        waitUntil(() -> ((RecyclerView) activity.findViewById(R.id.recy_my)).getAdapter().getItemCount() == 4);
        TextView signDays = activity.findViewById(R.id.item_clock_signday);
        TextView gold = activity.findViewById(R.id.item_title_gold_count);
        // Before the refresh the balance holds only the 100 new-user coins, formatted with two
        // decimals.
        assertEquals("100.00", gold.getText().toString());
        assertEquals("游客 去登录", ((TextView) activity.findViewById(R.id.item_title_id)).getText().toString());

        // 下拉刷新后余额含签到金币，签到卡显示已签
        MainFragmentTest.pullDown(activity.findViewById(R.id.srl_my));
        // After the pull-down the 50 sign-in coins are added: 100 + 50 shows as "150.00".
        waitUntil(() -> "150.00".equals(gold.getText().toString()));
        waitUntil(() -> signDays.getText().toString().contains("已连续签到 1 天"));

        // 邀请码复制到剪贴板
        String shown = ((TextView) activity.findViewById(R.id.item_title_invitecode)).getText().toString();
        activity.findViewById(R.id.item_title_invitecode_copy).performClick();
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        String code = cm.getPrimaryClip().getItemAt(0).getText().toString();
        // The shown text only has to end with the copied code, so a prefix before the code is
        // allowed. On failure the message shows both strings.
        assertTrue(shown + " / " + code, !code.isEmpty() && shown.endsWith(code));
    }

    @Test
    public void gridAndButtonsOpenTheirScreens() throws Exception {
        HostTestSupport.freshDevice("my-grid-" + System.nanoTime());
        AppConfig.fragmentClickFlag = 0;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 首页先完成游客登录
        waitUntil(() -> !UserManager.getInstance().getUserID().isEmpty());
        activity.findViewById(R.id.tab_rl_my).performClick();
        // The grid may be missing, have no adapter or be empty while the tab loads, so all three
        // are checked on each poll.
        waitUntil(() -> {
            GridView g = activity.findViewById(R.id.item_promotions_egv);
            return g != null && g.getAdapter() != null && g.getAdapter().getCount() > 0;
        });
        GridView grid = activity.findViewById(R.id.item_promotions_egv);

        // performItemClick needs a view for the position, so one is made with the adapter's
        // getView. Position 0 must open FoodSubsidyActivity.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0); // 吃饭补贴
        assertEquals(FoodSubsidyActivity.class.getName(), nextScreen().getComponent().getClassName());
        // The last position is expected to open WebActivity. Its web_url extra must end with the
        // share page path.
        int last = grid.getAdapter().getCount() - 1; // 邀请好友：网页
        grid.performItemClick(grid.getAdapter().getView(last, null, grid), last, last);
        Intent web = nextScreen();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("web_url").endsWith("/zz-api/h5/share.html"));

        // Each button is checked through nextScreen, because an award page may still start between
        // taps.
        activity.findViewById(R.id.btn_withdraw).performClick();
        assertEquals(DrawcashActivity.class.getName(), nextScreen().getComponent().getClassName());
        activity.findViewById(R.id.btn_coinRecord).performClick();
        assertEquals(CoinRecordActivity.class.getName(), nextScreen().getComponent().getClassName());
        activity.findViewById(R.id.iv_right_icon).performClick();
        assertEquals(SettingsActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    /** The screen a tap opened: the new-user and sign-in award pages open whenever their answers come */
    private static Intent nextScreen() {
        Intent next = nextStarted();
        // Any AwardActivity intent is skipped by recursing to the next started intent. What
        // happens when no other screen has started is up to nextStarted.
        return AwardActivity.class.getName().equals(next.getComponent().getClassName()) ? nextScreen() : next;
    }
}
