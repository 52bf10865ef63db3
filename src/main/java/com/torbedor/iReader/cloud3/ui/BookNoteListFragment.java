/*
 * Shows one book's highlights and notes in a list, with a NoteListPresenter holding the book data
 * and title and a NoteListAdapter holding the rows. Row actions arrive through mItemListener.
 * Delete hands the note to the presenter. Edit stores the row index in mEditPosition and opens a
 * comment editor plugin, whose answer returns through onActivityResult or onFragmentResult into
 * handleNoteEdited. animateNoteRemoval slides rows away, and when the animation ends it drops the
 * note from the adapter, lowers the book's counters and closes the fragment once nothing is left.
 * The export helpers turn a BookNotes into dated plain text, which is written to a local file or
 * handed to a share chooser.
 */
package com.torbedor.iReader.cloud3.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.collection.ArrayMap;

import cloud.rallazo.NoteListAdapter;
import cloud.rallazo.NoteListPresenter;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;

import sync.model.BookNotes;
import sync.model.SyncCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import app.plugin2.PluginLauncher;

import app.util2.StringUtil;

import reader.idea.NoteIdea;
import reader.idea.IdeaData;
import reader.idea.HighlightNote;

import app.idea2.PercentIdeaDao;

import app.cloud.sync.BookKeyHelper;
import app.cloud.sync.CloudSyncManager;

public class BookNoteListFragment extends BaseFragment<NoteListPresenter>
{
    /**
     * Length in milliseconds of every row slide animation, so the moving rows and the removed row
     * finish together.
     */
    public static final int ANIM_DURATION = 300;

    /**
     * Keys and values for click-event maps. reportClickEvent writes the same key strings as
     * literals, so renaming a constant here does not change the keys that are reported.
     */
    public static final String KEY_PAGE_TYPE = "page_type";
    public static final String KEY_PAGE_NAME = "page_name";
    public static final String KEY_PAGE_KEY = "page_key";
    public static final String PAGE_NOTE_LIST = "note_list";
    public static final String KEY_CLI_RES_TYPE = "cli_res_type";
    public static final String KEY_CLI_RES_ID = "cli_res_id";
    public static final String RES_TYPE_OPEN = "open";
    public static final String RES_TYPE_BK = "bk";
    public static final String RES_TYPE_DELETE = "delete";
    public static final String RES_TYPE_EDIT = "edit";
    public static final String RES_TYPE_SHARE = "share";

    public ListView mListView;
    public NoteListAdapter mAdapter;
    public View mRootView;
    public TitleBar mTitleBar;
    /**
     * Adapter index of the note being edited. It is set when the edit action starts and read back
     * by handleNoteEdited, so the editor's result is applied to whatever item sits at this index
     * when the result arrives.
     */
    public int mEditPosition;
    public ListDialogHelper mListDialogHelper;
    /**
     * Receives row actions from the adapter: actionId 1 deletes and 2 edits, and any other id does
     * nothing.
     */
    public SyncCallback mItemListener = new SyncCallback()
    {
        @Override
        public void onItemProcessed(NoteIdea note, int actionId)
        {
            ArrayMap<String, String> ev = new ArrayMap<>();
            ev.put("bid", mPresenter.bookData.getKey());
            ev.put("name", mPresenter.bookData.bookName);
            switch (actionId)
            {
                case 1:
                    String unique;
                    // For a BookHighLight the reported id is built from the book file path and the
                    // note's start and end positions. Other notes report their own unique string.
                    if (note instanceof BookHighLight)
                    {
                        unique = BookKeyHelper.buildUnique(mPresenter.bookFile.filePath, note.positionS, note.positionE);
                    } else
                    {
                        unique = note.getUnique();
                    }
                    // The presenter performs the delete before the click event is reported. The
                    // removal in this class's adapter happens only in the animation callbacks.
                    mPresenter.deleteNote(note);
                    reportClickEvent("note_list", mPresenter.bookData.bookName, mPresenter.bookData.getKey(), "delete", unique);
                    break;
                case 2:
                    String editUnique;
                    if (note instanceof BookHighLight)
                    {
                        editUnique = BookKeyHelper.buildUnique(mPresenter.bookFile.filePath, note.positionS, note.positionE);
                    } else
                    {
                        editUnique = note.getUnique();
                    }

                    mEditPosition = mAdapter.indexOf(note);

                    // Editor arguments: entrance 4, at most 500 characters, plus the current
                    // formatted remark and the note's unique id.
                    Bundle mBundle = new Bundle();
                    mBundle.putInt("supportEntrance", 4);
                    mBundle.putInt("maxCount", 500);
                    mBundle.putCharSequence("remark", note.remarkFormat);
                    mBundle.putString("unique", note.unique);
                    // handleNoteEdited accepts the editor's answer only when its result code
                    // equals this same 8455.
                    PluginLauncher.launch(getActivity(), PluginLauncher.getPluginPrefix("pluginwebdiff_bookdetail") + "/BookCommentFragmentNew", mBundle, 8455, false);
                    reportClickEvent("note_list", mPresenter.bookData.bookName, mPresenter.bookData.getKey(), RES_TYPE_EDIT, editUnique);
                    break;
            }
        }
    };

