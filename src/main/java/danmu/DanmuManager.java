/*
 * Drives the danmu overlay through six DanmuArc lanes: it builds them with alternating durations
 * and random offsets, fits them into the bounds given to layout, and forwards draw, pause, resume,
 * stop, release and alpha to each. loadDanmuList and loadReadCounts fetch from DanmuRepository
 * with a cache policy picked by a 300000 ms expiry on the page or its owner. Fetched items are
 * filtered to the current page and routed to a lane by their arc value. danmuCount, shared by
 * loading and sending, decides whether resumeAll and stopAll act at all.
 */
package danmu;

import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.View;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.danmu.model.Danmu;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import app.cartoon.BookCache;
import app.danmu.DanmuRepository;
import app.http.AbstractHttpRequest;
import app.http.CacheCallback;
import app.http.HttpEventListener;
import app.http.HttpRequest;
import app.util.TimeUtils;
import app.util2.NetworkDiagnoser;

/**
 * 弹幕管理器
 */
public class DanmuManager {

    /**
     * Holds the top coordinate passed to layout; Integer.MAX_VALUE until the first layout.
     */
    public int bottomLimit = Integer.MAX_VALUE;
    public View view;
    public DanmuRepository dataLoader;
    /**
     * Lanes in vertical order; layout can shrink this list for good, after which arc values are
     * folded modulo the remaining size.
     */
    public List<DanmuArc> arcs;
    public HttpRequest currentRequest;
    /**
     * Set to the size of the last loaded list before filtering, then raised by one per successful
     * send; resumeAll and stopAll do nothing while it is 0.
     */
    public int danmuCount;
    public int viewWidth;
    public boolean paused;
    /**
     * Six random values; each multiplied by 500 becomes the third DanmuArc constructor argument,
     * e.g. 3 gives 1500.
     */
    public int[] arcDelays;

    /**
     * Lanes start without a view; setView attaches one to every lane later.
     */
    public DanmuManager() {
        this(null);
    }

    public DanmuManager(View view) {
        this.view = view;
        dataLoader = new DanmuRepository();
        arcs = new ArrayList<>();
        arcDelays = TimeUtils.randomDelays(6);
        for (int i = 0; i < 6; i++) {
            DanmuArc arc = new DanmuArc(view, arcDelayFor(i), arcDelays[i] * 500L);
            arcs.add(arc);
        }
    }

