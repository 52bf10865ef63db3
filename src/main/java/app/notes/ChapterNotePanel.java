/*
 * Builds and runs the reader's side panel, which has three pages (bookmarks, notes and the chapter
 * catalog), plus the dialogs opened from them to edit, delete, clear, export or share notes and to
 * start chapter-pack downloads. showChapterWindow must run first. It stores the book and render
 * config and creates the WindowUIChapList, the NoteManager and the list adapters, which later
 * methods use without null checks. Deletions follow a fixed order: cloud removal keys are queued
 * first, then database rows are removed, then adapters and empty views are refreshed and a message
 * is posted through APP. The scroll state and the dialog fields are shared between the list
 * callbacks and the option dialogs.
 */
package app.notes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.SerialEpubChapterItem;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.window.IWindowControl;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowUIChapList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.book.BaseBook;
import app.book.Ebk3ChapterPatch;
import app.book.SerializedEpubChapterPatch;
import app.chaplist.ChapListPrefs;
import app.cloud.sync.BookKeyHelper;
import app.cloud.sync.CloudSyncManager;
import app.download2.PackDownloader;
import app.ebook.ChapterDownloadEvent;
import app.ebook.ChapterDownloadManager;
import app.ebook.ReadOrderManager;
import app.idea.IdeaDialog;
import app.idea.IdeaManager;
import app.idea2.PercentIdeaDao;
import app.util2.StringUtil;
import app.util2.TemplateHelper;
import download.serialized.SerializedEpubUtil;
import reader.idea.HighlightNote;
import reader.idea.NoteEntry;
import reader.idea.NoteIdea;
import task.Observable2;
import task.Observer;

public final class ChapterNotePanel {

    public Activity activity;
    public BaseBook book;
    public WindowUIChapList chapList;
    public RenderConfig renderConfig;
    /**
     * pager holds the bookmark list page, tabPager holds the notes page built by NoteManager, and
     * extraPager holds the catalog page; all three are created only on the first showChapterWindow
     * call.
     */
    public ViewGroup pager;
    public ViewGroup extraPager;
    public ViewGroup tabPager;

    /**
     * Replaced each time setupCatalogList runs; the update branch of showChapterWindow refills
     * this adapter with the new chapter items.
     */
    public BaseListAdapter catalogAdapter;
    /**
     * Receives onItemDragged for a row click and onItemMoved for a long click, on both the
     * bookmark list and the catalog list.
     */
    public ItemActionListener chapterListener;
    public BookMarkListAdapter markAdapter;
    public NoteManager noteManager;
    /**
     * Holds the most recently built options dialog, so the editor, delete and confirm paths can
     * dismiss it before they continue.
     */
    public ZYDialog dialog;
    public ListDialogHelper dialogHelper;

    public ChapterDownloadEvent.DownloadProgressListener downloadListener;
    public Observer packListener;
    public IdeaManager ideaManager;

    /**
     * HTML fragment for one note. Each $$name$$ placeholder (chaptername, time, source, note) is
     * filled per note through TemplateHelper, using the key set found once before the loop.
     */
    public String noteTemplate = "<div style=\"font-size:10pt;padding:0 1em;\"><div style=\"border-bottom:1px dotted #ebebeb; padding:0.6em 0\"><div style=\"color:#999; font-size:9pt; margin-left:-11px; margin-bottom:5px; position:relative\"><em style=\"color:#e8554d; font-style:normal; margin-right:3px; font-size:9pt\">●</em>$$chaptername$$<span class=\"time\" style=\"position:absolute; right:0; top:2px;font-size:9pt\">$$time$$</span></div><div><div style=\"display:table-cell; padding:5px 0; vertical-align:top\"><span style=\"width:3em; color:#999;\">原文：</span>$$source$$</div></div><div><div style=\"display:table-cell; padding:5px 0; vertical-align:top\"><span style=\"width:3em; color:#999;\">想法：</span>$$note$$</div></div></div></div>";
    public ListenerWindowStatus windowStatusListener;
    /**
     * Stays false from setupMarkList until the posted position restore has run, so scroll
     * callbacks fired while the list is first laid out do not overwrite the saved bookmark
     * position.
     */
    public boolean syncPending = false;
    /**
     * Last scroll state reported by either list; reloadNotes only reloads while it equals
     * SCROLL_STATE_IDLE.
     */
    public int scrollState = SCROLL_STATE_IDLE;

    public ChapterNotePanel(Activity activity) {
        this.activity = activity;
    }

    /**
     * Handles the panel's bottom buttons: code 1 starts a chapter-pack download, code 2 opens the
     * export menu, and any other code is ignored.
     */
    public ItemSelectListener bottomListener = new ItemSelectListener() {
        @Override
        public void onSelect(int code) {
            switch (code) {
                case 1:
                    downloadChapters();
                    break;
                case 2:
                    exportNotes();
                    break;
            }
        }
    };

