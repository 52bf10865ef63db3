/*
 * Loads idea notes attached to book positions for one kind of anchor T, merging the reader's local
 * notes with ideas from the server. requestRemoteIdeas fetches counts and ideas for a small window
 * of chapters not yet in ideaStore. In onProcess it replaces those chapters in the server-idea
 * database, then onSuccess merges the data into ideaStore and reports the chapter list. loadIdeas
 * and loadIdeasWithQueue combine local NoteIdea and remote IdeaItem lists through mergeIdeas.
 * Subclasses supply the URLs, query values, local and remote lookups, and score sums.
 */
package app.idea;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import app.cloud.sync.BookKeyHelper;
import app.http.AbstractHttpRequest;
import app.idea2.IdeaDatabase;
import app.idea2.ServerIdeaDao;
import reader.idea.IdeaBase;
import reader.idea.IdeaIndex;
import reader.idea.IdeaItem;
import reader.idea.NoteIdea;

public abstract class IdeaListLoader<T> {
    /**
     * buildIdeaUrl starts its window startOffset chapters before the current one, looks at most
     * rangeAhead chapters further for the first uncached chapter, and extends up to maxStep
     * chapters past it.
     */
    public static int startOffset = 1;
    public static int rangeAhead = 1;
    public static int maxStep = 4;
    public BookItem bookItem;
    public IdeaCountParser request;
    /**
     * Filled by buildIdeaUrl with the chapters being requested, and cleared when the request
     * succeeds or fails.
     */
    public ArrayList<Integer> pendingChapters;
    public IdeaIndex ideaStore;
    public String bookKey;
    /**
     * filterIdeas drops the current user's remote ideas whose unique is in this set.
     */
    public TreeSet<String> excludedUniques;
    /**
     * Passed to IdeaCountParser and deleteByChapters, and switches how mergeIdeas drops remote
     * ideas.
     */
    public boolean filterEnabled;
    /**
     * Sorts newer ideas first, by getIdeaTime. Equal times compare as 0.
     */
    public Comparator ideaTimeComparator = new Comparator<IdeaBase>() {
        @Override
        public int compare(IdeaBase lhs, IdeaBase rhs) {
            return lhs.getIdeaTime() > rhs.getIdeaTime() ? -1 : (lhs.getIdeaTime() < rhs.getIdeaTime() ? 1 : 0);
        }
    };

    public abstract void fetchIdeas(int chapterIndex, Double position, T appendix, int totalCount, int size, String moreParam, IdeaManager.LoadCallback callback);

    public abstract String getBaseUrl();

    public abstract ArrayList<NoteIdea> loadLocalIdeas(int chapterIndex, Double position, T appendix);

    public abstract ArrayList<IdeaItem> loadRemoteIdeas(int chapterIndex, Double position, T appendix);

    public abstract String buildValue(int chapterIndex, Double position, T appendix, int totalCount, int size);

    public abstract int getChapterCount(int chapterIndex, Double position, T appendix);

    public abstract int countIdeas(int chapterIndex, Double position, T appendix);

    public abstract int getTotalCount(int chapterIndex, Double position, T appendix);

    public abstract ArrayList<IdeaItem> filterLocalIdeas(int chapterIndex, Double position, T appendix, ArrayList<IdeaItem> ideas);

    public abstract int sumScores(ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> map, int chapterIndex, Double position, T appendix);

    public abstract String getPageParam();

    public abstract String getChapterUrl();

    public abstract boolean isChapterValid(int chapterIndex, Double position, String chapterId);

    /**
     * bookKey is derived once; filterIdeas returns its input unchanged while it is empty.
     */
    public IdeaListLoader(BookItem bookItem, TreeSet<String> excludedUniques) {
        this.bookItem = bookItem;
        this.ideaStore = new IdeaIndex();
        this.pendingChapters = new ArrayList<>();
        this.bookKey = BookKeyHelper.getBookKey(bookItem);
        this.excludedUniques = excludedUniques;
    }

    /**
     * Only cancels the in-flight request; ideas already in ideaStore are kept.
     */
    public void refresh() {
        cancelRequest();
    }

    public IdeaIndex getIdeaStore() {
        return ideaStore;
    }