    public BookNoteListFragment()
    {
        // The presenter is created in the constructor so that mPresenter is already set when
        // onCreateView reads its title and the listeners read its book data.
        setPresenter(new NoteListPresenter(this));
    }

    @Override
    public void finish()
    {
        // release is called here and again in onDestroy, so both the back and close paths and
        // plain destruction reach it.
        mPresenter.release();
        super.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that come back through the activity route and the fragment route are handled the
        // same way.
        handleNoteEdited(resultCode, data);
    }

    @Override
    public boolean onBackPress()
    {
        // Closing the fragment comes before the base back handling decides the return value.
        finish();
        return super.onBackPress();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mRootView = inflater.inflate(R.layout.cloud_note_book_list, container, false);
        mListView = mRootView.findViewById(R.id.cloudNoteBookList);
        View top_shadow_view = mRootView.findViewById(R.id.top_shadow_view);
        top_shadow_view.setBackgroundDrawable(APP.getResources().getDrawable(R.drawable.cloud_slid_bar_layer));
        ViewGroup.LayoutParams p = top_shadow_view.getLayoutParams();
        // The params object is changed in place, so the new shadow height takes effect when the
        // view is next laid out.
        p.height = APP.getResources().getDimensionPixelSize(R.dimen.theme_shadow_up_height);
        // Must run after mListView is found, because the adapter is attached to it.
        initAdapter();

        mTitleBar = mRootView.findViewById(R.id.public_title);
        mTitleBar.setNavigationIconDefault();
        mTitleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mTitleBar.setImmersive(getIsImmersive());
        // Falls back to the default highlight-notes title when the presenter has no title.
        if(TextUtils.isEmpty(mPresenter.title)){
            mTitleBar.setTitle(R.string.high_line_note);
        }else {
            mTitleBar.setTitle(mPresenter.title);
        }
        return mRootView;
    }

    @Override
    public void onDestroy()
    {
        mPresenter.release();
        super.onDestroy();
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data)
    {
        super.onFragmentResult(requestCode, resultCode, data);
        handleNoteEdited(resultCode, data);
    }

    /**
     * page_type is always put, even when it is null. The other four entries are left out when
     * their value is null.
     */
    public static void reportClickEvent(String pageType, String pageName, String pageKey, String option, String unique)
    {
        ArrayMap<String, String> ev = new ArrayMap<>();
        ev.put("page_type", pageType);
        if (pageName != null)
            ev.put("page_name", pageName);
        if (pageKey != null)
            ev.put("page_key", pageKey);
        if (option != null)
            ev.put("cli_res_type", option);
        if (unique != null)
            ev.put("cli_res_id", unique);

        PluginRely.clickEvent(ev, true, null);
    }

    private void initAdapter()
    {
        // The adapter starts with no data. refreshNotes supplies the notes later.
        mAdapter = new NoteListAdapter(getContext(), null);
        mListView.setAdapter(mAdapter);
        mAdapter.setItemListener(mItemListener);
    }

