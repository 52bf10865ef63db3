package com.torbedor.iReader.ui.fragment;

import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import app.channel2.ChannelManager;

import backend.ShellBackend;
import backend.StandInServer;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookLibrary.model.Channel;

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
        StandInServer.start();
        String user = "chm_" + System.nanoTime();
        Account.getInstance().saveUserInfo("", user, "1", "读者", "tk", "");
        AtomicBoolean loaded = new AtomicBoolean();
        ChannelManager.getInstance().clearChannels();
        ChannelManager.getInstance().selectChannelAsync(null, () -> loaded.set(true), null);
        waitUntil(loaded::get);

        ActivityBase activity = Robolectric.buildActivity(ActivityBase.class).setup().get();
        ChannelManagerFragment page = ChannelManagerFragment.newInstance();
        activity.getCoverFragmentManager().startFragment(page);
        GridView more = page.getView().findViewById(R.id.grid_add_channel);
        GridView mine = page.getView().findViewById(R.id.grid_my_channel);
        waitUntil(() -> more.getChildCount() == 3 && mine.getChildCount() == 3);
        more.performItemClick(more.getChildAt(1), 1, 1); // 漫画
        waitUntil(() -> mine.getCount() == 4 && more.getCount() == 2);
        waitUntil(() -> mine.getChildCount() == 4);
        Thread.sleep(150); // 两次点击隔开 100 ms 以上 (Util.inQuickClick 用的是真实时钟)
        mine.performItemClick(mine.getChildAt(0), 0, 0);

        List<String> expected = Arrays.asList("ch_feature", "ch_male", "ch_female", "ch_cartoon");
        Intent result = page.getResultData();
        assertEquals(Activity.RESULT_OK, page.getResultCode());
        assertEquals(expected, ids(result.getParcelableArrayListExtra("myChannel")));
        assertEquals(true, result.getBooleanExtra("listChanged", false));
        waitUntil(() -> expected.equals(ShellBackend.MY_CHANNELS.get(user)));
    }

    private static List<String> ids(List<Channel> channels) {
        List<String> out = new ArrayList<>();
        for (Channel c : channels) {
            out.add(c.id);
        }
        return out;
    }
}