    /**
     * Adds the sums over the position count map and the count map, clamped at 0. For example, sums
     * of 3 and -5 give -2, which returns 0.
     */
    public int getScore(int chapterIndex, Double position, T appendix) {
        int scoreDelta = sumScores(ideaStore.getPositionCountMap(), chapterIndex, position, appendix);
        int baseScore = sumScores(ideaStore.getCountMap(), chapterIndex, position, appendix);
        return Math.max(baseScore + scoreDelta, 0);
    }

    public void requestRemoteIdeas(int chapterIndex, IdeaManager.IdsCallback callback) {
        // No request is made when UGC is off, there is no book, or the book id is 0.
        if (!PluginRely.getUGCSwitch() || bookItem == null || bookItem.mBookID == 0) {
            return;
        }
        // The previous request is cancelled first, so at most one request is pending and only its
        // callbacks clear pendingChapters.
        cancelRequest();
        // A request also needs the idea switch on, a net type other than -1, and a chapter index
        // above 0.
        if (SPHelper.getInstance().isIdeaSwitchOn() && getDeviceType() != -1 && chapterIndex > 0) {
            request = new IdeaCountParser(bookItem, filterEnabled);
            request.setListener(new RequestListener<IdeaIndex>() {
                @Override
                public void onSuccess(Response2<IdeaIndex> response) {
                    try {
                        // A failed merge is logged, and pendingChapters is still cleared and the
                        // callback still runs with the response's chapter list.
                        ideaStore.merge(response.data);
                    } catch (Exception e) {
                        LOG.e(e);
                    }
                    pendingChapters.clear();
                    if (callback != null) {
                        callback.onLoaded(true, response.data == null ? null : response.data.getChapterList());
                    }
                    request = null;
                }

                @Override
                public void onFail(int code, String message) {
                    // On failure the callback is never called; only the pending state is reset.
                    pendingChapters.clear();
                    request = null;
                }

                @Override
                public void onHttpEvent(AbstractHttpRequest req, int event, Object data) {

                }

                @Override
                public Response2<IdeaIndex> onProcess(Response2<IdeaIndex> response) {
                    // Deletes the stored ideas for the returned chapters before inserting the new
                    // list, so those chapters are replaced rather than duplicated.
                    IdeaDatabase.getInstance().openDatabase(false);
                    ServerIdeaDao.getInstance().deleteByChapters(bookItem.mBookID, filterEnabled, response.data == null ? null : response.data.getChapterList());
                    if (response.data != null) {
                        ServerIdeaDao.getInstance().insertAll(response.data.getIdeaList());
                    }
                    return response;
                }
            });
            // buildIdeaUrl returns null when the chapters around chapterIndex are already cached.
            request.doGet(buildIdeaUrl(chapterIndex));
        }
    }

    private int getDeviceType() {
        return Device.getNetType();
    }

    // Requests the first range of chapters near chapterIndex that is not cached yet
    private String buildIdeaUrl(int chapterIndex) {
        // Example with chapterIndex 5 and nothing cached: start is 4 and stays 4, 4 is within 5 +
        // 1, end becomes 8, so chapters 4 to 8 are requested with step 4. If chapters 5 and 6 are
        // cached, start moves to 6, then to 7, which is beyond 6, so the method returns null.
        int start = Math.max(1, chapterIndex - startOffset);
        if (ideaStore.hasChapter(chapterIndex)) {
            start = chapterIndex + 1;
        }
        // The loop has no body; it moves start past cached chapters, up to rangeAhead chapters
        // beyond its value before the loop.
        for (int offset = start + rangeAhead; start <= offset && ideaStore.hasChapter(start); start++) {
        }
        // Gives up when the first uncached chapter lies more than rangeAhead chapters past
        // chapterIndex.
        if (start > chapterIndex + rangeAhead) {
            return null;
        }
        int end = start + maxStep;
        // Scans from high to low, so the last hit, the lowest cached chapter at or after start,
        // wins and end stops just before it. For example, with start 4, end 8 and chapter 7
        // cached, end becomes 6.
        for (int offset = end; offset >= start; offset--) {
            if (ideaStore.hasChapter(offset)) {
                end = offset - 1;
            }
        }
        // Happens when start itself is cached, which can occur when the skip loop stopped at its
        // bound.
        if (start > end) {
            return null;
        }
        for (int offset = start; offset <= end; offset++) {
            pendingChapters.add(offset);
        }
        String url = URL.appendURLParam(getChapterUrl());
        url = url + "&bookId=" + bookItem.mBookID;
        url = url + "&startChapterId=" + start;
        // step counts the chapters after start, so chapters 4 to 8 send step 4.
        url = url + "&step=" + Math.max(0, end - start);
        url = url + "&usr=" + Account.getInstance().getUserName();
        // fetchData is 1 only when Device.getNetType() returns 3, and 0 otherwise.
        url = url + "&fetchData=" + (getDeviceType() == 3 ? 1 : 0);
        return url;
    }