    /**
     * Called with a chapter index while the chapter cache is invalidated; it re-themes only the
     * catalog rows that are currently visible, reading each row's item from its view-holder tag.
     */
    public WindowUIChapList.InvalidateChapCacheProgress progressListener = new WindowUIChapList.InvalidateChapCacheProgress() {
        @Override
        public void onProgress(int index) {
            // The catalog list is looked up in extraPager on every call, so this needs
            // showChapterWindow to have created that page.
            ListView listView = extraPager.findViewById(R.id.list_id);
            int childCount = listView.getChildCount();
            // -1 means not yet known; the first row holding a chapter decides whether the whole
            // visible list is treated as serialized chapters (1) or not (0).
            int serializedFlag = -1;
            for (int i = 0; i < childCount; i++) {
                View child = listView.getChildAt(i);
                ChapterListAdapter.ChapterViewHolder holder = (ChapterListAdapter.ChapterViewHolder) child.getTag();
                ChapterItem item = holder.item;
                if (item != null) {
                    if (serializedFlag == -1) {
                        serializedFlag = item instanceof SerialEpubChapterItem ? 1 : 0;
                    }
                    // Serialized chapter ids are one below the reported index, so index 5
                    // re-themes only the row whose item id is 4; for other books every visible row
                    // is re-themed.
                    if (serializedFlag == 1) {
                        if (holder.item.getId() + 1 == index) {
                            holder.applyTheme();
                        }
                    } else {
                        holder.applyTheme();
                    }
                }
            }
        }
    };

    /**
     * Opens the idea editor for a note. On submit it saves the remark locally, then picks the
     * cloud saves from the privacy and remark state before and after the edit.
     */
    private void showNoteEditor(Activity activity, Object entity) {
        if (dialog != null) dialog.dismiss();

        final NoteIdea note = (NoteIdea) entity;
        if (note == null) return;

        // When the reading config's mLanguage flag is on, a non-empty summary is converted with
        // core.convertStrFanJian mode 1 before it is shown.
        String summary = note.summary;
        if (ConfigMgr.getInstance().getReadConfig().mLanguage && !TextUtils.isEmpty(summary)) {
            summary = core.convertStrFanJian(summary, 1);
        }

        // Both flags are captured before the dialog opens, so the submit callback compares the
        // state before and after editing; hadRemark is true when the remark was empty at that
        // point.
        final boolean origPublic = !note.isPrivate();
        final boolean hadRemark = TextUtils.isEmpty(note.getRemark());

        // The last argument is true only when the book has a book item with a book id above zero.
        Bundle args = IdeaDialog.createArguments(summary, note.getRemark(), !origPublic, book != null && book.getBookItem() != null && book.getBookItem().mBookID > 0);
        if (book != null && book.getBookItem() != null) {
            IdeaDialog.putBookInfo(args, String.valueOf(book.getBookItem().mBookID), book.getBookItem().mName);
        }
        new IdeaDialog(activity, new IdeaDialog.IdeaSubmitListener() {
            @Override
            public void onSubmit(String text, String cite, boolean isPrivate) {
                // The privacy style is written only for notes tied to a chapter id above zero: 1
                // when the user marked the note private, 2 otherwise.
                if (note.getChapterId() > 0) {
                    int style = isPrivate ? 1 : 2;
                    if (note instanceof HighlightNote) {
                        ((HighlightNote) note).noteType = style;
                    } else if (note instanceof BookHighLight) {
                        BookHighLight bh = (BookHighLight) note;
                        if (bh.mIdea != null) bh.mIdea.privacyFlag = style;
                    }
                }
                // The local save and the list reload happen before the ideaManager check, so the
                // edit is kept locally even when no manager is set.
                book.updateRemark(note, text);
                noteManager.reload();

                boolean hasRemark = !TextUtils.isEmpty(text);
                if (ideaManager == null) return;

                if ((note instanceof BookHighLight)) {
                    BookHighLight bh = (BookHighLight) note;
                    ideaManager.saveHighlight(bh);
                }

                // A note that was private and stays private skips every cloud save here.
                if (origPublic || !isPrivate) {
                    if (!isPrivate) {
                        // Example: a public note with an empty remark gets text and stays public,
                        // so hadRemark and hasRemark are both true, sendUpdate is true and
                        // saveIdea receives false. A private note made public also gives
                        // sendUpdate true, and a HighlightNote in that case also gets
                        // savePercentIdeaAt with 1.
                        boolean sendUpdate = (hadRemark && hasRemark) || !origPublic;
                        ideaManager.saveIdea(note, !sendUpdate, null);
                        if (note instanceof HighlightNote && !origPublic) {
                            ideaManager.savePercentIdeaAt((HighlightNote) note, 1);
                        }
                    } else {
                        // Public turned private: the idea is saved with true and uploaded again
                        // only when both the old and the new remark are non-empty; a HighlightNote
                        // also gets savePercentIdeaAt with 2.
                        ideaManager.saveIdea(note, true, null);
                        if (!hadRemark && hasRemark) {
                            ideaManager.uploadIdea(note, false);
                        }
                        if (note instanceof HighlightNote) {
                            ideaManager.savePercentIdeaAt((HighlightNote) note, 2);
                        }
                    }
                }

                // Posted after any cloud saves; the early return above skips it when ideaManager
                // is null.
                APP.sendEmptyMessage(300);
            }
        }, args).show();
    }

