/*
 * Loads a chapter's notes in pages, grouped by percent position within the chapter. Positions in
 * the count map and in the server store are fractions multiplied by SCALE. A range runs from above
 * end*SCALE up to and including start*SCALE, so start is the upper bound. Positions are split into
 * pages of pageSize positions. Each request asks for the next slice of notes at every position on
 * the current page, and round counts those requests. buildValue picks the positions to request.
 * fetchIdeas sends them through an IdeaPercentParser, stores the parsed notes in ServerIdeaDao,
 * merges them into ideaMap and reports only the new batch to the callback. A pageIndex of 1 resets
 * the paging state.
 */
package app.idea;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.Util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import app.http.AbstractHttpRequest;
import app.idea2.IdeaDatabase;
import app.idea2.PercentIdeaDao;
import app.idea2.ServerIdeaDao;
import reader.idea.HighlightNote;
import reader.idea.IdeaCountCache;
import reader.idea.IdeaGroup;
import reader.idea.IdeaItem;
import reader.idea.NoteIdea;

/**
 * 笔记列表百分比定位加载器
 */
public class IdeaPercentLoader extends IdeaListLoader<Double> {

    /**
     * Example: a position of 0.35 is compared and queried as 35.
     */
    public static final int SCALE = 100;

    /**
     * The request in flight; each terminal callback and cancelParser set it to null.
     */
    public IdeaPercentParser parser;
    public IdeaCountCache rangeCounter;

    /**
     * Notes fetched so far for the current range, keyed by scaled position; replaced on page 1 and
     * merged into on later pages.
     */
    public HashMap<Double, ArrayList<IdeaItem>> ideaMap;

    /**
     * In buildValue and computePageBounds this field limits how many positions form one page; the
     * round arithmetic there and in onSuccess uses the pageSize argument instead.
     */
    public int pageSize = 14;// 每页的条数
    /**
     * Starts at 1 and goes up after each successful reply, so (round-1)*pageSize notes per
     * position have already been fetched on this page; sent as the page parameter.
     */
    public int round = 1;// 轮数
    /**
     * -1 means not yet computed; buildValue fills it in from computePageBounds.
     */
    public int pageCount = -1;// 总页数
    public int page = 1;// 当前页数
    /**
     * Entry page-1 holds the largest note count of any position on that page; the page is used up
     * once (round-1)*pageSize reaches it.
     */
    public ArrayList<Double> pageBounds = new ArrayList<Double>();

    public IdeaPercentLoader(BookItem data, TreeSet<String> hidedIdeaItems) {
        super(data, hidedIdeaItems);

        filterEnabled = true;
    }

    @Override
    public String getBaseUrl() {
        return URL.URL_IDEA_LIST_PERCENT;
    }

    @Override
    public String getChapterUrl() {
        return URL.URL_IDEA_NUM_PERCENT;
    }

    @Override
    public String getPageParam() {
        return String.valueOf(round);
    }

    @Override
    public int getTotalCount(int chapterID, Double start, Double end) {
        // getTotalCount and getChapterCount differ only in the flag passed to countInRange.
        return rangeCounter.countInRange(chapterID, start, end, true);
    }

    @Override
    public ArrayList<IdeaItem> loadRemoteIdeas(int chapterId, Double start, Double end) {
        // Bounds are passed lower first, both scaled by SCALE.
        return ServerIdeaDao.getInstance().queryChapterRange(bookItem.mBookID, chapterId,
                end * SCALE, start * SCALE);
    }

    @Override
    public int getChapterCount(int chapterID, Double start, Double end) {
        return rangeCounter.countInRange(chapterID, start, end, false);
    }

    public void setRangeCounter(IdeaCountCache rangeCounter) {
        this.rangeCounter = rangeCounter;
    }

    @Override
    public void refresh() {
        super.refresh();

        // Cancels after the base refresh so a reply still in flight cannot deliver into the
        // refreshed state.
        cancelParser();
    }