    /**
     * Returns "" when the subclass has no value for this position. page uses getPageParam when it
     * is non-null, otherwise totalCount.
     */
    public String buildPageUrl(int chapterIndex, Double position, T appendix, int totalCount, int size) {
        String url = URL.appendURLParam(getBaseUrl());
        String value = buildValue(chapterIndex, position, appendix, totalCount, size);
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        url = url + "&bookId=" + bookItem.mBookID;
        url = url + "&usr=" + Account.getInstance().getUserName();
        url = url + "&chapterId=" + chapterIndex;
        url = url + "&size=" + size;
        url = url + "&value=" + value;
        url = url + "&page=" + (getPageParam() == null ? totalCount : getPageParam());
        return url;
    }

    /**
     * Remote ideas are looked up only while the idea switch is on; a failed lookup is logged and
     * treated as no remote ideas.
     */
    public ArrayList<IdeaBase> loadIdeas(int chapterIndex, Double position, T appendix) {
        ArrayList<NoteIdea> localIdeas = loadLocalIdeas(chapterIndex, position, appendix);
        ArrayList<IdeaItem> remoteIdeas = null;
        if (SPHelper.getInstance().isIdeaSwitchOn()) {
            try {
                remoteIdeas = loadRemoteIdeas(chapterIndex, position, appendix);
            } catch (Exception e) {
                LOG.e(e);
            }
        }
        return mergeIdeas(localIdeas, remoteIdeas);
    }

    /**
     * The caller supplies the remote list, which is ignored while the idea switch is off.
     */
    public ArrayList<IdeaBase> loadIdeasWithQueue(int chapterIndex, Double position, T appendix, ArrayList<IdeaItem> remoteIdeas) {
        ArrayList<NoteIdea> localIdeas = loadLocalIdeas(chapterIndex, position, appendix);
        if (!SPHelper.getInstance().isIdeaSwitchOn()) {
            remoteIdeas = null;
        }
        return mergeIdeas(localIdeas, remoteIdeas);
    }