    /**
     * 以动画移除列表中的笔记
     */
    public void animateNoteRemoval(final NoteIdea note)
    {
        // Posted so the row lookup runs later on the fragment's handler, against whichever
        // children the list is showing at that time.
        getHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                boolean lastRow = false;
                int pos = 0;
                int count = mListView.getChildCount();

                for (int i = 0; i < count; i++)
                {
                    Object object = mListView.getChildAt(i).getTag();
                    if (object instanceof NoteListAdapter.NoteViewHolder)
                    {
                        NoteListAdapter.NoteViewHolder viewHolder = (NoteListAdapter.NoteViewHolder) object;
                        // A row matches only if its note is equal to the given note and also has
                        // the same start and end positions.
                        if (viewHolder.note.equals(note) && TextUtils.equals(viewHolder.note.positionS, note.positionS) && TextUtils.equals(viewHolder.note.positionE, note.positionE))
                        {
                            pos = i;
                            break;
                        }
                    }
                }

                View mView = mListView.getChildAt(pos);
                // getChildAt only sees visible children and returns null past the last one. So a
                // missing next child means the removed row is the last visible row.
                View mViewNext = mListView.getChildAt(pos + 1);

                if (mViewNext == null)
                    lastRow = true;

                // The removed row always slides right. It carries the removal listener only when
                // it is the last row. Otherwise the listener in slideOutRowPair removes the note,
                // so the note is removed once per call.
                slideOutRow(mView, lastRow, note);
                if (!lastRow)
                {
                    // A divider below the removed row moves up together with the row after it. The
                    // removal listener then sits on that following row, or on the divider when it is
                    // the last visible row.
                    if (mViewNext.getTag() instanceof NoteListAdapter.NoteDividerHolder)
                    {
                        View mViewAfter = mListView.getChildAt(pos + 2);
                        slideOutRowPair(mViewAfter != null ? mViewAfter : mViewNext, mViewAfter != null ? mViewNext : null, mView.getMeasuredHeight(), note);
                    } else
                    {
                        // With no divider, only the following row moves up, by the removed row's
                        // measured height.
                        slideOutRowPair(mViewNext, null, mView.getMeasuredHeight(), note);
                    }
                }
            }
        });
    }

    private void slideOutRow(View v, boolean lastRow, final NoteIdea note)
    {
        if (v == null)
            return;
        // Moves the row from x 0 to its own width, which pushes it off the right edge.
        TranslateAnimation animation = new TranslateAnimation(0, v.getMeasuredWidth(), 0, 0);
        animation.setInterpolator(getContext(), R.anim.interpolator_decelerate);
        animation.setDuration(ANIM_DURATION);
        v.startAnimation(animation);
        // The listener is attached only for the last row, because the other case's removal is
        // owned by slideOutRowPair.
        if (lastRow)
        {
            animation.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {

                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // The order is: remove the note, adjust the book counters, refresh the list,
                    // then close the fragment if the list is empty.
                    mAdapter.removeItem(note);
                    decrementNoteCounts(note);
                    mAdapter.notifyDataSetChanged();
                    if (mAdapter.getCount() == 0)
                    {
                        finish();
                    }
                }
            });
        }
    }

    /**
     * Moves v up by mHeight and attaches the removal listener to it. mSlideIn, when given, moves
     * up by the same amount without a listener.
     */
    private void slideOutRowPair(View v, View mSlideIn, int mHeight, final NoteIdea note)
    {
        if (v == null)
            return;
        if (mSlideIn != null)
        {
            // Example: for a removed row 120 px tall, the divider moves from y 0 to -120 over 300
            // ms, in step with v.
            TranslateAnimation mSlideInAnimator = new TranslateAnimation(0, 0, 0, -mHeight);
            mSlideInAnimator.setInterpolator(getContext(), R.anim.interpolator_decelerate);
            mSlideInAnimator.setDuration(ANIM_DURATION);
            mSlideIn.startAnimation(mSlideInAnimator);
        }

        TranslateAnimation mSlideOutAnimation = new TranslateAnimation(0, 0, 0, -mHeight);
        mSlideOutAnimation.setInterpolator(getContext(), R.anim.interpolator_decelerate);
        mSlideOutAnimation.setDuration(ANIM_DURATION);
        v.startAnimation(mSlideOutAnimation);

        mSlideOutAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                mAdapter.removeItem(note);
                decrementNoteCounts(note);
                // Unlike slideOutRow, an empty list closes the fragment without refreshing the
                // list first.
                if (mAdapter.getCount() == 0)
                {
                    finish();
                } else
                {
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * A BookHighLight lowers noteNums and any other note lowers scaleNoteNums. Only the total is
     * held at zero or above. For example, a total of 0 becomes -1 and is then reset to 0, while
     * the per-type counts can go negative.
     */
    private void decrementNoteCounts(NoteIdea note)
    {
        if (note instanceof BookHighLight)
        {
            mPresenter.bookData.noteNums = mPresenter.bookData.noteNums - 1;
        } else
        {
            mPresenter.bookData.scaleNoteNums = mPresenter.bookData.scaleNoteNums - 1;
        }
        mPresenter.bookData.totalNoteNum = mPresenter.bookData.totalNoteNum - 1;
        if (mPresenter.bookData.totalNoteNum < 0)
        {
            mPresenter.bookData.totalNoteNum = 0;
        }
    }

    private void handleNoteEdited(int resultCode, Intent data)
    {
        // Only the result code is checked, not the request code, and the data must carry extras.
        if (resultCode == 8455 && data != null && data.getExtras() != null)
        {
            String remark = data.getExtras().getString("remark");
            boolean noteType = data.getExtras().getBoolean("noteType");
            // An empty remark leaves the note and the stored data unchanged.
            if (!TextUtils.isEmpty(remark))
            {
                NoteIdea note = (NoteIdea) mAdapter.getItem(mEditPosition);
                if (note instanceof BookHighLight)
                {
                    IdeaData idea = ((BookHighLight) note).mIdea;
                    if (idea != null)
                    {
                        // noteType true maps to 1 and false maps to 2. A missing noteType extra
                        // reads as false, so it maps to 2.
                        idea.notesType = noteType ? 1 : 2;
                    }
                } else if (note instanceof HighlightNote)
                {
                    ((HighlightNote) note).noteType = noteType ? 1 : 2;
                }
                // style holds the edit time. buildNotesText uses the same value as its sort key
                // and as the printed date.
                note.style = System.currentTimeMillis();
                note.remark = remark;
                mAdapter.replaceItem(mEditPosition, note);
                mAdapter.notifyDataSetChanged();
                // Scrolls the list back to the edited row after the refresh.
                mListView.setSelection(mEditPosition);
                if (note instanceof BookHighLight)
                {
                    BookHighLight bookHighLight = (BookHighLight) note;
                    IdeaData idea = bookHighLight.mIdea;
                    if (idea != null)
                    {
                        // Before the highlight is written, its note id is looked up again by its
                        // start and end positions.
                        idea.noteId = DBAdapter.getInstance().queryNoteIdByUnique(bookHighLight.positionS, bookHighLight.positionE);
                    }
                    DBAdapter.getInstance().updateHighLightByPostion((BookHighLight) note, false);
                } else
                {
                    // Notes that are not BookHighLight are stored through PercentIdeaDao as a
                    // HighlightNote.
                    PercentIdeaDao.getInstance().update((HighlightNote) note);
                }
                // The device tag sent with the upload is the brand and model number joined with no
                // separator.
                CloudSyncManager.getInstance().uploadItem(mPresenter.bookData, note, DeviceInfor.mBrand + DeviceInfor.mModelNumber);
            }
        }
    }

    private void showExportDialog(final BookNotes notes) {
        // The dialog opens only if at least one of the highlight and scale-note lists is
        // non-empty. Otherwise a no-notes toast is shown.
        if (notes != null && ((notes.highlights != null && notes.highlights.size() != 0) || (notes.scaleNotes != null && notes.scaleNotes.size() != 0))) {
            // A LinkedHashMap keeps the two options in insertion order: id 5 exports to a local
            // file and id 6 shares.
            Map<Integer, String> mapDatas = new LinkedHashMap<>();
            mapDatas.put(5, APP.getResources().getString(R.string.cloud_my_notebook_daochu_local));
            mapDatas.put(6, APP.getResources().getString(R.string.cloud_my_notebook_daochu_other));
            mListDialogHelper = new ListDialogHelper(getActivity(), mapDatas);
            OnZYItemClickListener mOnItemClickListener = new OnZYItemClickListener() {
                @Override
                public void onItemClick(ZYDialog zyDialog, AdapterView<?> adapterView, View view, int which, long id) {
                    // updateView receives the clicked position. The switch below uses the item id.
                    mListDialogHelper.updateView(which);
                    // Switches on the item id, not on the position in which.
                    switch ((int) id) {
                        case 5:
                            exportToFile(notes);
                            break;
                        case 6:
                            shareNotes(notes);
                            break;
                    }
                    // The dialog is dismissed after either action runs.
                    if (zyDialog != null && zyDialog.isShowing()) {
                        zyDialog.dismiss();
                    }
                }
            };
            mListDialogHelper.buildDialog(getActivity(), mOnItemClickListener).show();
        } else {
            APP.showToast(R.string.cloud_tip_note_none);
        }
    }

    private void exportToFile(final BookNotes notes) {
        if (notes == null) return;
        FileOutputStream fos = null;
        try {
            if ((notes.highlights == null || notes.highlights.size() == 0) && (notes.scaleNotes == null || notes.scaleNotes.size() == 0)) {
                return;
            }
            String basePath = PATH.getNoteBook();
            if (!FILE.isDirExist(basePath)) {
                FILE.createDir(basePath);
            }
            // The file name is the book name, a dash and the notes label, plus .txt, placed inside
            // the PATH.getNoteBook() folder.
            String fileName = notes.bookName + "-" + APP.getString(R.string.read_bz);
            String filePath = basePath + fileName + ".txt";
            File mFile = new File(filePath);
            // createNewFile does nothing when the file already exists, and the FileOutputStream
            // then truncates it, so exporting the same book again overwrites the earlier file.
            mFile.createNewFile();
            fos = new FileOutputStream(mFile);
            // The text is written as UTF-8 bytes in a single write.
            fos.write(buildNotesText(notes).getBytes("UTF-8"));
            String tip = String.format(APP.getString(R.string.cloud_my_notebook_Export_SUC), filePath);
            APP.showDialog_OK(APP.getString(R.string.cloud_my_notebook_edit_daochu), tip, null, null);
        } catch (Exception e) {

        } finally {
            // The stream is closed whether or not the write succeeded. A failure while closing is
            // only logged.
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                LOG.E("log", e.getMessage());
            }
        }

    }

    private void shareNotes(final BookNotes notes) {
        // The title and body match the file export: book name plus the notes label, and the text
        // from buildNotesText.
        String title = notes.bookName + "-" + APP.getString(R.string.read_bz);
        String content = buildNotesText(notes);
        shareText(title, content);
    }

    private void shareText(String title, String content) {
        // When no note has a start position, buildNotesText returns an empty string and no chooser
        // opens.
        if (StringUtil.isEmpty(content)) return;

        //设置分享文字类型
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, content);
        if (title != null) {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);//设置分享主题
        }
        //设置分享列表的标题
        try {
            // The chooser is started from the current activity. Any failure, including a missing
            // activity, is caught and logged.
            APP.getCurrActivity().startActivity(Intent.createChooser(shareIntent, APP.getString(R.string.choose_title)));
        } catch (Throwable t) {
            LOG.E("log", t.getMessage());
        }
    }

    /**
     * Merges highlights and scale notes, sorts them by style in descending order, then walks the
     * list backwards, so the output runs from oldest to newest. For example, styles 300, 100, 200
     * sort to 300, 200, 100 and are printed as 100, 200, 300.
     */
    private String buildNotesText(BookNotes notes) {
        StringBuilder buidler = new StringBuilder();

        try {
            // Because && binds tighter than ||, this returns early when notes is null or when both
            // lists are null or empty.
            if ((notes == null) || (notes.highlights == null || notes.highlights.size() == 0) && (notes.scaleNotes == null || notes.scaleNotes.size() == 0))
            {
                return buidler.toString();
            }
            ArrayList<NoteIdea> noteIdeas = new ArrayList<>();
            if (notes.highlights != null) {
                noteIdeas.addAll(notes.highlights);
            }
            if (notes.scaleNotes != null) {
                noteIdeas.addAll(notes.scaleNotes);
            }

            Collections.sort(noteIdeas, new Comparator<NoteIdea>() {
                @Override
                public int compare(NoteIdea lhs, NoteIdea rhs) {
                    // Compares the longs directly instead of subtracting them, so large time gaps
                    // cannot overflow the int result.
                    return lhs.style > rhs.style ? -1 : (lhs.style < rhs.style ? 1 : 0);
                }
            });
            String content;
            for (int i = noteIdeas.size() - 1; i >= 0; i--) {//倒序
                NoteIdea mIdeaNode = noteIdeas.get(i);
                content = ZyEditorHelper.fromHtmlOnlyHandleEmot(mIdeaNode.remark);
                // Notes with an empty start position are skipped. Each written entry is a date
                // line, the quoted summary, the remark with its HTML reduced by ZyEditorHelper,
                // and a blank line, all ending in CRLF.
                if (!StringUtil.isEmpty(mIdeaNode.positionS)) {
                    buidler.append(DateFormat.format("yyyy-MM-dd", mIdeaNode.style));
                    buidler.append("\r\n");
                    buidler.append("原文：");
                    buidler.append(mIdeaNode.summary);
                    buidler.append("\r\n");
                    buidler.append("想法：");
                    if (StringUtil.isEmpty(content)) {
                        content = "";
                    }
                    buidler.append(content);
                    buidler.append("\r\n");
                    buidler.append("\r\n");
                }
            }

        } catch (Exception e) {
        }
        return buidler.toString();
    }

    /**
     * Replaces the adapter's data with the given book's notes and redraws the list.
     */
    public void refreshNotes(BookNotes book) {
        mAdapter.setData(book);
        mAdapter.notifyDataSetChanged();
    }
}
