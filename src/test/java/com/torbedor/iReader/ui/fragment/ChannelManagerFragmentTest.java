/*
 * Drives the channel manager page through real view events. A channel moves from the "more" grid
 * into the user's grid, and cells are reordered by dragging in edit mode. Each case then checks
 * the Intent the page leaves as its result, and the first case also checks what reached
 * ShellBackend. openAndAddCartoon is the shared setup: it loads the user's channels into
 * ChannelManager, opens the page and adds 漫画. drag, touch and idle build a gesture from
 * MotionEvents and advance Robolectric's main looper between steps, so delayed handlers and
 * animations run in order.
 */
package com.torbedor.iReader.ui.fragment;

import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.GridView;

import app.channel2.ChannelManager;

import backend.ShellBackend;
import backend.StandInServer;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookLibrary.model.Channel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 频道管理页: 点"更多"里的频道加入我的频道, 点我的频道关页; 结果里带着新的频道, 存下并提交服务器 */
@RunWith(RobolectricTestRunner.class)
public class ChannelManagerFragmentTest {

    @Test
    public void aChannelAddedFromMoreIsInTheResultAndPosted() throws Exception {
        // A unique user per run keeps this run's MY_CHANNELS entry apart from any other run's.
        String user = "chm_" + System.nanoTime();
        ChannelManagerFragment page = openAndAddCartoon(user);
        // Loads the enter animation the page reports; an unknown resource id would make
        // AnimationUtils throw here.
        AnimationUtils.loadAnimation(page.getActivity(), page.onCreateAnimation(true));
        GridView more = page.getView().findViewById(R.id.grid_add_channel);
        GridView mine = page.getView().findViewById(R.id.grid_my_channel);
        // After the add, mine has 4 and more has 2. These are adapter counts, so they do not
        // depend on layout.
        waitUntil(() -> mine.getCount() == 4 && more.getCount() == 2);
        Thread.sleep(150); // 两次点击隔开 100 ms 以上 (Util.inQuickClick 用的是真实时钟)
        // A tap on a channel in "mine" closes the page and sets the result read below.
        mine.performItemClick(mine.getChildAt(0), 0, 0);

        // 漫画 was appended after the three channels the user already had, so it comes last.
        List<String> expected = Arrays.asList("ch_feature", "ch_male", "ch_female", "ch_cartoon");
        Intent result = page.getResultData();
        assertEquals(Activity.RESULT_OK, page.getResultCode());
        assertEquals(expected, ids(result.getParcelableArrayListExtra("myChannel")));
        assertEquals(true, result.getBooleanExtra("listChanged", false));
        // The post to the server is asynchronous, so the stored list is awaited instead of read at
        // once.
        waitUntil(() -> expected.equals(ShellBackend.MY_CHANNELS.get(user)));
    }

    @Test
    public void aChannelShiftedByOneDragCanBeDraggedItselfAndThePageCloses() throws Exception {
        ChannelManagerFragment page = openAndAddCartoon("chm_" + System.nanoTime());
        GridView mine = page.getView().findViewById(R.id.grid_my_channel);
        // Lets the main looper run the delayed work left from the add before edit mode starts.
        idle(1000);
        page.getView().findViewById(R.id.tv_edit).performClick(); // 编辑
        waitUntil(page.myChannelGrid::isEditMode);

        // Holds the View object itself, not its index. The first drag changes what this cell shows
        // and where it sits.
        View shifted = mine.getChildAt(2);
        drag(mine, 1, 3); // 男生 to the end: 女生 and 漫画 shift one slot
        // Order trace: feature, male, female, cartoon becomes feature, female, cartoon, male after
        // the first drag. Moving cartoon to slot 1 then gives the expected feature, cartoon,
        // female, male.
        drag(mine, mine.indexOfChild(shifted), 1); // the shifted cell, 漫画 now, to the second slot
        // The title bar's back navigation closes the page and sets the result with the reordered
        // list.
        page.titleBar.getNavigation().performClick();

        Intent result = page.getResultData();
        assertEquals(Activity.RESULT_OK, page.getResultCode());
        assertEquals(Arrays.asList("ch_feature", "ch_cartoon", "ch_female", "ch_male"),
                ids(result.getParcelableArrayListExtra("myChannel")));
    }

    /** The user's channels loaded from the server, the page opened and 漫画 moved from "more" to "mine" */
    private static ChannelManagerFragment openAndAddCartoon(String user) throws Exception {
        // Shared setup for both cases; the user name passed in decides which server channel list
        // is loaded.
        StandInServer.start();
        Account.getInstance().saveUserInfo("", user, "1", "读者", "tk", "");
        AtomicBoolean loaded = new AtomicBoolean();
        // Empties ChannelManager so selectChannelAsync fetches this user's list instead of reusing
        // one from an earlier case.
        ChannelManager.getInstance().clearChannels();
        ChannelManager.getInstance().selectChannelAsync(null, () -> loaded.set(true), null);
        waitUntil(loaded::get);

        ActivityBase activity = Robolectric.buildActivity(ActivityBase.class).setup().get();
        ChannelManagerFragment page = ChannelManagerFragment.newInstance();
        activity.getCoverFragmentManager().startFragment(page);
        GridView more = page.getView().findViewById(R.id.grid_add_channel);
        GridView mine = page.getView().findViewById(R.id.grid_my_channel);
        // Waits for laid-out child views, not adapter counts, because performItemClick and drag
        // need real cells with bounds.
        waitUntil(() -> more.getChildCount() == 3 && mine.getChildCount() == 3);
        more.performItemClick(more.getChildAt(1), 1, 1); // 漫画
        // A fourth child in mine means 漫画 has moved over, so callers can rely on it being the last
        // cell.
        waitUntil(() -> mine.getChildCount() == 4);
        return page;
    }

    /** A finger in edit mode: down on one cell, held while the cell grows, moved onto another, lifted */
    private static void drag(GridView grid, int from, int to) {
        View a = grid.getChildAt(from);
        View b = grid.getChildAt(to);
        // The gesture starts at the centre of the source cell, computed from its layout bounds.
        float x = (a.getLeft() + a.getRight()) / 2f;
        float y = (a.getTop() + a.getBottom()) / 2f;
        touch(grid, MotionEvent.ACTION_DOWN, x, y);
        // A small move inside the cell and then a 400 ms idle. This holds the press long enough
        // for the grid's delayed press handling to run before the finger leaves the cell.
        touch(grid, MotionEvent.ACTION_MOVE, x + a.getWidth() / 4f, y);
        idle(400);
        // Moves to the centre of the target cell. The bounds of b were read before the drag began.
        touch(grid, MotionEvent.ACTION_MOVE, (b.getLeft() + b.getRight()) / 2f, (b.getTop() + b.getBottom()) / 2f);
        idle(600);
        touch(grid, MotionEvent.ACTION_UP, (b.getLeft() + b.getRight()) / 2f, (b.getTop() + b.getBottom()) / 2f);
        // Gives the drop and the cells' settling animations time to run before the next gesture or
        // assertion.
        idle(600);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both the current uptime, and meta state is 0; the event is
        // recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms, running every task posted or delayed
        // within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Maps channels to their ids so whole lists compare with assertEquals; an empty list gives an
     * empty list.
     */
    private static List<String> ids(List<Channel> channels) {
        List<String> out = new ArrayList<>();
        for (Channel c : channels) {
            out.add(c.id);
        }
        return out;
    }
}
