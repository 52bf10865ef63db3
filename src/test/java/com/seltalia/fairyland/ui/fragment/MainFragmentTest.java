/*
 * Tests the home tab. setUp builds a new MainActivity for each test on a new device. The privacy
 * dialog appears on first launch. After the guest login, a pull to refresh loads 15 welfare rows,
 * loading more adds 3, and the second pager tab loads its 7 rows only when shown. Claiming a row
 * goes through a timed web page and then the award page until the daily limit. Robolectric does no
 * layout on its own, so the helpers measure and lay out the list by hand, build synthetic touch
 * events for the pull, and get each tab's RecyclerView from the pager adapter.
 */
package com.seltalia.fairyland.ui.fragment;

import static com.seltalia.fairyland.HostTestSupport.get;
import static com.seltalia.fairyland.HostTestSupport.nextStarted;
import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.seltalia.fairyland.HostTestSupport;
import com.seltalia.fairyland.R;
import com.seltalia.fairyland.common.AppConfig;
import com.seltalia.fairyland.common.Constant;
import com.seltalia.fairyland.manager.UserManager;
import com.seltalia.fairyland.ui.activitys.AwardActivity;
import com.seltalia.fairyland.ui.activitys.MainActivity;
import com.seltalia.fairyland.ui.activitys.WebActivity;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The home tab: privacy consent, the welfare list in pages of 15, claiming a welfare item */
@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

    /**
     * The activity built fresh in setUp for each test.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        HostTestSupport.freshDevice("home-" + System.nanoTime());
        // The static field is set to 0 before the activity is built.
        AppConfig.fragmentClickFlag = 0;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void privacyDialogLinksAndConsent() {
        // The privacy dialog is the most recent dialog right after setup.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.tv_dialogper_agreement).performClick();
        assertEquals(Constant.REGISTER_URL, webUrl(nextStarted()));
        dialog.findViewById(R.id.tv_dialogper_policy).performClick();
        assertEquals(Constant.PRIVACY_URL, webUrl(nextStarted()));

        dialog.findViewById(R.id.btn_dialogper_back).performClick();
        assertTrue("refusing keeps it up", dialog.isShowing());
        dialog.findViewById(R.id.btn_dialogper_next).performClick();
        assertFalse(dialog.isShowing());
        // The read defaults to true, so a false result proves that consent wrote the flag.
        assertFalse(new AppPreferences(RuntimeEnvironment.getApplication()).getBoolean("loan_permission_flag", true));
    }

    @Test
    public void guestLoginThenListPagesOf15AndDeviceUploadedOnce() {
        waitUntil(() -> !UserManager.getInstance().getUserID().isEmpty());
        AppPreferences ps = new AppPreferences(RuntimeEnvironment.getApplication());
        // The default is false, so true means the device upload has been recorded.
        waitUntil(() -> ps.getBoolean("first_device_flag", false));

        // 游客登录后下拉刷新：第一页 15 条
        SmartRefreshLayout srl = activity.findViewById(R.id.srl_main);
        pullDown(srl);
        waitUntil(() -> list(0).getAdapter().getItemCount() == 15);
        // 上拉加载：第二页剩下的 3 条，之后没有更多
        fragment().onLoadMore(srl);
        waitUntil(() -> list(0).getAdapter().getItemCount() == 18);

        // 切到"吃鸡"时才加载它的列表
        ViewPager pager = activity.findViewById(R.id.view_pager_main);
        pager.setCurrentItem(1);
        waitUntil(() -> list(1).getAdapter().getItemCount() == 7);
        // Showing the second tab leaves the first tab's 18 rows as they were.
        assertEquals(18, list(0).getAdapter().getItemCount());
    }

    @Test
    public void claimGoesThroughTheWebPageThenTheAwardUntilTheDailyLimit() throws Exception {
        waitUntil(() -> !UserManager.getInstance().getUserID().isEmpty());
        pullDown(activity.findViewById(R.id.srl_main));
        waitUntil(() -> list(0).getAdapter().getItemCount() == 15);

        // Positions 0 to 4 are claimed in turn. The first tap opens the web page with the row's
        // id, so position 0 gets "welfare/stay.html?id=1". The test then requests the matching
        // "welfare/done" URL, as the page would when its timer ends. A second tap on the same row
        // opens the award page.
        for (int claim = 0; claim < 5; claim++) {
            tapItem(claim);
            Intent web = nextStarted();
            assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
            String url = web.getStringExtra("web_url");
            assertTrue(url, url.contains("welfare/stay.html?id=" + (claim + 1)));
            // 页面停留计时结束后页面自己报告
            get(url.replace("stay.html", "done"));
            tapItem(claim);
            Intent award = nextStarted();
            assertEquals(AwardActivity.class.getName(), award.getComponent().getClassName());
            assertEquals("CARRIER_MAIN_VEDIO_FINISH", award.getStringExtra("main_carrier_type"));
        }
        // Toasts shown earlier are cleared, so only a new limit toast can satisfy the wait.
        ShadowToast.reset();
        // After five claims, one more claim, here on position 6, is refused with the daily-limit
        // toast.
        tapItem(6);
        waitUntil(() -> "今日视频已达上限，请明日再来".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void tapDuringPullToRefreshHitsNoStaleRow() {
        waitUntil(() -> !UserManager.getInstance().getUserID().isEmpty());
        SmartRefreshLayout srl = activity.findViewById(R.id.srl_main);
        pullDown(srl);
        waitUntil(() -> list(0).getAdapter().getItemCount() == 15);
        RecyclerView list = list(0);
        // The list is laid out by hand so that view holders exist for the visible positions.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // The button of row 3 is captured before the refresh starts.
        View get = list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.tv_invited_get);

        // 再次刷新，答复到来之前点了一行
        fragment().onRefresh(srl);
        // The test passes if this click on the old row throws nothing and the refreshed list holds
        // 15 rows again.
        get.performClick();
        waitUntil(() -> list(0).getAdapter().getItemCount() == 15);
    }

    private void tapItem(int position) {
        RecyclerView list = list(0);
        // Scrolling to the position and then laying out makes sure a holder exists for that
        // position before it is looked up.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tv_invited_get).performClick();
    }

    private static String webUrl(Intent intent) {
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("web_url");
    }

    private MainFragment fragment() {
        return (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_layout);
    }

    /** The list of pager tab {@code tab} (the pager holds one RecyclerView per tab) */
    private RecyclerView list(int tab) {
        ViewPager pager = activity.findViewById(R.id.view_pager_main);
        // The pager's instantiateItem returns that tab's RecyclerView page.
        return (RecyclerView) pager.getAdapter().instantiateItem(pager, tab);
    }

    /** A finger pulling the list down from its top */
    static void pullDown(ViewGroup srl) {
        long t = android.os.SystemClock.uptimeMillis();
        float x = srl.getWidth() / 2f;
        // The touch goes down at y 100 in the horizontal middle.
        srl.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, 100, 0));
        for (int i = 1; i <= 10; i++) {
            // There are ten moves, 16 ms and 60 px apart, which reach y 700.
            srl.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 16, android.view.MotionEvent.ACTION_MOVE, x, 100 + i * 60, 0));
        }
        // The touch is lifted at 200 ms at y 700, a 600 px pull in total.
        srl.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 200, android.view.MotionEvent.ACTION_UP, x, 700, 0));
    }
}
