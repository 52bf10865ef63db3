/*
 * Per-book hub that keeps the reader's highlights and notes in memory caches, marks them for
 * upload and delegates loading, backup and sync. The constructor wires the percent loader to
 * highlightUniques and the count cache, and the paragraph loader to noteUniques and the highlight
 * cache, so writes made here are seen by those loaders. A save marks the loader's store through
 * uploadIdea, then updates the local cache, then hands the note to IdeaUploader. Sync and release
 * push both stores through IdeaSyncer. release(int) nulls every field; afterwards only the queries
 * that check for null can be called without a NullPointerException.
 */
package app.idea;

import android.text.TextUtils;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.TreeSet;

import app.cloud.sync.BookKeyHelper;
import reader.idea.HighLightCache;
import reader.idea.HighLightGroup;
import reader.idea.HighlightNote;
import reader.idea.IdeaBase;
import reader.idea.IdeaCountCache;
import reader.idea.NoteIdea;
import reader.idea.OldHighLightCache;

/**
 * 管理图书笔记的缓存、加载、上传与同步
 */
public class IdeaManager {
    public static final String TAG = "IdeaManager";

    // ==================================成员属性

    // 上传组件
    public IdeaUploader uploader;
    // 当前图书
    public BookItem bookItem;

    // 成员组件
    public IdeaPercentLoader percentLoader;
    public ParagraphIdeaLoader paragraphLoader;
    public HighLightCache ideaCache;
    public OldHighLightCache highlightCache;
    public IdeaCountCache percentCache;

    // 阅读器高亮笔记缓存
    public TreeSet<String> highlightUniques = new TreeSet<>();
    public TreeSet<String> noteUniques = new TreeSet<>();

    // sync
    public IdeaSyncer syncer;

    // ==================================构造函数

    public IdeaManager(BookItem item) {
        this.bookItem = item;
        this.uploader = new IdeaUploader(item);
        this.ideaCache = new HighLightCache(item);
        this.percentCache = new IdeaCountCache(item);
        // 阅读器高亮管理
        this.highlightCache = new OldHighLightCache(item);
        percentLoader = new IdeaPercentLoader(item, highlightUniques);
        percentLoader.setRangeCounter(percentCache);
        paragraphLoader = new ParagraphIdeaLoader(item, noteUniques);
        paragraphLoader.setCache(ideaCache);
        // 创建同步模块
        syncer = new IdeaSyncer(bookItem);
    }

    // ======================================进入回调

    public void clear() {
        // Calls load and reload on the three caches rather than emptying them.
        ideaCache.load();
        percentCache.load();
        highlightCache.reload();
    }

    public void reloadIdeas(ArrayList<NoteIdea> ideas) {
        // Only the two caches are cleared; the unique sets keep their earlier entries.
        ideaCache.clear();
        percentCache.clear();
        for (int i = 0; i < ideas.size(); ++i) {
            NoteIdea idea = ideas.get(i);
            if (idea instanceof BookHighLight) {
                // Highlights are keyed by a unique built from the book key and their start and end
                // positions, not by their own unique field.
                String bookKey = BookKeyHelper.bookKeyOf(bookItem);
                String unique = BookKeyHelper.uniqueOf(bookKey, idea.positionS, idea.positionE);
                highlightUniques.add(unique);
            } else {
                noteUniques.add(idea.unique);
            }
            // Public ideas with a remark are marked local in their loader's store without the
            // backup flag.
            if (!idea.isPrivate() && !TextUtils.isEmpty(idea.remark)) uploadIdea(idea, false);
        }
    }

