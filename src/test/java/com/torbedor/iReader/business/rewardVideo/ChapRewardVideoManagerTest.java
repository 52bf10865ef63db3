/*
 * Checks when the chapter-end reward-video patch is produced. Each test initializes the app paths
 * so the bundled templates are in place, stores parameters in the RewardVideoControl singleton,
 * and then asks a ChapRewardVideoManager for patches. The singleton's counts, shown marks and
 * intervals are read by later calls, so each call's result depends on the calls before it.
 */
package com.torbedor.iReader.business.rewardVideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalralia.ireadersdk.IreaderApi;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.app.PATH;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 章末激励视频: 按服务器给的间隔章数出按钮页, 次数用完、本章已出过、仍在观看间隔内或整本已购时不出 */
@RunWith(RobolectricTestRunner.class)
public class ChapRewardVideoManagerTest {

    @Test
    public void feeModePatchFollowsTheChapterGapAndTheWatchRules() throws Exception {
        // 阅读器建工作目录时把随程序发布的章末模板放进封面目录
        IreaderApi.attachBaseContext(RuntimeEnvironment.getApplication());
        PATH.init();
        RewardVideoControl control = RewardVideoControl.getInstance();
        // With these parameters, chapters 3, 6, 9 and 12 can get a patch and chapter 4 cannot, as
        // the assertions below show.
        control.saveRewardVideoParams(RewardVideoControl.TYPE_FEE_MODE, "chapter", "看视频免费读下一章", 2, 0, 0, 1, 60, 0, 3);
        ChapRewardVideoManager manager = new ChapRewardVideoManager();

        // The first two arguments are book id and chapter. When the fourth flag is true, the whole
        // book counts as bought and no patch is made, as the check two lines down shows.
        JNIChapterPatchItem item = manager.loadJNIChapterPatchItem(501, 3, false, false, 0);
        assertNotNull(item);
        String html = new String(item.htmlData, StandardCharsets.UTF_8);
        assertTrue(html, html.contains("<a href=\"chap_footer_video://\">看视频免费读下一章</a>"));
        assertNull("not a multiple of the gap", manager.loadJNIChapterPatchItem(501, 4, false, false, 0));
        assertNull("whole book bought", manager.loadJNIChapterPatchItem(501, 6, false, true, 0));

        // 本章已出过按钮; 看过一次后 60 秒内这本书不再出
        control.markAsShownRewardVideoButton("501", 6);
        // Once a chapter of a book is marked as shown, the same chapter gets no second button.
        assertNull(manager.loadJNIChapterPatchItem(501, 6, false, false, 0));
        // Starts the watch interval for book 501 only, so chapter 9 of 501 is refused while
        // chapter 9 of 502 still gets a patch.
        control.addShowButtonInterval(RewardVideoControl.TYPE_FEE_MODE, "501");
        assertNull(manager.loadJNIChapterPatchItem(501, 9, false, false, 0));
        assertNotNull("another book", manager.loadJNIChapterPatchItem(502, 9, false, false, 0));

        // 次数用完
        control.setRemainWatchVideoCount(RewardVideoControl.TYPE_FEE_MODE, 0);
        // With zero remaining views, even a book and chapter that passed before are refused, and
        // hasRewardVideo reports nothing left.
        assertNull(manager.loadJNIChapterPatchItem(502, 12, false, false, 0));
        assertFalse(control.hasRewardVideo());
    }

    @Test
    public void freeModePatchAfterAFeeModePatchUsesTheFreeTemplate() throws Exception {
        IreaderApi.attachBaseContext(RuntimeEnvironment.getApplication());
        PATH.init();
        RewardVideoControl control = RewardVideoControl.getInstance();
        control.saveRewardVideoParams(RewardVideoControl.TYPE_FEE_MODE, "chapter", "看视频免费读下一章", 2, 0, 0, 1, 60, 0, 3);
        control.saveRewardVideoParams(RewardVideoControl.TYPE_FREE_MODE, "time", "看视频免广告", 2, 30, 0, 0, 60, 0, 1);
        ChapRewardVideoManager manager = new ChapRewardVideoManager();
        // The colors set on the manager are written into the template; 0xffeeeeee appears in the
        // HTML as background-color:#ffeeeeee.
        manager.setFontColor(0xff333333);
        manager.setBgColor(0xffeeeeee);
        // A fee patch is built first so the free patch is generated after the manager has used the
        // fee template, the order the test name describes.
        assertNotNull(manager.generateFeePatchItem(false));

        // 读者随后切到免费模式: 章末换成免费模式的模板, 填上阅读页的颜色
        String html = new String(manager.generateFreePatchItem().htmlData, StandardCharsets.UTF_8);
        assertTrue(html, html.contains("background-color:#ffeeeeee"));
        assertTrue(html, html.contains(">看视频免广告</a>"));
    }
}
