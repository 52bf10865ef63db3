/*
 * Loads paragraph ideas, the notes attached to a highlight at a chapter position, and counts them
 * by combining the local highlight with remote counts. fetchIdeas pages through the server with
 * IdeaPageParser. onResponse adds local stubs from filterLocalIdeas and rewrites the database rows
 * for that position. onComplete accumulates the pages in ideaList, updates the store's counts once
 * the last page arrives and passes the merged list to the callback. At most one request is held in
 * pageLoader, and a new fetch cancels the previous one. The HighLightCache comes from IdeaManager
 * through setCache.
 */
package app.idea;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Book.BookItem;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import app.cloud.sync.BookKeyHelper;
import app.http.AbstractHttpRequest;
import app.idea2.IdeaDatabase;
import app.idea2.ServerIdeaDao;
import reader.idea.HighLightCache;
import reader.idea.HighLightGroup;
import reader.idea.IdeaBase;
import reader.idea.IdeaChapter;
import reader.idea.IdeaItem;
import reader.idea.NoteIdea;

public class ParagraphIdeaLoader extends IdeaListLoader<BookHighLight> {
    public HighLightCache ideaCache;
    public IdeaPageParser pageLoader;
    public ArrayList<IdeaItem> ideaList;

    public ParagraphIdeaLoader(BookItem bookItem, TreeSet<String> uniques) {
        super(bookItem, uniques);
        // This loader runs with filterEnabled false, a value that is later passed to
        // deleteByGroupId when page 1 arrives.
        filterEnabled = false;
    }

    public void cancelRequest() {
        if (pageLoader == null) return;
        pageLoader.cancel();
        pageLoader = null;
    }

    @Override
    public String getBaseUrl() {
        return URL.URL_IDEA_LIST_PARAGRAPH_V720;
    }

    @Override
    public int getTotalCount(int chapterId, Double percent, BookHighLight idea) {
        // Counts 1 only for a private highlight with a remark; a public or remark-less one gives
        // 0.
        return idea == null || TextUtils.isEmpty(idea.remark) || !idea.isPrivate() ? 0 : 1;
    }

    @Override
    public ArrayList<IdeaItem> loadRemoteIdeas(int chapterId, Double percent, BookHighLight idea) {
        if (idea != null && idea.mIdea != null) {

            // filter for duplicate idea
            percent = idea.mIdea.percent;
            // A highlight linked to an idea uses that idea's percent, and only the first highlight
            // of its group queries the database, so several highlights on one paragraph do not
            // list the same remote ideas twice; the others get null.
            if (!hasIdea(chapterId, percent, idea)) return null;
        }
        return ServerIdeaDao.getInstance().queryChapterPercent(bookItem.mBookID, chapterId, percent);
    }

    @Override
    public String getChapterUrl() {
        return URL.URL_IDEA_NUM_PARAGRAPH;
    }

    // 当前高亮是否为该位置的第一条
    private boolean hasIdea(int chapterId, Double percent, BookHighLight idea) {
        HighLightGroup group = ideaCache == null ? null : ideaCache.getGroup(chapterId, percent);
        return group != null && group.isFirst(idea);
    }

    @Override
    public int countIdeas(int chapterId, Double percent, BookHighLight idea) {
        // With the switch off or no book id, only the local highlight counts: 1 with a remark,
        // else 0.
        if (!SPHelper.getInstance().isIdeaSwitchOn() || bookItem.mBookID == 0) return getChapterCount(chapterId, percent, idea);

        // 查询当前章节当前页是否有点评云数据
        if (idea == null) return getScore(chapterId, percent, idea);

        // 如果本地 + 远端 出现在远端 需要减掉 不然会重复
        int localReference = getScore(chapterId, percent, idea);
        int localExpect = getChapterCount(chapterId, percent, idea);
        HighLightGroup group = ideaCache == null ? null : ideaCache.getGroup(chapterId, percent);
        if (hasIdea(chapterId, percent, idea)) {
            // The stored score is reduced by the group's private remarked notes and the local
            // count is added on top, never going below the local count. Example: score 5, 2
            // private remarked notes, local 1 gives max(1, 5 - 2 + 1) = 4. hasIdea being true also
            // guarantees group is not null here.
            return Math.max(localExpect, localReference - group.countPrivateWithRemark() + localExpect);
        } else {
            // Only the first highlight at a position shows the shared remote count; the rest show
            // just their own note.
            return localExpect;
        }
    }