    /**
     * insert
     */
    public void saveIdea(NoteIdea idea, boolean silent, IdeaUploader.UploadCallback callback) {
        if (idea == null) return;
        // When not silent, a public idea with a remark is marked with backup set to true before it
        // is stored or uploaded.
        if (!silent && !idea.isPrivate() && !TextUtils.isEmpty(idea.remark)) uploadIdea(idea, true);
        if (idea instanceof BookHighLight) {
            BookHighLight highlight = (BookHighLight) idea;
            saveHighlightLocal(highlight);
            // A highlight with no linked idea, or with a linked idea at chapter 0, is kept locally
            // only and never reaches uploadBackup.
            if (highlight.mIdea == null || highlight.mIdea.chapterId == 0) return;
        }
        uploader.uploadBackup(idea, callback);
    }

    public void saveHighlight(BookHighLight highlight) {
        saveHighlightLocal(highlight);
    }


    /**
     * update
     */
    public void uploadIdea(NoteIdea idea, boolean backup) {
        if (idea == null) return;
        if (idea.isPercent()) {
            // Percent ideas use an integer group, so a group id of 37.8 is marked under 37;
            // paragraph ideas keep the double.
            percentLoader.getIdeaStore().markLocal(idea.getChapterId(), (int) idea.getGroupId(), backup);
        } else {
            paragraphLoader.getIdeaStore().markLocal(idea.getChapterId(), idea.getGroupId(), backup);
        }
    }

    /**
     * delete
     */
    public void deleteIdea(NoteIdea idea, boolean silent, IdeaUploader.UploadCallback callback) {
        if (idea == null) return;
        LOG.I(TAG, "uploadDel " + idea.getRemark());
        // Unlike saveIdea there is no privacy check here, so a private note with a remark is
        // marked too; the remote delete is attempted whether or not silent is set.
        if (!silent && !TextUtils.isEmpty(idea.remark)) uploadIdea(idea, false);
        uploader.deleteRemoteIdea(idea, callback);
    }

    /**
     * query
     */
    public void syncIdeas(int chapterId, IdsCallback callback) {
        // 刷新进度笔记
        if (PluginRely.getUGCSwitch()) {
            // Both loaders and both sync passes receive the same callback; nothing runs when the
            // UGC switch is off.
            percentLoader.requestRemoteIdeas(chapterId, callback);
            paragraphLoader.requestRemoteIdeas(chapterId, callback);
            syncAll(chapterId, callback);
        }
    }

    public void loadParagraphIdeas(int bookId, double percent, BookHighLight highlight, int page, int counter, String uuids, LoadCallback callback) {
        paragraphLoader.fetchIdeas(bookId, percent, highlight, page, counter, uuids, callback);
    }

    public void loadPercentIdeas(int bookId, double start, double end, int page, int counter, String uuids, LoadCallback callback) {
        // The range reaches the loader as end then start; countPercentIdeas and getPercentIdeas
        // use the same order.
        percentLoader.fetchIdeas(bookId, end, start, page, counter, uuids, callback);
    }

    public int countParagraphIdeas(int chapterId, double percent, BookHighLight highlight) {
        return paragraphLoader == null ? 0 : paragraphLoader.countIdeas(chapterId, percent, highlight);
    }

    public ArrayList<IdeaBase> getParagraphIdeas(int chapterId, double percent, BookHighLight highlight) {
        return paragraphLoader.loadIdeas(chapterId, percent, highlight);
    }

    public int countPercentIdeas(int chapterId, double start, double end) {
        return percentLoader == null ? 0 : percentLoader.countIdeas(chapterId, end, start);
    }

    public ArrayList<IdeaBase> getPercentIdeas(int chapterId, double start, double end) {
        return percentLoader.loadIdeas(chapterId, end, start);
    }

    public BookHighLight findHighlight(long position) {
        return highlightCache == null ? null : highlightCache.takeHighLight(position);
    }

    public boolean hasIdeas(int chapterId, int offset) {
        // The int offset is widened to a double to match the group key; only notes with a remark
        // count.
        HighLightGroup group = ideaCache == null ? null : ideaCache.getGroup(chapterId, (double) offset);
        return group != null && group.countWithRemark() > 0;
    }

    public void deletePercentIdea(HighlightNote idea) {
        percentCache.decrement(idea);
    }