    /**
     * Changes the caller's lists: it fills the formatted fields, copies server fields onto
     * matching local notes and removes entries from remoteIdeas. Returns null when both lists are
     * null or the merged list is empty.
     */
    private ArrayList<IdeaBase> mergeIdeas(ArrayList<NoteIdea> localIdeas, ArrayList<IdeaItem> remoteIdeas) {
        if (remoteIdeas == null && localIdeas == null) return null;
        if (localIdeas != null) {
            for (NoteIdea ideaNote : localIdeas) {
                ideaNote.remarkFormat = ZyEditorHelper.fromHtml(ideaNote.remark);
            }
        }
        if (remoteIdeas != null) {
            for (IdeaItem ideaNote : remoteIdeas) {
                ideaNote.contentFormat = ZyEditorHelper.fromHtml(ideaNote.content);
            }
        }

        ArrayList<IdeaBase> mergedIdeas = new ArrayList<>();
        // localIdeas is non-null here, because the case where both lists are null has already
        // returned.
        if (remoteIdeas == null) {
            Collections.sort(localIdeas, ideaTimeComparator);
            mergedIdeas.addAll(localIdeas);
            return mergedIdeas;
        } else {
            String userName = Account.getInstance().getUserName();
            int index = 0;
            while (index < remoteIdeas.size()) {
                IdeaItem remoteIdea = remoteIdeas.get(index);
                String remoteUserName = remoteIdea.getUserId();
                // Ideas with no user id or another user's id that carry a cycle id are kept
                // unchanged and skipped.
                if (TextUtils.isEmpty(remoteUserName) || !remoteUserName.equalsIgnoreCase(userName)) {
                    if (!TextUtils.isEmpty(remoteIdea.getCycleId())) {
                        index++;
                        continue;
                    }
                }
                // Without filtering, every remote idea that reaches this point is removed whether
                // or not a local note matches. With filtering, it is removed only when a local
                // note has the same unique, ignoring case.
                if (!filterEnabled) {
                    remoteIdeas.remove(index);
                    // Stepping back here and forward at the end of the loop leaves index on the
                    // element that moved into the removed slot.
                    index--;
                    int localSize = localIdeas == null ? 0 : localIdeas.size();
                    for (int localIndex = 0; localIndex < localSize; localIndex++) {
                        if (localIdeas.get(localIndex).getUnique().equalsIgnoreCase(remoteIdea.getUnique())) {
                            localIdeas.get(localIndex).topic_id = remoteIdea.topic_id;
                            localIdeas.get(localIndex).circle_id = remoteIdea.circle_id;
                            localIdeas.get(localIndex).likeNum = remoteIdea.likeNum;
                            localIdeas.get(localIndex).isAuthor = remoteIdea.isAuthor;
                            localIdeas.get(localIndex).liked = remoteIdea.liked;
                            localIdeas.get(localIndex).is_vip = remoteIdea.is_vip;
                            localIdeas.get(localIndex).level = remoteIdea.level;
                            // Only the first local note with a matching unique receives the server
                            // fields.
                            break;
                        }
                    }
                } else {
                    if (localIdeas != null) {
                        int localSize = localIdeas.size();
                        int localIndex = 0;
                        while (localIndex < localSize) {
                            if (localIdeas.get(localIndex).getUnique().equalsIgnoreCase(remoteIdea.getUnique())) {
                                remoteIdeas.remove(index);
                                index--;
                                localIdeas.get(localIndex).topic_id = remoteIdea.topic_id;
                                localIdeas.get(localIndex).circle_id = remoteIdea.circle_id;
                                localIdeas.get(localIndex).likeNum = remoteIdea.likeNum;
                                localIdeas.get(localIndex).isAuthor = remoteIdea.isAuthor;
                                localIdeas.get(localIndex).liked = remoteIdea.liked;
                                localIdeas.get(localIndex).is_vip = remoteIdea.is_vip;
                                localIdeas.get(localIndex).level = remoteIdea.level;
                                break;
                            }
                            localIndex++;
                        }
                    }
                }
                index++;
            }
            // Local notes come first, then remote ideas; each block is sorted newest first on its
            // own, so the merged list is not sorted as a whole.
            if (localIdeas != null) {
                Collections.sort(localIdeas, ideaTimeComparator);
                mergedIdeas.addAll(localIdeas);
            }
            Collections.sort(remoteIdeas, ideaTimeComparator);
            mergedIdeas.addAll(remoteIdeas);
        }
        return mergedIdeas.size() == 0 ? null : mergedIdeas;
    }

    /**
     * Only the current user's ideas with a non-empty unique are checked. By Java precedence, one
     * is dropped when (excludedUniques is non-null and contains it) or isChapterValid rejects its
     * chapter.
     */
    public ArrayList<IdeaItem> filterIdeas(int chapterIndex, Double position, ArrayList<IdeaItem> remoteIdeas) {
        if (remoteIdeas == null || TextUtils.isEmpty(bookKey)) {
            return remoteIdeas;
        }
        String userName = Account.getInstance().getUserName();
        int index = 0;
        while (index < remoteIdeas.size()) {
            IdeaItem remoteIdea = remoteIdeas.get(index);
            String remoteUserName = remoteIdea.userName;
            String remoteChapterId = remoteIdea.unique;
            if (!TextUtils.isEmpty(remoteChapterId) && remoteUserName != null && remoteUserName.equalsIgnoreCase(userName)) {
                if (excludedUniques != null && excludedUniques.contains(remoteIdea.getUnique()) || !isChapterValid(chapterIndex, position, remoteChapterId)) {
                    remoteIdeas.remove(remoteIdea);
                    // Compensates for the shift after the removal, so the following index++
                    // revisits the same slot.
                    index--;
                }
            }
            index++;
        }
        return remoteIdeas;
    }

    /**
     * Cancels the pending request, if any, and clears it so a later requestRemoteIdeas starts
     * fresh.
     */
    public void cancelRequest() {
        if (request != null) {
            request.cancel();
            request = null;
        }
    }
}