    /**
     * Records an analytics event, then shows a two-item menu to save the notes to a local file or
     * share them as text.
     */
    private void exportNotes() {
        if (activity == null || activity.isFinishing()) return;

        HashMap<String, String> stats = new HashMap<String, String>();
        stats.put("", String.valueOf(book.getBookItem().mBookID));
        stats.put("name", book.getBookItem().mName);
        BEvent.event("", stats);

        // An empty note list stops here with a toast. A null manager or list does not stop here;
        // buildNotesText then returns an empty string, which neither export path writes or shares.
        if (noteManager != null && noteManager.getNotes() != null) {
            if (noteManager.getNotes().size() <= 0) {
                APP.showToast(R.string.export_note_null);
                return;
            }
        }

        Map<Integer, String> options = new ArrayMap<Integer, String>();
        options.put(5, APP.getString(R.string.cloud_my_notebook_daochu_local));
        options.put(6, APP.getString(R.string.cloud_my_notebook_daochu_other));
        dialogHelper = new ListDialogHelper(activity, options);

        OnZYItemClickListener listener = new OnZYItemClickListener() {
            @Override
            public void onItemClick(ZYDialog d, AdapterView<?> parent, View view, int position, long id) {
                dialogHelper.updateView(position);
                // The cases 5 and 6 mirror the keys put into the options map, and the dialog is
                // dismissed after either choice.
                switch ((int) id) {
                    case 5:
                        saveNotesFile(buildNotesText());
                        break;
                    case 6:
                        shareText(book.getBookItem().mName + APP.getString(R.string.read_bz), buildNotesText());
                        break;
                }
                if (d != null && d.isShowing()) d.dismiss();
            }
        };
        dialogHelper.buildDialog(APP.getCurrActivity(), listener).show();
    }

    /**
     * Builds the plain-text export by walking the notes from last to first, so the output order is
     * the reverse of the list order.
     */
    private String buildNotesText() {
        String title = "";
        String lineBreak = "\r\n";

        StringBuilder sb = new StringBuilder();
        try {
            List<NoteEntry> notes = noteManager.getNotes();
            int count = noteManager.getNotes().size();
            for (int i = count - 1; i >= 0; i--) {
                // Only notes with a start position, or percent notes, are written. Each gives a
                // date line from the style field, the summary, and the remark with its emoticon
                // HTML converted, then a blank line; title is empty, so appending it adds nothing.
                if (!StringUtil.isEmpty(((NoteIdea) notes.get(i)).positionS) || ((NoteIdea) notes.get(i)).isPercent()) {
                    sb.append(DateFormat.format("yyyy-MM-dd", ((NoteIdea) notes.get(i)).style));
                    sb.append(lineBreak);
                    sb.append(title);
                    sb.append(((NoteIdea) notes.get(i)).summary);//text
                    sb.append(lineBreak);
                    sb.append(title);
                    sb.append(StringUtil.isEmpty(((NoteIdea) notes.get(i)).remark) ? "" : ZyEditorHelper.fromHtmlOnlyHandleEmot(((NoteIdea) notes.get(i)).remark));//note
                    sb.append(lineBreak).append(lineBreak);
                }
            }
        } catch (Exception ignored) {
        }
        // Any exception, including a failed NoteIdea cast, ends the loop early, and the text built
        // so far is returned.
        return sb.toString();
    }

    private String buildYoudaoNoteText() {
        if (activity == null || activity.isFinishing()) return null;

        Set<String> keys = TemplateHelper.findKeys(noteTemplate, "$$");
        HashMap<String, String> replaceMap = null;
        int count = 0;

        List<NoteEntry> notes = noteManager.getNotes();

        count = noteManager.getNotes().size();
        replaceMap = new HashMap<String, String>();

        StringBuilder sb = new StringBuilder();
        for (int i = count - 1; i >= 0; i--) {
            replaceMap.clear();
            BookHighLight note = (BookHighLight) notes.get(i);
            if (!StringUtil.isEmpty(note.positionS)) {
                replaceMap.put("chaptername", book.getChapterName(note.positionS));
                replaceMap.put("time", (String) DateFormat.format("yyyy-MM-dd", note.style));
                replaceMap.put("source", note.summary);//text
                replaceMap.put("note", note.remark);//note
                sb.append(TemplateHelper.fillTemplateWithKeys(noteTemplate, replaceMap, keys));
            }
        }
        String noteText = sb.toString();

        InputStream inputStream = activity.getResources().openRawResource(R.raw.youdaonote_templete);
        if (inputStream != null) {
            try {
                String templete = Util.readString(inputStream);
                if (!TextUtils.isEmpty(templete)) {

                    replaceMap.clear();
                    replaceMap.put("bookname", Util.getClearBookName(book.getBookItem().mName));
                    replaceMap.put("author", book.getBookItem().mAuthor);
                    replaceMap.put("content", noteText);
                }
                return TemplateHelper.fillTemplate(templete, replaceMap);
            } catch (Exception e) {
                return null;
            }
        }

        return null;
    }