    public void cacheHighlight(BookHighLight highlight) {
        // Does the reverse of saveHighlightLocal: the highlight leaves the cache and its unique
        // goes back into highlightUniques.
        ideaCache.removeHighLight(highlight);
        highlightUniques.add(highlight.unique);
    }

    public String getIdeaRemark(int chapterId, double start) {
        HighLightGroup group = ideaCache.getGroup(chapterId, start);
        return group == null ? null : group.joinRemarks();
    }

    public void savePercentIdea(HighlightNote idea) {
        percentCache.increment(idea);
    }

    public void savePercentIdeaAt(HighlightNote idea, int oldState) {
        percentCache.applyState(idea, oldState);
    }

    // 本地保存高亮
    public void saveHighlightLocal(BookHighLight highlight) {
        if (highlight == null) return;
        if (TextUtils.isEmpty(highlight.unique)) {
            String bookKey = BookKeyHelper.bookKeyOf(bookItem);
            // A missing unique is derived from the book key and the highlight's positions, so the
            // cache and the unique sets agree on the key.
            highlight.unique = BookKeyHelper.uniqueOf(bookKey, highlight.positionS, highlight.positionE);
        }
        ideaCache.addHighLight(highlight);
        highlightUniques.remove(highlight.unique);
    }

    public BookHighLight findIdea(long position) {
        return ideaCache == null ? null : ideaCache.findHighLight(position);
    }

    public void cancelLoading(boolean share) {
        // share selects the percent loader; otherwise the paragraph loader's request is cancelled.
        if (share) percentLoader.cancelRequest();
        else paragraphLoader.cancelRequest();
    }

    // 同步笔记
    public void syncAll(int chapterId, IdsCallback callback) {
        // The percent store is synced with the flag true and the paragraph store with false, each
        // for the given chapter.
        syncer.syncList(percentLoader.getIdeaStore(), chapterId, true, callback);
        syncer.syncList(paragraphLoader.getIdeaStore(), chapterId, false, callback);
    }

    // 释放管理器
    public void release(int bookId) {
        // A final sync with RELEASE_CHAPTER_ID runs before the syncer is stopped and the loaders
        // are refreshed. All of these use fields that are nulled afterwards, so the nulling must
        // stay last.
        syncAll(IdeaSyncer.RELEASE_CHAPTER_ID, null);
        syncer.stop(bookId);
        percentLoader.refresh();
        paragraphLoader.refresh();
        bookItem = null;
        uploader = null;
        percentLoader = null;
        paragraphLoader = null;
        ideaCache = null;
        highlightCache = null;
        percentCache = null;
        highlightUniques = null;
        noteUniques = null;
        syncer = null;
    }

    /**
     * 整本删除笔记后: 从内存缓存里去掉这些笔记(云端删除由调用方的同步完成), 管理器继续可用
     */
    public void release(ArrayList<NoteIdea> ideas) {
        if (ideas == null || ideaCache == null) return;
        // BookHighLight is tested first, so a highlight goes through cacheHighlight; other
        // HighlightNote ideas lower the percent counts, and any other type is ignored.
        for (NoteIdea idea : ideas) {
            if (idea instanceof BookHighLight) {
                cacheHighlight((BookHighLight) idea);
            } else if (idea instanceof HighlightNote) {
                deletePercentIdea((HighlightNote) idea);
            }
        }
    }

    public int getIdeaCount(int chapterId, double percent) {
        HighLightGroup group = ideaCache.getGroup(chapterId, percent);
        return group == null ? 0 : group.countWithRemark();
    }

    // 数据回调
    public interface LoadCallback {
        /**
         * sum is the total the server reports, and finish is true once page times page size
         * reaches it.
         */
        void onLoaded(boolean success, ArrayList<IdeaBase> notes, int page, int sum, boolean finish);
    }

    public interface IdsCallback {
        void onLoaded(boolean success, ArrayList<Integer> ids);
    }
}