    /**
     * 加载笔记页
     */
    @Override
    public void fetchIdeas(final int chapterId, final Double start, final Double end,
                             final int pageIndex, final int pageSize,
                             final String chapterName, final IdeaManager.LoadCallback callback) {

        // Without a saved book there is nothing to query, so the callback is told the load
        // succeeded with no list.
        if (bookItem == null || bookItem.mBookID == 0) {
            if (callback != null) {
                callback.onLoaded(true, null, pageIndex, 0, true);
            }
            return;
        }

        /** 若下一页是第一页，重置所有相关参数 */
        if (pageIndex == 1) {
            // The page-1 reset makes buildValue recompute pageCount and pageBounds.
            round = 1;
            page = 1;
            pageCount = -1;
        }

        // Any earlier request is cancelled so its reply cannot mix with this page.
        cancelParser();

        String param = buildPageUrl(chapterId, start, end, pageIndex, pageSize);
        if (TextUtils.isEmpty(param)) {
            if (callback != null) {
                callback.onLoaded(true, new ArrayList<reader.idea.IdeaBase>(), pageIndex, 0, true);
            }
            // With no positions left to request, the counts already gathered in ideaMap are pushed
            // to ideaStore.
            if (ideaMap != null && ideaMap.size() > 0) {
                ideaStore.updateCounts(chapterId, ideaMap, 0);
            }
            return;
        }

        parser = new IdeaPercentParser(bookItem.mBookID, chapterId);
        parser.setListener(new RequestCallback<IdeaGroup>() {

            @Override
            public PluginInfoResult<IdeaGroup> onParsed(PluginInfoResult<IdeaGroup> reply) {
                // Runs before onSuccess: filters each position's notes, then persists them.
                ArrayList<Double> positions = new ArrayList<Double>();
                ArrayList<IdeaItem> ideaArrayList = new ArrayList<IdeaItem>();
                if (reply.data != null) {
                    for (Double position : reply.data.getIdeasByPosition().keySet()) {
                        if (position == null) {
                            continue;
                        }
                        positions.add(position);
                        ArrayList<IdeaItem> ideas = reply.data.getIdeasByPosition().get(position);
                        filterIdeas(chapterId, position, ideas);

                        if (ideas != null && ideas.size() > 0) {
                            ideaArrayList.addAll(ideas);
                        }
                    }
                }

                IdeaDatabase.getInstance().openDatabase(false);

                //云同步服务器下载的划线笔记更新到本地
                if (pageIndex == 1) {
                    // On page 1 the stored server notes for this range are deleted first, so a
                    // reload replaces them instead of adding duplicates.
                    ServerIdeaDao.getInstance().
                            deleteByGroupRange(bookItem.mBookID, filterEnabled,
                                    chapterId, end * SCALE, start * SCALE);
                }

                Util.sortServerIdeaBeanList(ideaArrayList);

                ServerIdeaDao.getInstance().insertAll(ideaArrayList);

                return reply;
            }

            @Override
            public void onSuccess(PluginInfoResult<IdeaGroup> reply) {
                if (reply.data == null) {
                    if (callback != null) {
                        callback.onLoaded(true, new ArrayList<reader.idea.IdeaBase>(), pageIndex, 0, true);
                    }
                    parser = null;
                    return;
                }
                // Advancing round makes the next buildValue ask for the following slice and may
                // move on to the next page.
                round++;

                //第一页时无需追加
                if (pageIndex == 1) {
                    ideaMap = reply.data.getIdeasByPosition();
                } else {
                    HashMap<Double, ArrayList<IdeaItem>> newIdeaMap = reply.data.getIdeasByPosition();
                    // Lists at positions already present are extended; new positions are added.
                    for (Double position : newIdeaMap.keySet()) {
                        ArrayList<IdeaItem> items = ideaMap.get(position);
                        ArrayList<IdeaItem> newItems = newIdeaMap.get(position);
                        if (items == null && newItems != null) {
                            ideaMap.put(position, newItems);
                        } else if (items != null && newItems != null) {
                            items.addAll(newItems);
                        }
                    }
                }

                Iterator<ArrayList<IdeaItem>> itemsIter = reply.data.getIdeasByPosition().values().iterator();
                // Only this reply's notes are collected, so the callback gets the new batch rather
                // than all of ideaMap.
                ArrayList<IdeaItem> data = new ArrayList<IdeaItem>();
                while (itemsIter.hasNext()) {
                    ArrayList<IdeaItem> list = itemsIter.next();
                    if (list != null && list.size() > 0) {
                        data.addAll(list);
                    }
                }

                if (callback != null) {
                    Util.sortServerIdeaBeanList(data);

                    boolean hasNext = false;
                    // hasNext is true only when the current page is used up and it is the last
                    // page.
                    if ((round - 1) * pageSize >=
                            pageBounds.get(page - 1) &&
                            page + 1 > pageCount) {
                        hasNext = true;
                    }

                    data = filterIdeas(chapterId, start, data);

                    // The group id passed is the sum of the reply's "total" values, as computed by
                    // IdeaPercentParser.
                    callback.onLoaded(true, new ArrayList<reader.idea.IdeaBase>(data), pageIndex, reply.data.getGroupId(), hasNext);
                }

                // Cleared so a later cancelParser does not cancel a request that has finished.
                parser = null;
            }

            @Override
            public void onFailure(int code, String msg) {
                if (callback != null) {
                    callback.onLoaded(false, null, pageIndex, 0, false);
                }

                parser = null;
            }

            @Override
            public void onHttpEvent(AbstractHttpRequest request, int eventType, Object data) {
            }

        });


        parser.doGet(param);
    }