    @Override
    public int getChapterCount(int chapterId, Double percent, BookHighLight idea) {
        // Unlike getTotalCount, this counts a remarked highlight whether it is private or not.
        return idea == null || TextUtils.isEmpty(idea.remark) ? 0 : 1;
    }

    @Override
    public void refresh() {
        super.refresh();
        // super.refresh runs first, then any request in flight is cancelled.
        cancelRequest();
    }

    // ===================================增量获取

    public void setCache(HighLightCache cache) {
        this.ideaCache = cache;
    }

    @Override
    public void fetchIdeas(final int bookId, final Double percent, final BookHighLight idea, final int page, final int counter, String uuids, final IdeaManager.LoadCallback callback) {
        // Without a book id no request is made, and the callback gets success, no ideas, total 0
        // and finish true.
        if (bookItem == null || bookItem.mBookID == 0) {
            if (callback != null) callback.onLoaded(true, null, page, 0, true);
            return;
        }

        cancelRequest();
        // The bookId argument is used as the chapter: it is passed as the parser's chapterId, sent
        // as chapterId and keys the database rows and the store.
        pageLoader = new IdeaPageParser(bookItem.mBookID, bookId, percent);
        pageLoader.setRequestListener(new RequestListener<IdeaChapter>() {
            @Override
            public Response2<IdeaChapter> onResponse(Response2<IdeaChapter> msg) {
                // 筛选已被删除的数据
                ArrayList<IdeaItem> filter = filterLocalIdeas(bookId, percent, idea, msg.data.getIdeas());
                // Local stubs are appended when the server sent no list or the filter produced
                // one; a null filter alongside a server list adds nothing.
                if (msg.data.getIdeas() == null || filter != null) msg.data.addIdeas(filter);

                // 删除第一页
                IdeaDatabase.getInstance().openDatabase(false);
                // Page 1 clears this position's stored rows first, so ideas gone from the server
                // since the last fetch vanish; later pages only insert.
                if (page == 1) {
                    ServerIdeaDao.getInstance().deleteByGroupId(bookItem.mBookID, filterEnabled, bookId, percent);
                }
                ServerIdeaDao.getInstance().insertAll(filterIdeas(bookId, percent, msg.data.getIdeas()));
                return msg;
            }

            @Override
            public void onComplete(Response2<IdeaChapter> msg) {
                // Page 1 restarts the running list and later pages append to it, so the store
                // receives every page fetched so far.
                if (page == 1) ideaList = msg.data.getIdeas();
                else {
                    if (ideaList == null) ideaList = new ArrayList<>();
                    ideaList.addAll(msg.data.getIdeas());
                }

                // 直接缓存笔记
                HashMap<Double, ArrayList<IdeaItem>> group = new HashMap<>();
                group.put(percent, ideaList);
                // Counts are stored only at the last page. Example: a total of 45 with 20 per page
                // finishes on page 3, since 3 × 20 = 60 ≥ 45, while page 2 (40) does not.
                if (page * counter >= msg.data.getChapterId()) {
                    ideaStore.updateCounts(bookId, group, msg.data.getChapterId());
                }

                // 主动告知调用方
                boolean finish = page * counter >= msg.data.getChapterId();
                if (callback != null) {
                    ArrayList<IdeaBase> queued = loadIdeasWithQueue(bookId, percent, idea, msg.data.getIdeas());
                    callback.onLoaded(true, queued, page, msg.data.getChapterId(), finish);
                }
                // Clearing pageLoader on completion and on error lets cancelRequest tell that
                // nothing is in flight.
                pageLoader = null;
            }

            @Override
            public void onError(int error, String msg) {
                if (callback != null) {
                    callback.onLoaded(false, null, page, 0, false);
                }
                pageLoader = null;
            }

            @Override
            public void onHttpEvent(AbstractHttpRequest request, int event, Object result) {

            }
        });

        // 合成请求参数
        String data = buildValue(bookId, percent, idea, page, counter);
        StringBuffer buffer = new StringBuffer();
        buffer.append("bookId=" + bookItem.mBookID);
        buffer.append("&usr=" + Account.getInstance().getUserName());
        buffer.append("&chapterId=" + bookId);
        buffer.append("&size=" + counter);
        buffer.append("&value=" + data);
        buffer.append("&page=" + page);
        // uuids is sent on the first page only.
        if (page == 1) buffer.append("&uuids=" + uuids);
        try {
            pageLoader.postBytes(URL.appendURLParam(getBaseUrl()), buffer.toString().getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int sumScores(ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> map, int chapterId, Double percent, BookHighLight idea) {
        int local = 0;
        if (map == null) return local;
        ConcurrentHashMap<Double, Integer> group = map.get(chapterId);
        // A missing chapter or position counts 0, as does a null map.
        Integer cnt = group == null ? null : group.get((double) percent);
        if (cnt != null) local = cnt;
        return local;
    }

    @Override
    public ArrayList<NoteIdea> loadLocalIdeas(int chapterId, Double percent, BookHighLight idea) {
        ArrayList<NoteIdea> highlights = null;
        if (idea != null) {
            String bookKey = BookKeyHelper.bookKeyOf(bookItem);
            // The highlight's unique is always recomputed from the book key and positions before
            // the highlight is returned in a one-element list; null gives null.
            idea.unique = BookKeyHelper.uniqueOf(bookKey, idea.positionS, idea.positionE);
            highlights = new ArrayList<>();
            highlights.add(idea);
        }
        return highlights;
    }

    @Override
    public String buildValue(int bookId, Double percent, BookHighLight idea, int page, int counter) {
        // new BigDecimal(double) writes the double's exact binary value, so 0.5 is sent as 0.5 but
        // 0.1 becomes a long decimal expansion.
        return String.valueOf(new BigDecimal(percent));
    }

    @Override
    public ArrayList<IdeaItem> filterLocalIdeas(int chapterId, Double percent, BookHighLight idea, ArrayList<IdeaItem> ideas) {
        String curUserName = Account.getInstance().getUserName();
        // No cache, no signed-in user or no group at this position all give null, which onResponse
        // treats as nothing to add.
        if (ideaCache == null) return null;
        if (TextUtils.isEmpty(curUserName)) return null;
        HighLightGroup group = ideaCache.getGroup(chapterId, percent);
        if (group == null) return null;
        Iterator<BookHighLight> it = group.getHighLightMap().values().iterator();
        ArrayList<IdeaItem> filter = new ArrayList<>();
        while (it.hasNext()) {
            BookHighLight remote = it.next();
            if (TextUtils.isEmpty(remote.unique)) {
                remote.unique = BookKeyHelper.uniqueOf(BookKeyHelper.bookKeyOf(bookItem), remote.positionS, remote.positionE);
            }
            // Private highlights and highlights without a remark never become stubs.
            if (remote.isPrivate()) continue;
            if (TextUtils.isEmpty(remote.remark)) continue;
            boolean remain = false;
            if (ideas != null) {
                IdeaItem newIdea;
                for (int i = 0; i < ideas.size(); ++i) {
                    newIdea = ideas.get(i);
                    // A highlight is matched when the server list has an idea from the current
                    // user with the same unique; unmatched ones become stubs carrying only the
                    // unique.
                    if (newIdea.userName.equals(curUserName) && newIdea.unique.equals(remote.unique)) {
                        remain = true;
                        break;
                    }
                }
            }
            if (!remain) {
                IdeaItem item = new IdeaItem();
                item.unique = remote.unique;
                filter.add(item);
            }
        }
        return filter;
    }

    @Override
    public boolean isChapterValid(int chapterId, Double percent, String unique) {
        // True when the cache holds a highlight with this unique at the given chapter and
        // position.
        return (ideaCache.findByUnique(chapterId, percent, unique) != null);
    }

    @Override
    public String getPageParam() {
        return null;
    }
}
