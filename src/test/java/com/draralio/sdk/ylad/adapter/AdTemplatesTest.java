/*
 * Robolectric tests for self-rendered ad templates. Three tests drive the host app end to end:
 * they register own ads per slot with `HostTestSupport.ownAd`, open the video tab, search or
 * player, and check the views drawn along with `AdsBackend.FILE_HITS` (image fetches) and
 * `AdsBackend.TRACKS` (tracking calls). Two tests render a template directly, `PostPlayerAdapter`
 * and `BigImageViewHolder`, from a `YLAdEntity` built by `entity()`. Countdowns and delayed swaps
 * are driven by moving the main looper clock with `idleFor`. Listener callbacks are recorded in
 * order in `mEvents`, so whole event sequences can be compared as strings.
 */
package com.draralio.sdk.ylad.adapter;

import static com.seltalia.fairyland.HostTestSupport.feedRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import backend.AdsBackend;

import com.draralio.sdk.data.entity.IAdEngine;
import com.draralio.sdk.ui.little.YLLittleVideoActivity;
import com.draralio.sdk.ui.search.YlSearchActivity;
import com.draralio.sdk.ylad.R;
import com.draralio.sdk.ylad.YLAdSimpleListener;
import com.draralio.sdk.ylad.adapter.viewholder.BigImageViewHolder;
import com.draralio.sdk.ylad.download.DownState;
import com.draralio.sdk.ylad.entity.YLAdEntity;
import com.google.gson.Gson;
import com.seltalia.fairyland.HostTestSupport;
import com.seltalia.fairyland.ui.activitys.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

/** 自渲染广告模板: 服务器的自有广告按广告位和样式画进信息流和播放器; 从广告实体画出视图, 用户操作经监听回给引擎 */
@RunWith(RobolectricTestRunner.class)
public class AdTemplatesTest {

    /**
     * Each listener callback appends "kind alli"; JUnit builds a new test instance per method, so
     * the list starts empty in every test.
     */
    private final List<String> mEvents = new ArrayList<>();
    /**
     * Only show, close, skip and time-over are recorded; any other callback adds nothing.
     */
    private final YLAdSimpleListener mListener = new YLAdSimpleListener() {
        @Override
        public void onShow(int alli, boolean isInner, YLAdEntity entity) {
            mEvents.add("show " + alli);
        }

        @Override
        public void onClose(int alli, boolean isInner, YLAdEntity entity) {
            mEvents.add("close " + alli);
        }

        @Override
        public void onSkip(int alli, boolean isInner, YLAdEntity entity) {
            mEvents.add("skip " + alli);
        }

        @Override
        public void onTimeOver(int alli, boolean isInner, YLAdEntity entity) {
            mEvents.add("over " + alli);
        }
    };

    /**
     * Builds an ad with pid p1, alli 9001, one titled material and bottom style 12; `conf` goes
     * inside `extraData.conf`'s braces, and `extra` is appended after them, so it must begin with
     * a comma. For example, an empty conf plus `,"clktype":X` yields
     * `"extraData":{"conf":{},"clktype":X}`.
     */
    private static YLAdEntity entity(String conf, String extra) {
        return new Gson().fromJson("{\"pid\":\"p1\",\"alli\":9001,\"materials\":[{\"title\":\"夏季新品\",\"subTitle\":\"限时特价\"}],"
                + "\"adBottom\":{\"alli\":9001,\"style\":\"12\"},\"extraData\":{\"conf\":{" + conf + "}" + extra + "}}", YLAdEntity.class);
    }

    private static FrameLayout container() {
        // A bare FrameLayout on the application context, used as the parent the templates draw
        // into.
        return new FrameLayout(RuntimeEnvironment.getApplication());
    }

