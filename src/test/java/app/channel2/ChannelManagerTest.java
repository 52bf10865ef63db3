/*
 * Tests channel editing in ChannelManager for a new user. selectChannelAsync loads the user's
 * channels from the server and signals through a runnable. moveChannel then edits the channel
 * list, and the result is checked in three places: its return value, the list the server stored in
 * ShellBackend.MY_CHANNELS, and the row in ChannelDao, which is decoded with
 * ChannelNavigator.parseChannels.
 */
package app.channel2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.channel.ChannelDao;
import app.channel3.ChannelNavigator;

import backend.ShellBackend;
import backend.StandInServer;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.bookLibrary.model.Channel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 频道管理: 从服务器取频道, 用户调整后存入频道表并提交服务器 */
@RunWith(RobolectricTestRunner.class)
public class ChannelManagerTest {

    @Test
    public void addedChannelIsSavedLocallyAndPosted() throws Exception {
        StandInServer.start();
        String user = "ch_user_" + System.nanoTime();
        Account.getInstance().saveUserInfo("", user, "1", "读者", "tk", "");
        ChannelManager manager = ChannelManager.getInstance();
        AtomicBoolean loaded = new AtomicBoolean();
        // Cached channels are cleared so the load below has to come from the server.
        manager.clearChannels();
        // The middle argument is the runnable run when loading finishes.
        manager.selectChannelAsync(null, () -> loaded.set(true), null);
        waitUntil(loaded::get);
        assertEquals(Arrays.asList("ch_feature", "ch_male", "ch_female"), ids(manager.getChannelMap().get(ChannelManager.CHANNEL_MY)));

        // ch_feature is already at index 0, so nothing changes and false is returned.
        assertFalse("a channel already in place is not saved again", manager.moveChannel("ch_feature", 0));
        // ch_cartoon is not yet in the user's list; inserting it at index 1 moves ch_male and
        // ch_female down by one.
        assertTrue(manager.moveChannel("ch_cartoon", 1));

        List<String> expected = Arrays.asList("ch_feature", "ch_cartoon", "ch_male", "ch_female");
        // The server update is sent in the background, so the test waits for the stored list to
        // match.
        waitUntil(() -> expected.equals(ShellBackend.MY_CHANNELS.get(user)));
        ChannelBean saved = ChannelDao.getInstance().queryCurrent();
        assertEquals(expected, ids(ChannelNavigator.parseChannels(saved.myChannels, 0)));
        // The moved channel must also leave the list of other channels saved in the same row.
        assertFalse(ids(ChannelNavigator.parseChannels(saved.moreChannels, 1)).contains("ch_cartoon"));
    }

    private static List<String> ids(List<Channel> channels) {
        List<String> out = new ArrayList<>();
        for (Channel c : channels) {
            out.add(c.id);
        }
        return out;
    }

    /**
     * Waits up to 10 seconds, running all queued main-looper work and sleeping 20 ms between
     * checks; it throws AssertionError on timeout.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