    /**
     * 拼接当前页需要请求的百分比，以逗号分隔
     *
     * @param toPageIndex 加载到第几页
     * @return 没有可请求的百分比时返回空串
     */
    @Override
    public String buildValue(int chapterID, Double start, Double end, int toPageIndex,
                                int pageSize) {

        // Returns null when there are no counts; "" when every page has been requested.
        if (ideaStore == null || ideaStore.getCountMap() == null || start == null) {
            return null;
        }

        ConcurrentHashMap<Double, Integer> countMap = ideaStore.getCountMap().get(chapterID);
        if (countMap == null)
            return null;

        // Computed once per range; the page-1 reset in fetchIdeas forces a new computation.
        if (pageCount == -1)
            pageCount = computePageBounds(countMap, start, end);
        // When the current page's largest count has been fetched, paging moves to the next page
        // with round back at 1.
        if (page - 1 < pageBounds.size() && (round - 1) * pageSize >= pageBounds.get(page - 1)) {
            round = 1;
            page++;
        }
        if (page > pageCount)
            return "";

        // Both this loop and computePageBounds walk countMap's keys in iteration order, so a page
        // holds the same positions in each while the map is unchanged.
        Iterator<Double> iterator = countMap.keySet().iterator();
        int count = 1;
        int cur = 0;
        StringBuffer sb = new StringBuffer();
        while (iterator.hasNext() && count <= this.pageSize) {
            Double value = iterator.next();
            // Example: start 0.5 and end 0.2 admit keys above 20 up to and including 50.
            if (value > (end.floatValue() * SCALE) && value <= (start * SCALE)) {
                cur++;
                // Skips the positions of earlier pages.
                if (cur <= this.pageSize * (page - 1))
                    continue;
                // 追加需要请求的百分比
                BigDecimal bd = new BigDecimal(value);
                // Only positions that still have unfetched notes are requested, but each in-range
                // position counts toward the page limit.
                if (countMap.get((double) value) > (round - 1) * pageSize) {
                    // BigDecimal(double) prints the exact value, so 25.0 is written as "25".
                    sb.append(String.valueOf(bd));
                    sb.append(",");
                }
                count++;
            }
        }

        String result = sb.toString();
        if (TextUtils.isEmpty(result)) {
            return "";
        }
        if (sb.length() > 1) {
            // Removes the trailing comma.
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }

    @Override
    public boolean isChapterValid(int chapterID, Double index, String id) {
        // Only the unique id is checked; the chapter and position arguments are ignored.
        PercentIdeaDao dao = PercentIdeaDao.getInstance();
        return dao.existsUnique(id);
    }

    @Override
    public int countIdeas(int chapterID, Double start, Double end) {
        int cloudCount = 0;

        // Cloud counts apply only when the idea switch is on and the book has a server id;
        // otherwise only the local chapter count is returned.
        if (SPHelper.getInstance().isIdeaSwitchOn() && bookItem.mBookID != 0) {
            cloudCount = getScore(chapterID, start, end);
            if (cloudCount == 0) {
                return getChapterCount(chapterID, start, end);
            } else {
                return getTotalCount(chapterID, start, end) + cloudCount;
            }
        } else {
            return getChapterCount(chapterID, start, end);
        }
    }

    @Override
    public ArrayList<IdeaItem> filterLocalIdeas(int chapterID, Double indexKey, Double start,
                                          ArrayList<IdeaItem> ideas) {
        return null;
    }

    @Override
    public ArrayList<NoteIdea> loadLocalIdeas(int chapterId, Double start, Double end) {
        // Passes end, then start, without applying SCALE.
        ArrayList<HighlightNote> temp = PercentIdeaDao.getInstance().findInRange(bookItem.mID, chapterId, end, start);
        if (temp != null) {
            ArrayList<NoteIdea> ideaList = new ArrayList<NoteIdea>();
            ideaList.addAll(temp);
            return ideaList;
        }

        return null;
    }

    @Override
    public int sumScores(ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> countMap, int chapterID, Double start, Double end) {

        if (countMap == null)
            return 0;
        ConcurrentHashMap<Double, Integer> chapterMap = countMap.get(chapterID);
        if (chapterMap == null) {
            return 0;
        }
        Iterator<Double> keys_iter = chapterMap.keySet().iterator();
        int sum = 0;
        while (keys_iter.hasNext()) {
            Double hash_key = keys_iter.next();
            // Example: counts {10→2, 30→4, 60→1} with start 0.5 and end 0.2 sum to 4; null keys
            // are skipped.
            if (hash_key != null && hash_key > (end.floatValue() * SCALE) && hash_key <= (start * SCALE)) {
                Integer countObj = chapterMap.get(hash_key);
                sum += countObj != null ? countObj.intValue() : 0;
            }
        }

        return sum;
    }

    /**
     * 每 pageSize 个百分比为一页，记录每页中单个百分比的最大笔记数
     *
     * @return 总页数
     */
    private int computePageBounds(ConcurrentHashMap<Double, Integer> countMap, Double start, Double end) {
        // Example with pageSize 2: in-range counts 5, 9, 2 give pageBounds [9, 2] and a return
        // value of 2, with a partial last page added by the remainder check.
        if (countMap == null)
            return 0;
        int cur = 0;
        Double max = 0d;
        pageBounds.clear();
        for (Double value : countMap.keySet()) {
            if (value > (end.floatValue() * SCALE) && value <= (start * SCALE)) {
                cur++;
                if (max < countMap.get((double) value))
                    max = countMap.get((double) value).doubleValue();
                if (cur % pageSize == 0) {
                    pageBounds.add(max);
                    max = 0d;
                }
            }
        }
        if (cur % pageSize != 0) {
            pageBounds.add(max);
        }
        return pageBounds.size();
    }

    /**
     * 取消正在加载的请求
     */
    public void cancelParser() {
        if (parser != null) {
            parser.cancel();
            parser = null;
        }
    }
}