    // 从当前章节起找到第一个需要下载的章节，开始下载章节包
    private void downloadChapters() {

        // The book type decides the path below: type 24 books use ReadOrderManager and
        // ChapterDownloadManager, and other types use PackDownloader.
        int bookId = 0;
        String bookName = null;
        String bookPath = null;
        int startIndex = 0;
        boolean processing = false;

        BookItem item = book.getBookItem();
        bookId = item.mBookID;
        // The cached chapter list for this book id is cleared before the in-progress check, so it
        // is cleared even when the method returns early.
        ChapListPrefs.clearChapList(String.valueOf(bookId));
        if (item.mType == 24) {
            // For type 24, a download counts as running when either of the two pack task tags has
            // a queued task.
            processing = ReadOrderManager.getInstance().hasTask(SerializedEpubUtil.chapPackTaskTag1((bookId + "")));
            if (!processing) {
                processing = ReadOrderManager.getInstance().hasTask(SerializedEpubUtil.chapPackTaskTag2(bookId + ""));
            }
        } else {
            processing = PackDownloader.getInstance().isPackPending(item.mFile);
        }
        if (processing) {//章节包正在下载中
            APP.showToast(R.string.chap_download_ing);
            return;
        }
        // Only these two patch book types can report missing chapters; the casts inside the loop
        // rely on this check.
        if (!(book instanceof Ebk3ChapterPatch || book instanceof SerializedEpubChapterPatch)) {
            return;
        }

        // Scans from the current chapter up to, but not including, getPageIndex, and stops at the
        // first chapter that is missing or needs caching.
        for (startIndex = book.getCurChapIndex(); startIndex < book.getPageIndex(); startIndex++) {
            if (item.mType == 24) {
                if (((SerializedEpubChapterPatch) book).isCatalogMissing(startIndex)) {
                    break;
                }
            } else {
                if (((Ebk3ChapterPatch) book).needsCache(startIndex)) {
                    break;
                }
            }
        }

        // The found index is shifted up by one before it is passed on. Example: current chapter 3
        // with chapter 5 the first missing gives 6; if nothing is missing, the loop ends at
        // getPageIndex and 1 is added to that.
        startIndex++;

        if (item.mType == 24) {
            catalogAdapter.notifyDataSetChanged();

            bookId = item.mBookID;
            bookName = item.mName;

            ChapPackFeeInfo feeInfo = new ChapPackFeeInfo();
            feeInfo.bookId = item.mBookID;
            feeInfo.bookName = bookName;
            feeInfo.startIndex = startIndex;

            // The pack URL is built from the book id, and both listeners are the cached instances
            // returned by the getters.
            String url = URL.appendURLParam(URL.URL_EBK3_KEY_DOWNLOAD + bookId);
            ChapterDownloadManager.getInstance().startDownload(1, url, feeInfo, getPackListener(), getDownloadListener());
        } else {
            bookPath = item.mFile;
            // Other book types pass the file path, with getPageIndex as the last argument after
            // the start index.
            PackDownloader.getInstance().requestPackDownload(bookId, startIndex, bookPath, book.getPageIndex());
        }
    }

    private static final int SCROLL_STATE_IDLE = 0;

    /**
     * Queues cloud removal keys for every bookmark of the book, as stored in the database; a
     * missing book key queues nothing.
     */
    private void syncBookmarks() {
        String bookKey = BookKeyHelper.getBookKey(book.getBookItem());
        if (StringUtil.isEmpty(bookKey)) {
            return;
        }
        ArrayList<String> keys = new ArrayList<String>();
        // A null query result counts as zero bookmarks, so only an empty key list is queued.
        ArrayList<BookMark> marks = DBAdapter.getInstance().queryBookMarksA(book.getBookItem().mID);
        int count = marks == null ? 0 : marks.size();
        for (int i = 0; i < count; i++) {
            BookMark m = marks.get(i);
            keys.add(BookKeyHelper.buildBookmarkKey(bookKey, m.mPositon));
        }
        CloudSyncManager.getInstance().queueIdListTyped(bookKey, 1, keys);
    }

    /**
     * Works like syncBookmarks for highlights, under type 2: stored highlights get keys built from
     * their start and end positions, and percent notes add their own unique value as the key.
     */
    private void syncHighlights() {
        String bookKey = BookKeyHelper.getBookKey(book.getBookItem());
        if (StringUtil.isEmpty(bookKey)) {
            return;
        }
        ArrayList<String> keys = new ArrayList<String>();
        ArrayList<BookHighLight> highlights = DBAdapter.getInstance().queryHighLightsList(book.getBookItem().mID);
        int count = highlights == null ? 0 : highlights.size();
        for (int i = 0; i < count; i++) {
            BookHighLight h = highlights.get(i);
            keys.add(BookKeyHelper.buildHighlightKey(bookKey, h.positionS, h.positionE));
        }
        ArrayList<HighlightNote> percentNotes = PercentIdeaDao.getInstance().findByBookId(book.getBookItem().mID);
        count = percentNotes == null ? 0 : percentNotes.size();
        for (int i = 0; i < count; i++) {
            HighlightNote n = percentNotes.get(i);
            keys.add(n.unique);
        }
        CloudSyncManager.getInstance().queueIdListTyped(bookKey, 2, keys);
    }