    /**
     * Even lanes get 4000 and odd lanes 6000, so neighbours alternate: 0 → 4000, 1 → 6000, 2 →
     * 4000.
     */
    private long arcDelayFor(int index) {
        return index % 2 == 0 ? 4000 : 6000;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public void setView(View v) {
        // Same view by identity: lanes are left untouched.
        if (v == view) {
            return;
        }
        view = v;
        for(int i = 0; i < arcs.size(); i++) {
            arcs.get(i).setView(view);
        }
    }

    public int getBottomLimit() {
        return bottomLimit;
    }

    public void loadDanmuList(final BookCache.PageEntry page) {
        if (page == null || page.owner == null) {
            return;
        }
        // CACHE_THEN_NET once page.time is older than 300000 ms (five minutes), otherwise cache
        // only.
        final boolean exceeded = TimeUtils.isExpired(page.time, 300000L);
        HttpRequest.CacheMode policy = exceeded ? HttpRequest.CacheMode.CACHE_THEN_NET : HttpRequest.CacheMode.CACHE_ONLE;
        dataLoader.requestDanmuList(page.owner.bookId, page.owner.chapterCount, page.index, policy.getValue(), new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest request, int what, Object arg) {
                if (what == 5) {
                    ArrayList<Danmu> list = dataLoader.parseDanmuList(String.valueOf(arg));
                    filterAndAdd(list, page.owner.bookId, page.owner.chapterCount, page.index, false);
                    // Only a delivered network response refreshes page.time, which keeps the page
                    // on cache only for the next five minutes.
                    page.time = System.currentTimeMillis();
                }
            }
        }, new CacheCallback() {
            @Override
            public boolean isCacheAvailable(String data) {
                // A page never fetched (time 0) refuses the cache while the network is available,
                // so the network answer is used; otherwise cached items are added at once, and the
                // cache counts as usable only if it held at least one item.
                if (page.time == 0 && !NetworkDiagnoser.isNetworkUnavailable()) {
                    return false;
                }
                ArrayList<Danmu> list = dataLoader.parseDanmuList(String.valueOf(data));
                filterAndAdd(list, page.owner.bookId, page.owner.chapterCount, page.index, true);
                return list != null && list.size() > 0;
            }
        });
    }

    private boolean hasDanmu() {
        return danmuCount > 0;
    }

    /**
     * 设置整个弹幕View的布局信息.弹幕的位置需要在此计算
     *
     * @param l 左坐标
     * @param t 上坐标
     * @param r 右坐标
     * @param b 下坐标
     */
    public void layout(int l, int t, int r, int b) {
        bottomLimit = t;

        viewWidth = r - l;

        int arcCount = arcs == null ? 0 : arcs.size();

        if (arcCount > 0) {
            // When the height cannot fit one padded lane, the padding is dropped so a single lane
            // may still fit.
            boolean isSingleArc = b - t < TimeUtils.topPadding + TimeUtils.itemHeight;// 是否显示每条弹道的上间距

            int topPadding = isSingleArc ? 0 : TimeUtils.topPadding;
            // Goes from the last lane so removing index never shifts lanes still to visit. Lane i
            // starts at t + padding + i*(gap + height); e.g. with t 0, padding 10, gap 5, height
            // 40, lane 2 spans 100–140 and is removed if b is 120.
            for (int index = arcCount - 1; index >= 0; index--) {
                int top = t + topPadding + index * (TimeUtils.itemGap + TimeUtils.itemHeight);
                int bottom = top + TimeUtils.itemHeight;

                if (bottom > b) {
                    // 删除不显示的弹道
                    if (arcs.get(index).getDanmus() != null) {
                        arcs.get(index).getDanmus().size();
                    }
                    arcs.remove(index);
                } else {
                    arcs.get(index).layout(l, top, r, bottom);
                }

            }
        }

        // 只有一条弹道时恢复
        if (arcs != null && arcs.size() == 1) {
            arcs.get(0).resume();
        }
    }

    /**
     * 绘制弹幕的View
     */
    public void draw(Canvas canvas) {
        int count = arcs == null ? 0 : arcs.size();
        for (int index = 0; index < count; index++) {
            arcs.get(index).draw(canvas);
        }
    }

    public void pauseAll() {
        // A repeated pause is ignored until resumeAll, stopAll or releaseAll clears the flag.
        if (paused) {
            return;
        }
        int count = arcs == null ? 0 : arcs.size();
        for (int i = 0; i < count; i++) {
            arcs.get(i).pause();
        }

        paused = true;
    }

    /**
     * While danmuCount is 0 this returns early and paused stays as it was.
     */
    public void resumeAll() {
        if (!hasDanmu()) {
            return;
        }
        int count = arcs == null ? 0 : arcs.size();

        for (int i = 0; i < count; i++) {
            arcs.get(i).resume();
        }

        paused = false;
    }

    /**
     * Gated on danmuCount like resumeAll; it clears paused so a later pauseAll takes effect again.
     */
    public void stopAll() {
        if (!hasDanmu()) {
            return;
        }
        int count = arcs == null ? 0 : arcs.size();
        for (int i = 0; i < count; i++) {
            arcs.get(i).stop();
        }

        paused = false;
    }

    /**
     * Unlike stop and resume, this runs regardless of danmuCount.
     */
    public void releaseAll() {
        int count = arcs == null ? 0 : arcs.size();

        for (int i = 0; i < count; i++) {
            arcs.get(i).release();
        }

        paused = false;
    }

    public void setAlpha(int alpha) {
        int count = arcs == null ? 0 : arcs.size();

        for (int index = 0; index < count; index++) {
            arcs.get(index).setAlpha(alpha);
        }
    }

    private void filterAndAdd(List<Danmu> list, String bookId, int chapterId, int page, boolean cached) {
        // 过滤掉不合法的danmu
        danmuCount = list == null ? 0 : list.size();
        // Keeps items whose book, chapter and page match this page as strings and whose arc is
        // 0–5; others are skipped but still counted in danmuCount.
        for (int index = 0; index < danmuCount; index++) {
            Danmu danmu = list.get(index);
            if (danmu != null && bookId.equals(danmu.bookId) && String.valueOf(chapterId).equals(danmu.chapterId)
                    && String.valueOf(page).equals(danmu.bookPage) && danmu.arc >= 0 && danmu.arc < 6) {
                danmu.formatContent();
                int arcIndex = danmu.arc;

                if (arcs.size() == 0) {
                    LOG.E("mDanmuPath", " mdanmuPath size = 0");
                    continue;
                }

                // An arc beyond the surviving lanes wraps: arc 5 with 4 lanes goes to lane 1.
                arcIndex = arcIndex >= arcs.size() ? (danmu.arc % arcs.size()) : arcIndex;
                if (arcs.get(arcIndex) != null) {
                    arcs.get(arcIndex).addDanmu(danmu);
                }
            }
        }

        // A non-empty list, even if every item was filtered out, sends message 920015 and stops
        // the lanes; an empty list pauses them.
        if (danmuCount > 0) {
            APP.sendEmptyMessage(920015);
            stopAll();
        } else {
            pauseAll();
        }
    }

    /**
     * 发送弹幕
     *
     * @param content 发送的弹幕内容
     * @param page    当前需要发弹幕的页面
     */
    public void sendDanmu(String content, final BookCache.PageEntry page) {
        if (page == null || page.owner == null) {
            return;
        }
        if (TextUtils.isEmpty(content)) {
            return;
        }

        // The progress dialog is hidden on event 0.
        APP.showProgressDialog(APP.getString(R.string.launch_danmu));
        currentRequest = dataLoader.publishDanmu(content, page.owner.bookId, page.owner.chapterCount, page.index, new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest request, int what, Object arg) {
                switch (what) {
                    case 0:
                        APP.hideProgressDialog();
                        break;
                    case 5:
                        Danmu danmu = dataLoader.parseDanmu(String.valueOf(arg));
                        if (danmu != null) {
                            int arcIndex = danmu.arc;
                            // A negative arc skips showing, but the page is still reset and
                            // danmuCount still rises; no upper check is needed because large
                            // values wrap by modulo.
                            if (arcIndex >= 0 && arcs.size() > 0) {
                                arcIndex = arcIndex >= arcs.size() ? (danmu.arc % arcs.size()) : arcIndex;
                                if (arcs.get(arcIndex) != null) {
                                    arcs.get(arcIndex).showDanmu(danmu);
                                }
                            }

                            page.reset();
                            danmuCount++;
                            APP.sendEmptyMessage(920014);
                        }
                        break;
                }
            }
        });
        // 上报 发送弹幕埋点
        EventMapData params = new EventMapData();
        params.page_type = "reading";
        params.page_name = page.owner.title;
        params.page_key = page.owner.bookId;
        params.cli_res_type = "danmaku_launch";
        Util.clickEvent(params);
    }

    /**
     * Only the latest sendDanmu request is tracked; list and count loads are not held here.
     */
    public void cancelRequest() {
        if (currentRequest != null) {
            currentRequest.cancel();
        }
    }

    public void loadReadCounts(final BookCache.PageEntry page) {
        if (page == null || page.owner == null) {
            return;
        }
        // Same five-minute policy, keyed on the owner's lastUsed, so pages sharing an owner share
        // the expiry.
        boolean exceeded = TimeUtils.isExpired(page.owner.lastUsed, 300000L);
        HttpRequest.CacheMode policy = exceeded ? HttpRequest.CacheMode.CACHE_THEN_NET : HttpRequest.CacheMode.CACHE_ONLE;
        dataLoader.requestDanmuCount(page.owner.bookId, page.owner.chapterCount, policy.getValue(), new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest request, int what, Object arg) {
                if (what == 5) {
                    HashMap<Integer, HashMap<Integer, Integer>> map = dataLoader.parseChapterCounts(String.valueOf(arg));
                    if (map != null) {
                        // readCounts is replaced, not merged: a fresh map holding only the entry
                        // for this chapterCount, left empty when the response has none.
                        page.owner.readCounts = new ConcurrentHashMap<>();
                        if (map.get(page.owner.chapterCount) != null) {
                            page.owner.readCounts.putAll(map.get(page.owner.chapterCount));
                        }
                        page.owner.lastUsed = System.currentTimeMillis();
                        APP.sendEmptyMessage(920015);
                    }
                }
            }
        }, new CacheCallback() {
            @Override
            public boolean isCacheAvailable(String data) {
                HashMap<Integer, HashMap<Integer, Integer>> map = dataLoader.parseChapterCounts(String.valueOf(data));
                // Cached counts are applied only when the owner was fetched before or the network
                // is down; the return value reflects only whether the cache parsed.
                if (map != null && (page.owner.lastUsed != 0 || NetworkDiagnoser.isNetworkUnavailable())) {
                    page.owner.readCounts = new ConcurrentHashMap<>();
                    if (map.get(page.owner.chapterCount) != null) {
                        page.owner.readCounts.putAll(map.get(page.owner.chapterCount));
                    }
                    APP.sendEmptyMessage(920015);
                }
                return map != null;
            }
        });
    }
}