    @Test
    @Config(qualifiers = "h3000dp")
    public void ownAdsFromTheServerShowInTheFeedOnPauseAndAfterPlay() throws Exception {
        // Image URLs are built on this base, so each image fetch shows up in `FILE_HITS` under its
        // file name.
        String files = HostTestSupport.freshDevice("own-ads-" + System.nanoTime()) + AdsBackend.FILE;
        // Own ads are held in a static list, so it is emptied before this test's ads are added.
        AdsBackend.OWN_ADS.clear();
        HostTestSupport.ownAd("feed", "{\"pid\":\"f1\",\"materials\":[{\"title\":\"夏日冰饮\",\"subTitle\":\"第二杯半价\",\"imgUrl\":\""
                + files + "drink.png\"}],\"adBottom\":{\"style\":\"2\"}}");
        HostTestSupport.ownAd("pause_player", "{\"pid\":\"p1\",\"materials\":[{\"imgUrl\":\"" + files + "pause.png\"}]}");
        // The post-roll is configured to run 5 seconds, with a 2-second delay before it can be
        // skipped.
        HostTestSupport.ownAd("post_player", "{\"pid\":\"e1\",\"materials\":[{\"imgUrl\":\"" + files + "post.png\"}],"
                + "\"extraData\":{\"conf\":{\"video_total\":5,\"front_skip\":2}}}");
        MainActivity main = HostTestSupport.openVideoTab().get();
        // 画面帧随时钟走: 播放时的奖励倒计时动画不再把时钟带着跑
        ShadowChoreographer.setPaused(true);
        // 信息流第 4 条: 样式 2 为左图右文
        HostTestSupport.waitUntil(() -> feedRow(main, 3).findViewById(R.id.tv_ad_title) != null);
        // Style 2 puts the material's title and subtitle into the feed row's title and description
        // views.
        assertEquals("夏日冰饮", ((TextView) feedRow(main, 3).findViewById(R.id.tv_ad_title)).getText().toString());
        assertEquals("第二杯半价", ((TextView) feedRow(main, 3).findViewById(R.id.tv_ad_desc)).getText().toString());

        // 列表里播放一条, 离开视频页时暂停: 暂停贴片
        feedRow(main, 0).performClick();
        // The first VideoView in the window, found depth-first; its shadow is used below to end
        // playback.
        VideoView video = (VideoView) find(main.getWindow().getDecorView(), v -> v instanceof VideoView);
        main.findViewById(com.seltalia.fairyland.R.id.tab_rl_main).performClick();
        // Leaving the video tab pauses playback, and the wait holds until the pause ad's image has
        // been fetched.
        HostTestSupport.waitUntil(() -> AdsBackend.FILE_HITS.containsKey("pause.png"));
        // 暂停贴片的模板: 图上右上角的关闭钮
        assertNotNull(find(main.getWindow().getDecorView(), v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null
                && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == R.drawable.icon_ad_close));
        // The post-roll image must not be fetched until playback ends.
        assertFalse(AdsBackend.FILE_HITS.containsKey("post.png"));

        // 回来接着播, 播完: 后贴片倒计时, 走完自行关闭
        main.findViewById(com.seltalia.fairyland.R.id.tab_rl_channel).performClick();
        // Ends playback by invoking the completion listener registered on the VideoView's shadow,
        // with no MediaPlayer.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        HostTestSupport.waitUntil(() -> main.findViewById(R.id.ad_total_time) != null);
        // The countdown starts from the configured `video_total` of 5.
        assertEquals("5s", ((TextView) main.findViewById(R.id.ad_total_time)).getText().toString());
        HostTestSupport.waitUntil(() -> AdsBackend.FILE_HITS.containsKey("post.png")); // 图片在后台线程里取
        // Sixty steps of 100 ms move the clock 6 seconds, past the 5-second countdown; with the
        // Choreographer paused, frames come only from these steps.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // 每步画一帧
        }
        // Once the countdown has run out, the post-roll has removed its views from the window.
        assertNull(main.findViewById(R.id.ad_total_time));
    }

    /**
     * Depth-first, pre-order search: returns the first view that passes the test, or null; for a
     * view that is not a ViewGroup the loop does not run.
     */
    private static View find(View v, Predicate<View> test) {
        if (test.test(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    @Config(qualifiers = "h3000dp")
    public void magicVideoAdTakesItsFeedSlotAndPlaysWithItsGoodsCard() throws Exception {
        HostTestSupport.freshDevice("magic-" + System.nanoTime());
        AdsBackend.OWN_ADS.clear();
        AdsBackend.TRACKS.clear();
        // The feed ad carries a video object and a goods card shown after `goods_duration`
        // seconds.
        HostTestSupport.ownAd("feed", "{\"pid\":\"m1\",\"materials\":[{\"title\":\"夏季新品\",\"subTitle\":\"限时特价\"}],"
                + "\"adBottom\":{\"style\":\"12\"},\"extraData\":{\"conf\":{\"goods_duration\":3,\"goods_price\":\"¥19.9\","
                + "\"button_text\":\"去看看\"},\"video\":{\"video_id\":\"adv1\",\"title\":\"广告视频\"}}}");
        MainActivity main = HostTestSupport.openVideoTab().get();
        // 信息流第 4 条: 广告的视频顶替广告位; 卡片播放时才展示
        HostTestSupport.waitUntil(() -> feedRow(main, 3).findViewById(com.draralio.sdk.ui.R.id.tv_media_title) != null);
        assertEquals("广告视频", ((TextView) feedRow(main, 3).findViewById(com.draralio.sdk.ui.R.id.tv_media_title)).getText().toString());
        // The text bar is not in the window until the ad's video plays.
        assertNull(main.findViewById(R.id.little_text_ad));

        feedRow(main, 3).performClick();
        HostTestSupport.waitUntil(() -> main.findViewById(R.id.little_text_ad) != null); // 只等卡片: 等上报时时钟在走, 可能已到换卡时刻
        assertEquals("夏季新品", ((TextView) main.findViewById(R.id.little_text_ad)).getText().toString());
        assertEquals("¥19.9", ((TextView) main.findViewById(R.id.ad_good_price)).getText().toString());
        assertEquals("去看看", ((TextView) main.findViewById(R.id.ad_good_go_look)).getText().toString());
        View goods = main.findViewById(R.id.ad_image_container12);
        // The goods card starts hidden while the text bar shows.
        assertEquals(View.GONE, goods.getVisibility());

        // goods_duration 秒后换成商品卡; 关掉回到文字条, 关闭报到监测地址
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds on the looper clock match `goods_duration`, after which the goods card is
        // visible.
        assertEquals(View.VISIBLE, goods.getVisibility());
        main.findViewById(R.id.image_cancel12).performClick();
        // Closing the card reports both the show and the close to their tracking paths for pid m1.
        HostTestSupport.waitUntil(() -> AdsBackend.TRACKS.containsAll(Arrays.asList("/ad/track/show?pid=m1", "/ad/track/close?pid=m1")));
        // After the close the text bar is visible again.
        assertEquals(View.VISIBLE, main.findViewById(R.id.ad_text_container).getVisibility());
    }

    @Test
    @Config(qualifiers = "h3000dp")
    public void searchedLittleVideosShowTheBoxAndTheCoolAdsInTurn() throws Exception {
        String files = HostTestSupport.freshDevice("box-" + System.nanoTime()) + AdsBackend.FILE;
        AdsBackend.OWN_ADS.clear();
        AdsBackend.TRACKS.clear();
        // Two ads share the vertical box slot: a style 9 text bar and a floating image placed by
        // the `cool` settings.
        HostTestSupport.ownAd("vertical_box", "{\"pid\":\"b1\",\"materials\":[{\"title\":\"小游戏上新\"}],\"adBottom\":{\"style\":\"9\"}}");
        HostTestSupport.ownAd("vertical_box", "{\"pid\":\"c1\",\"materials\":[{\"imgUrl\":\"" + files + "cool.png\"}],"
                + "\"extraData\":{\"cool\":{\"w\":60,\"h\":40,\"p\":2,\"x\":10,\"y\":80}}}");
        MainActivity main = HostTestSupport.openVideoTab().get();
        main.findViewById(com.draralio.sdk.ui.R.id.iv_channel_search).performClick();
        YlSearchActivity search = Robolectric.buildActivity(YlSearchActivity.class, HostTestSupport.nextStarted()).setup().get();
        ((EditText) search.findViewById(com.draralio.sdk.ui.R.id.et_search)).setText("猫咪");
        search.findViewById(com.draralio.sdk.ui.R.id.tv_search).performClick();
        RecyclerView results = search.findViewById(com.draralio.sdk.ui.R.id.rv_result);
        // At least two results are needed, since two different little-video pages are opened
        // below.
        HostTestSupport.waitUntil(() -> results.getAdapter() != null && results.getAdapter().getItemCount() >= 2);

        // 点开第一条: 竖版页上的盒子广告, 样式 9 为文字条
        YLLittleVideoActivity first = openLittle(search, results, 0);
        ViewGroup box = first.findViewById(com.draralio.sdk.ui.R.id.little_box_container);
        // The first page's box gets the style 9 template, which shows the title in
        // `little_text_ad`.
        HostTestSupport.waitUntil(() -> box.findViewById(R.id.little_text_ad) != null);
        assertEquals("小游戏上新", ((TextView) box.findViewById(R.id.little_text_ad)).getText().toString());

        // 再点开一条: 轮到酷炫悬浮图, 按设置停在右上角
        ViewGroup cool = openLittle(search, results, 1).findViewById(com.draralio.sdk.ui.R.id.little_box_container);
        HostTestSupport.waitUntil(() -> AdsBackend.FILE_HITS.containsKey("cool.png"));
        // On the second page the box holds the floating image, which the test expects aligned to
        // its parent's right edge.
        assertTrue(cool.getChildAt(0) instanceof ImageView);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) cool.getLayoutParams();
        assertEquals(RelativeLayout.TRUE, lp.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);
        // Each box ad must report one show, one per page opened.
        HostTestSupport.waitUntil(() -> AdsBackend.TRACKS.containsAll(Arrays.asList("/ad/track/show?pid=b1", "/ad/track/show?pid=c1")));
    }

    private static YLLittleVideoActivity openLittle(YlSearchActivity search, RecyclerView results, int position) {
        // The results list is laid out at a fixed 1080 by 4000 pixels so the holder at `position`
        // exists before it is clicked.
        results.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        results.layout(0, 0, 1080, 4000);
        results.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The click starts the little-video page; its Intent is taken from `nextStarted()` to
        // build and set up that activity.
        return Robolectric.buildActivity(YLLittleVideoActivity.class, HostTestSupport.nextStarted()).setup().get();
    }

    @Test
    public void postRollCanBeClosedOnlyAfterTheSkipDelayAndEndsByItself() {
        List<String> destroyed = new ArrayList<>();
        // A one-element array lets the engine, defined before either adapter exists, reach
        // whichever adapter is current.
        RenderAdAdapter[] current = new RenderAdAdapter[1];
        IAdEngine engine = new IAdEngine() {
            public void request(android.view.ViewGroup container) { }
            public void reset() { }
            public void onPause() { }
            public void onResume() { }
            // Destroying the engine records the call and forwards it to the current adapter.
            public void onDestroy() {
                destroyed.add("destroyed");
                current[0].onDestroy();
            }
        };
        PostPlayerAdapter adapter = new PostPlayerAdapter(mListener);
        adapter.setEngine(engine);
        current[0] = adapter;
        FrameLayout box = container();
        // 4 seconds in total, with closing locked for the first 2 seconds.
        adapter.render(box, entity("\"video_total\":4,\"front_skip\":2", ""));
        TextView total = box.findViewById(R.id.ad_total_time);
        TextView skip = box.findViewById(R.id.ad_skip_time);
        assertEquals("4s", total.getText().toString());
        // The close label shows the remaining lock seconds, followed by two spaces and the text.
        assertEquals("2  关闭广告", skip.getText().toString());

        // The tappable close control is the skip label's parent.
        View close = (View) skip.getParent();
        close.performClick();
        // A tap during the lock is ignored, so the engine is not destroyed.
        assertTrue("locked during the skip delay", destroyed.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // After 2 seconds the total has counted down from 4 to 2 and the lock has ended.
        assertEquals("2s", total.getText().toString());
        close.performClick();
        assertEquals("[skip 9001]", mEvents.toString());
        // The allowed tap reports one skip and destroys the engine exactly once.
        assertEquals(1, destroyed.size());

        // 暂停时不走时; 恢复后走完自行结束
        PostPlayerAdapter other = new PostPlayerAdapter(mListener);
        other.setEngine(engine);
        current[0] = other;
        FrameLayout box2 = container();
        // Without `front_skip`, only the 3-second total matters here.
        other.render(box2, entity("\"video_total\":3", ""));
        other.onPause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // While paused, five seconds pass on the clock without the countdown moving.
        assertEquals("3s", ((TextView) box2.findViewById(R.id.ad_total_time)).getText().toString());
        other.onResume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After resuming, 3 seconds finish the countdown and report time over; the earlier skip
        // remains because both adapters share `mEvents`.
        assertEquals("[skip 9001, over 9001]", mEvents.toString());
    }

    @Test
    public void downloadAdButtonFollowsTheDownloadState() {
        // The click type is passed through `extra`, so it lands in `extraData` beside `conf`.
        YLAdEntity ad = entity("", ",\"clktype\":" + com.draralio.sdk.ylad.entity.ExtraData.CLICK_DOWNLOAD);
        BigImageViewHolder holder = new BigImageViewHolder(1);
        FrameLayout box = container();
        holder.bindData(box, ad);
        TextView look = box.findViewById(R.id.tv_look);
        // The description comes from the material's subtitle, and a download ad labels its button
        // as a download.
        assertEquals("限时特价", ((TextView) box.findViewById(R.id.tv_ad_desc)).getText().toString());
        assertEquals("立即下载", look.getText().toString());

        // The download state and progress are set on the entity itself, and the ad is bound again.
        ad.getExtraData().getDown().setState(DownState.DOWNLOAD_ING);
        ad.getExtraData().getDown().setProgress(42);
        holder.bindData(box, ad);
        // Binding again into the same box leaves it with a single child rather than adding a
        // second copy.
        assertEquals(1, box.getChildCount());
        assertEquals("已下载 42%", look.getText().toString());
        holder.updateProgress(DownState.DOWNLOAD_SUCCESS, 100);
        // `updateProgress` changes the button label directly, without another bind.
        assertEquals("立即安装", look.getText().toString());
    }
}