    /**
     * Created once and reused, so every download started from this panel reports to the same
     * listener; progress goes to the chapter window with the chapter id reduced by one.
     */
    public ChapterDownloadEvent.DownloadProgressListener getDownloadListener() {
        if (downloadListener == null) {
            downloadListener = new ChapterDownloadEvent.DownloadProgressListener() {
                @Override
                public void onEventProgress(ChapterDownloadEvent.DownloadProgressInfo info, boolean successOrFail) {
                    if (chapList != null) {
                        chapList.updateChapDownloadProgress(successOrFail, info.progress, info.total, info.chapterId - 1);
                    }
                }
            };
        }
        return downloadListener;
    }

    /**
     * Created once and reused. Only a failure acts, by hiding the progress dialog and showing a
     * toast; a success does nothing here.
     */
    public Observer getPackListener() {

        if (packListener == null) {
            packListener = new Observer() {

                @Override
                public void onEvent(Observable2 observable, boolean success, Object message) {
                    if (!success) {
                        APP.hideProgressDialog();
                        APP.showToast(APP.getString(R.string.pack_accept_fail));
                    }
                }
            };
        }

        return packListener;
    }

    public ItemActionListener getChapterListener() {
        return chapterListener;
    }

    public RenderConfig getRenderConfig() {
        return renderConfig;
    }

    public WindowUIChapList getChapterWindow() {
        return chapList;
    }

    /**
     * Reloads the notes only when at least one note exists and no list is scrolling; a null or
     * empty list, or a moving list, skips the reload.
     */
    public void reloadNotes() {
        boolean refresh = true;
        if (noteManager.getNotes() == null || noteManager.getNotes().size() <= 0) {
            refresh = false;
        }

        if (refresh) {
            if (scrollState == SCROLL_STATE_IDLE) noteManager.reload();
        }
    }

    /**
     * Offers delete-one (1) or clear-all (2) for a bookmark; clear-all asks for confirmation
     * before deleting.
     */
    public void showMarkOptions(Activity activity, Object target) {
        Map<Integer, String> options = new ArrayMap<Integer, String>();
        options.put(1, APP.getString(R.string.mark_delete));
        options.put(2, APP.getString(R.string.mark_clear));
        dialogHelper = new ListDialogHelper(activity, options);

        OnZYItemClickListener listener = new OnZYItemClickListener() {
            @Override
            public void onItemClick(ZYDialog d, AdapterView<?> parent, View view, int position, long id) {
                dialogHelper.updateView(position);
                switch ((int) id) {
                    case 1:
                        deleteItem(target, 0);
                        break;
                    case 2:
                        showConfirmDialog(APP.getString(R.string.mark_clear), target, APP.getString(R.string.tanks_tip_all_delete_mark));
                        break;
                }
                if (d != null && d.isShowing()) d.dismiss();
            }
        };
        dialog = dialogHelper.buildDialog(activity, listener);
        dialog.show();
    }

    /**
     * Offers rename, delete and clear-all for a note, listed in that order because LinkedHashMap
     * keeps insertion order.
     */
    public void showNoteOptions(Activity activity, Object target, int pos) {
        final NoteIdea note = (NoteIdea) target;
        if (note == null) return;

        // Renaming is allowed only for private notes or notes whose remark is empty.
        final boolean renable = note.isPrivate() || TextUtils.isEmpty(note.remark);

        Map<Integer, String> options = new LinkedHashMap<Integer, String>();
        options.put(3, APP.getString(R.string.notes_rename));
        options.put(1, APP.getString(R.string.notes_delete));
        options.put(2, APP.getString(R.string.notes_clear));
        dialogHelper = new ListDialogHelper(activity, options);

        OnZYItemClickListener listener = new OnZYItemClickListener() {
            @Override
            public void onItemClick(ZYDialog d, AdapterView<?> parent, View view, int position, long id) {
                dialogHelper.updateView(position);
                switch ((int) id) {
                    // Delete and rename each record an analytics event with a set value: 2 for
                    // delete, 1 for rename.
                    case 1:
                        deleteItem(target, position);
                        HashMap<String, String> stats = new HashMap<String, String>();
                        stats.put("set", "2");
                        BEvent.event("", stats);
                        break;
                    case 2:
                        showConfirmDialog(APP.getString(R.string.notes_clear), target, APP.getString(R.string.tanks_tip_all_delete_note));
                        break;
                    case 3:
                        // The case is guarded as well as disabled, so a click on the disabled row
                        // does nothing.
                        if (renable) {
                            showNoteEditor(activity, target);
                            HashMap<String, String> stats2 = new HashMap<String, String>();
                            stats2.put("set", "1");
                            BEvent.event("", stats2);
                        }
                        break;
                    default:
                        break;
                }
                if (d != null && d.isShowing()) d.dismiss();
            }
        };

        // Row 0 is the rename entry because of the insertion order above, so this disables exactly
        // that row.
        if (!renable) {
            dialogHelper.setUnEnbalePosition(0);
        }

        dialog = dialogHelper.buildDialog(activity, listener);
        dialog.show();
    }

    /**
     * Deletes one bookmark or note in this order: the cloud removal key is queued, then the stored
     * record is deleted, then the in-memory list entry is removed.
     */
    private void deleteItem(Object target, int pos) {
        if (dialog != null) dialog.dismiss();

        if (target instanceof BookMark) {
            BookMark mark = (BookMark) target;
            removeBookmarkRecord(mark);
            DBAdapter.getInstance().deleteBookMark(mark.mID);
            markAdapter.removeItem(target);
            markAdapter.notifyDataSetChanged();
            // Refreshing the empty state means that removing the last bookmark swaps the list for
            // the empty placeholder.
            updateEmptyState(markAdapter, pager);
            APP.sendEmptyMessage(309);
        } else if (target instanceof NoteIdea) {
            NoteIdea note = (NoteIdea) target;
            removeHighlightRecord(note);
            book.deleteHighlight(note);
            if (noteManager != null) {
                noteManager.removeNote(target, pos);
            }
        }

        // Posted for both kinds of target, and also when the target is neither.
        APP.sendEmptyMessage(300);
    }

    /**
     * Confirms clearing all bookmarks or all notes of the book; nothing happens unless the OK
     * button is pressed.
     */
    private void showConfirmDialog(String title, final Object target, String message) {
        if (dialog != null) dialog.dismiss();

        APP.showDialog_custom(title, message, R.array.alert_btn_d,
                new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int index, Object data) {
                        if (index == IDefaultFooterListener.EVENT_OK) {
                            if (target instanceof BookMark) {
                                BookMark mark = (BookMark) target;
                                // syncBookmarks reads the stored bookmarks, so it must run before
                                // deleteBookMarkByBookId removes them.
                                syncBookmarks();
                                DBAdapter.getInstance().deleteBookMarkByBookId(mark.mBookID);
                                markAdapter.clearItems();
                                markAdapter.notifyDataSetChanged();
                                updateEmptyState(markAdapter, pager);
                                HashMap<String, String> stats = new HashMap<String, String>();
                                stats.put("set", "3");
                                BEvent.event("", stats);
                                APP.sendEmptyMessage(309);
                            } else if (target instanceof NoteIdea) {
                                // Clearing notes goes in this order: the idea manager releases its
                                // page data, removal keys are queued while the records still
                                // exist, percent notes and highlights are deleted by book id, the
                                // book releases its data, and the note list is refreshed.
                                long bookId = ((NoteIdea) target).bookId;
                                if (ideaManager != null) {
                                    ideaManager.release(book.getPages());
                                }
                                syncHighlights();
                                PercentIdeaDao.getInstance().deleteByBookId(bookId);
                                DBAdapter.getInstance().deleteHighLightByBookId(bookId);
                                book.release();
                                if (noteManager != null) {
                                    noteManager.refresh();
                                }
                            }

                            APP.sendEmptyMessage(300);
                        }
                    }
                }, false, null);
    }

    private ArrayList<ChapterItem> filterTopLevel(ArrayList<ChapterItem> source) {
        ArrayList<ChapterItem> result = new ArrayList<ChapterItem>();
        for (ChapterItem ci : source) {
            if (ci != null && ci.mLevel == 0) {
                result.add(ci);
            }
        }
        return result;
    }

    public void setListener(IdeaManager listener) {
        this.ideaManager = listener;
    }

    /**
     * Queues the cloud removal key of one bookmark, and does nothing when the book has no book
     * key. queueIdList takes the type before the book key, unlike queueIdListTyped.
     */
    private void removeBookmarkRecord(BookMark mark) {
        String bookKey = BookKeyHelper.getBookKey(book.getBookItem());
        if (StringUtil.isEmpty(bookKey)) {
            return;
        }
        String key = BookKeyHelper.buildBookmarkKey(bookKey, mark.mPositon);
        ArrayList<String> list = new ArrayList<String>();
        list.add(key);
        CloudSyncManager.getInstance().queueIdList(1, bookKey, list);
    }

    private void removeHighlightRecord(NoteIdea note) {
        String bookKey = BookKeyHelper.getBookKey(book.getBookItem());
        if (StringUtil.isEmpty(bookKey)) {
            return;
        }
        // Percent notes are identified by their unique value; other notes by a key built from
        // their start and end positions.
        String key = note.isPercent() ? note.unique : BookKeyHelper.buildHighlightKey(bookKey, note.positionS, note.positionE);
        ArrayList<String> list = new ArrayList<String>();
        list.add(key);
        CloudSyncManager.getInstance().queueIdList(2, bookKey, list);
    }

    /**
     * Writes the export text as UTF-8 to a .txt file in the notebook directory, named from the
     * book file name without its extension; an existing file of that name is overwritten, because
     * FileOutputStream truncates it.
     */
    private void saveNotesFile(String text) {
        FileOutputStream outputStream = null;
        try {
            // No file is written when there are no notes or the text is empty; a null note list
            // throws and ends in the logged catch.
            if (noteManager.getNotes().size() == 0 || StringUtil.isEmpty(text)) return;

            String path = PATH.getNoteBook();
            if (!FILE.isDirExist(path)) {
                FILE.createDir(path);
            }
            String fileName = FILE.getNameNoPostfix(book.getBookItem().mFile) + "-" + APP.getString(R.string.read_bz);
            path = path + fileName + ".txt";
            File file = new File(path);
            file.createNewFile();
            outputStream = new FileOutputStream(file);
            outputStream.write(text.getBytes("utf-8"));

            // The success dialog shows a shorter relative path without the .txt extension.
            path = "iReader/NoteBook/" + fileName;

            text = String.format(APP.getString(R.string.cloud_my_notebook_Export_SUC), path);
            APP.showDialog_OK(APP.getString(R.string.cloud_my_notebook_edit_daochu), text, null, null);
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            FILE.close(outputStream);
        }
    }

    /**
     * Opens the system share chooser with plain text. An empty text does nothing, and a failure to
     * start the chooser is only logged.
     */
    private void shareText(String subject, String text) {
        if (StringUtil.isEmpty(text)) return;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (subject != null) intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        try {
            APP.getCurrActivity().startActivity(Intent.createChooser(intent, APP.getString(R.string.choose_title)));
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // An open options dialog is dismissed on a configuration change.
        if (dialogHelper != null) dialogHelper.tryDimissAlertDialog();
    }

    public void release() {
        if (noteManager != null) noteManager.release();
    }

    public void setChapterListener(ItemActionListener listener) {
        this.chapterListener = listener;
    }

    public void setWindowStatusListener(ListenerWindowStatus listener) {
        this.windowStatusListener = listener;
    }

    /**
     * The first call builds the whole panel; later calls reuse it and only refresh the catalog
     * items and selection. Returns early while the activity is finishing.
     */
    public void showChapterWindow(IWindowControl control, BaseBook book, core coreInstance, RenderConfig config, int width, int height, int bottomPadding) {
        if (activity == null || activity.isFinishing()) return;

        this.book = book;
        renderConfig = config;

        LayoutInflater inflator = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ArrayList<ChapterItem> list = book.getChapterItems(true);
        // The current catalog item from the core marks the current chapter; without one, the first
        // chapter is used. With an empty list, select stays null and findChapterIndex gives 0.
        ChapterItem select = (ChapterItem) coreInstance.getCatalogItemCur();
        if (select == null && list != null && list.size() > 0)
            select = list.get(0);
        // A null chapList marks first-time setup: chapList, the NoteManager and all three pages
        // are created only in this branch.
        if (chapList == null) {
            int bookType = book.getBookItem().mType;
            chapList = new WindowUIChapList(activity, book, width, height);
            noteManager = new NoteManager(activity, book, this);
            List<View> viewList = new ArrayList<View>();
            extraPager = (ViewGroup) inflator.inflate(
                    R.layout.pop_read_chap_list_pager_ext, null);
            pager = (ViewGroup) inflator.inflate(
                    R.layout.pop_read_chap_list_pager, null);
            tabPager = noteManager.createTabPager();
            // The page order (bookmarks, notes, catalog) must match the tab labels passed to
            // intTab below.
            viewList.add(pager);
            viewList.add(tabPager);
            viewList.add(extraPager);
            // chapList is assigned above, so updateEmptyState, called inside these setup methods,
            // can notify it.
            setupMarkList(book, book.getBookMarks(), pager);
            setupCatalogList(book, select, list, extraPager);
            chapList.setPagers(viewList);
            chapList.initShowInfor(config.getBgColor(), config.getFontColor(),
                    config.isUseBgImgPath() ? config.getBgImgPath() : "");
            chapList.intTab(new int[]{R.string.read_mark, R.string.read_idea, R.string.read_chap});
            chapList.setBookName(book.getBookItem().mName);

            chapList.noPaddingTop = true;
            chapList.noPaddingBottom = true;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            params.bottomMargin = bottomPadding;
            // Shown here with full-size layout params and a bottom margin for the bottom padding.
            control.show(900000008, chapList, params);
            chapList.setOnBottomClickListener(bottomListener, progressListener);
        } else { // 更新状态
            // Update path: the catalog gets the new chapter items and current chapter and scrolls
            // to it, but only when its adapter is a ChapterListAdapter.
            ListView lv = extraPager.findViewById(R.id.list_id);
            BaseListAdapter adapter = (BaseListAdapter) lv.getAdapter();
            if (adapter instanceof ChapterListAdapter) {
                catalogAdapter.setItems(list);
                ((ChapterListAdapter) adapter).setCurrentChapter(select);
                int index = findChapterIndex(select, list);
                lv.setSelection(index);
                catalogAdapter.notifyDataSetChanged();
            }
            updateEmptyState(catalogAdapter, extraPager);
        }
        chapList.setListenerWindowStatus(windowStatusListener);
        // Showing is skipped when the window is already visible, so repeated calls do not show it
        // again.
        if (control.isShowing(900000008)) return;
        control.show(900000008, chapList);
    }

    /**
     * Builds the catalog page adapter together with its click, long-click and scroll handlers.
     */
    private void setupCatalogList(final BaseBook book, final ChapterItem select, final ArrayList<ChapterItem> list, ViewGroup pager) {
        ArrayList<ChapterItem> filtered = list;
        int bookType = book.getBookItem().mType;
        // For type 10 the adapter gets its own ArrayList holding the same items, so later
        // structural changes to the caller's list do not reach the adapter.
        if (bookType == 10) {
            filtered = new ArrayList<ChapterItem>();
            if (list != null) filtered.addAll(list);
        }

        int fontColor = renderConfig.getFontColor();
        catalogAdapter = new ChapterListAdapter(filtered, select, fontColor, this.book);
        final ListView listView = pager.findViewById(R.id.list_id);
        listView.setAdapter(catalogAdapter);
        catalogAdapter.notifyDataSetChanged();
        pager.setTag(catalogAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The panel closes only when the chapter's id is within the unlocked range, or
                // when no unlock limit is set (zero or less); the chapter listener is called
                // either way.
                if (((ChapterItem) catalogAdapter.getItem(position)).getId() <= ChapterNotePanel.this.book.getUnlockChap()
                        || ChapterNotePanel.this.book.getUnlockChap() <= 0) {
                    chapList.close();
                }
                if (chapterListener != null)
                    chapterListener.onItemDragged(catalogAdapter.getItem(position), catalogAdapter, position);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (chapterListener != null)
                    chapterListener.onItemMoved(catalogAdapter.getItem(position), catalogAdapter, position);
                return true;
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                setScrollState(scrollState);
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // Posted so the selection is applied after layout; the index comes from the unfiltered
        // list, which has the same order as the adapter's list.
        listView.post(new Runnable() {
            public void run() {
                int index = findChapterIndex(select, list);
                listView.setSelection(index);
            }
        });

        updateEmptyState(catalogAdapter, pager);
    }

    /**
     * Finds a chapter by id and returns 0 when the chapter, the list or a match is missing; with
     * duplicate ids, the first match wins.
     */
    private int findChapterIndex(ChapterItem ci, ArrayList<ChapterItem> list) {
        if (ci == null || list == null) return 0;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            ChapterItem item = list.get(i);
            if (item.getId() == ci.getId()) {
                return i;
            }
        }
        return 0;
    }

    private int setScrollState(int state) {
        this.scrollState = state;
        return state;
    }

    /**
     * Builds the bookmark page and restores its last scroll position from static fields on
     * WindowUIChapList, which outlive this panel.
     */
    private void setupMarkList(final BaseBook book, ArrayList<BookMark> list, ViewGroup group) {
        int fontColor = renderConfig.getFontColor();
        markAdapter = new BookMarkListAdapter(list, fontColor);
        final ListView listView = group.findViewById(R.id.list_id);
        listView.setAdapter(markAdapter);
        markAdapter.notifyDataSetChanged();
        group.setTag(markAdapter);
        syncPending = false;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                chapList.close();
                if (chapterListener != null)
                    chapterListener.onItemDragged(markAdapter.getItem(position), markAdapter, position);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (chapterListener != null)
                    chapterListener.onItemMoved(markAdapter.getItem(position), markAdapter, position);
                return true;
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                setScrollState(scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // The position is saved as the first visible item plus the top offset of the first
                // child, but only after the restore has run.
                if (view != null && view.getChildCount() != 0 && syncPending) {
                    WindowUIChapList.gMarkLastIndex = firstVisibleItem;
                    WindowUIChapList.gMarkLastOffset = view.getChildAt(0).getTop();
                }
            }
        });

        // The restore is posted to the application handler so it runs after the adapter is set; it
        // then turns on position saving.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {

            @Override
            public void run() {
                listView.setSelectionFromTop(WindowUIChapList.gMarkLastIndex,
                        WindowUIChapList.gMarkLastOffset);
                syncPending = true;
            }
        });
        updateEmptyState(markAdapter, group);
    }

    /**
     * Swaps between the list and the empty placeholder. Bookmark and catalog adapters get their
     * own icon and text, tinted in night mode; other adapters only switch visibility.
     */
    private void updateEmptyState(BaseListAdapter adapter, ViewGroup group) {
        TextView textView = group.findViewById(R.id.list_null_show_content_id);
        ImageView imageView = group.findViewById(R.id.list_null_show_img_id);

        if (adapter.getCount() == 0) {
            group.findViewById(R.id.list_id).setVisibility(View.GONE);
            group.findViewById(R.id.list_scrooll).setVisibility(View.VISIBLE);
            if (adapter instanceof BookMarkListAdapter) {
                imageView.setImageResource(R.drawable.bookmarks_empty_icon);
                if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
                    imageView.setColorFilter(Util.getNightShadowColor());
                }
                textView.setText(R.string.tip_book_no_mark);
            } else if (adapter instanceof ChapterListAdapter) {
                imageView.setImageResource(R.drawable.book_directory_empty_icon);
                if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
                    imageView.setColorFilter(Util.getNightShadowColor());
                }
                textView.setText(R.string.tip_book_no_chap);
            }
        } else {
            group.findViewById(R.id.list_id).setVisibility(View.VISIBLE);
            group.findViewById(R.id.list_scrooll).setVisibility(View.GONE);
        }
        // Needs chapList to be set; showChapterWindow creates it before building the pages.
        chapList.notifyDataSetChanged();
    }
}
