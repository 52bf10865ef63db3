package com.torbedor.iReader.bookshelf.ui;

import android.animation.Animator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.sign.DigestLayout;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.extension.view.OpenBookView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.voice.entity.ChapterBean;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;

import app.stats.AudioPlayerBase;
import book.BookInfo;
import book.BookProgress;
import book.BookState;
import cache.BookCacheManager;
import reader.callback.IntListener;
import app.cartoon.CartoonUtils;
import app.core.StateRecover;
import app.download2.BookDownloadManager;
import app.download2.ChapDownloadBlock;
import app.download2.DownloadListener;
import app.plugin2.PluginLauncher;
import app.presenter.BookShelfPresenter;
import readtime.ReadDuration;
import shelfcontract.IBookShelfView;
import app.bookshelf.CloudSyncManager;
import app.bookshelf.FreeLimitManager;
import shelfdata.ReadTaskManager;
import app.bookshelf2.BookCoverDrawable;
import app.bookshelf2.BookImageFolderAdapter;
import app.bookshelf2.BookshelfManager;
import app.bookshelf2.DialogHelper;

public class BookShelfFragment extends BaseFragment<BookShelfPresenter> implements IBookShelfView
{
    public static final Object lock = new Object();

    public String               className;
    public LinearLayout         bottomBar2;
    public Point                firstPoint;
    public DigestLayout         digestLayout;
    public AdProxy              adProxy;
    public BookShelfFrameLayout folderFrame;
    public ViewShelfHeadParent  headParent;
    public ViewGridBookShelf    gridShelf;
    public OpenBookView         openBookView;
    public ProgressDialogHelper progressDialog;
    public IntListener          folderDropListener;
    public EditText             classNameEdit;
    public TextView             folderNameText;
    public TextView             editTitleView;
    public View                 headerView;
    public BookImageView        animatingView;
    public ZYDialog deleteConfirmDialog;
    public BookState bookOpenTask;
    public ShelfMode editMode  =   ShelfMode.Normal;
    public View                 emptyView;
    public BookInfo selectedBook = null;
    public boolean animating2 = false;
    public boolean folderScrollPending = false;

    @Override
    public void setProgress(int progress)
    {
        digestLayout.refresh(progress);
    }

    /**
     * A plain book view is checked at slot 0 only; a folder view is checked slot by slot until the
     * first match.
     */
    private boolean findBookInView(BookImageView bookImageView, String clickPath, boolean selected)
    {
        if(bookImageView == null)
            return false;
        if(!bookImageView.folderMode)
            return updateBookAt(bookImageView, clickPath, selected, 0);
        // A folder cover shows at most four books
        int  count = bookImageView.getBookCount();
        int maxCount = 4;
        // maxCount is the book count capped at 4: 7 books give 4, 2 books give 2, and 0 books give
        // no checks and a false result.
        if(count <= 4)
            maxCount = bookImageView.getBookCount();
        for(int i = 0;i < maxCount;i++)
        {
            if(updateBookAt(bookImageView, clickPath, selected, i))
                return true;
        }
        return false;
    }

    private void loadFolder(String folderId)
    {
        loadFolderBooks(folderId, false);
    }

    /**
     * selectedBook is set even when the check fails. A null info passes both checks and returns
     * true with selectedBook left null, which openBook treats as nothing to open.
     */
    private boolean checkBookAvailable(BookInfo info)
    {
        selectedBook = info;
        // A book with a nonzero download state is not opened; its download task is toggled and the
        // book highlighted.
        if(info != null && info.bookFile.state != 0)
        {
            BookDownloadManager.getInstance().toggleTask(selectedBook.uuid);
            highlightBook(selectedBook.uuid, false);
            return false;
        }
        // uuid is used as the file path. A missing file counts only for books that are neither
        // cartoons nor type 26 or 27, which are not checked on disk.
        if( selectedBook != null
                && !TextUtils.isEmpty(selectedBook.uuid)
                && !new File(selectedBook.uuid).exists()
                && !CartoonUtils.isCartoonBook(selectedBook.totalSize)
                && (selectedBook.bookType != 26 && selectedBook.bookType != 27))
        {
            // A book with a server id goes to the presenter; a local one offers deletion.
            if(info.bookId != 0)
            {
                mPresenter.submitItem(info);
                highlightBook(info.uuid, false);
            }
            else
                showDeleteBookDialog(selectedBook.uuid, selectedBook.bookName, selectedBook.bookId);
            return false;
        }
        return true;
    }

    /**
     * Returns true as soon as the path matches, whether or not a cover drawable was found; the
     * view is invalidated either way.
     */
    private boolean updateBookAt(BookImageView bookImageView, String clickPath, boolean selected, int idx)
    {
        BookInfo bookInfo = bookImageView.getBookAt(idx);
        if(bookInfo != null && !TextUtils.isEmpty(bookInfo.uuid) && bookInfo.uuid.equals(clickPath))
        {
            // Position and download state are reloaded from the database into the BookInfo before
            // the view is redrawn.
            BookProgress initState = DBAdapter.getInstance().initState(bookInfo.uuid);
            bookInfo.bookFile.position = initState.position;
            bookInfo.bookFile.state = initState.state;
            BookCoverDrawable drawable = bookImageView.getCoverSlot(idx);
            if(drawable == null)
                drawable = bookImageView.getCoverSlot(10);
            if(drawable != null && selected)
                drawable.setSerial(true);
            bookImageView.postInvalidate();
            return true;
        }
        return false;
    }

    public void setFolderDropListener(IntListener listener)
    {
        this.folderDropListener = listener;
    }

    /**
     * The mode is kept both here and in BookshelfManager; click handling reads the manager's copy,
     * so both must be set together.
     */
    private void setMode(ShelfMode mode)
    {
        this.editMode = mode;
        BookshelfManager.getInstance().setViewMode(this.editMode);
    }

    private void openBookOrFix(final BookInfo bookInfo, final View view, final BookOpenMode mode)
    {
        if(bookInfo == null)
            return;
        // A book whose last opening failed may be repaired by downloading its first chapter again
        if((bookInfo.bookType == 9 || bookInfo.bookType == 10)
                && FILE.isExist(PATH.getBookNameCheckOpenFail(bookInfo.uuid)))
        {
            APP.showDialog(getString(R.string.title_fix_lastopen), getString(R.string.tips_lastopen_fail),
                    R.array.alert_btn_fix_openfail, new IDefaultFooterListener()
                    {
                        @Override
                        public void onEvent(int event, Object obj)
                        {
                            if(event == 11)
                            {
                                // -1 is treated as no connection, matching the toast shown.
                                if(Device.getNetType() == -1)
                                {
                                    APP.showToast(R.string.tips_cannot_fix_net_invalid);
                                }
                                else
                                {
                                    // The cache and book file are deleted before the database
                                    // lookup, so both are gone even when the repair is then
                                    // refused with the cannot-fix toast.
                                    FILE.delete(PATH.getBookCachePathNamePostfix(bookInfo.uuid));
                                    FILE.delete(bookInfo.uuid);
                                    BookItem queryBook;
                                    if((queryBook = DBAdapter.getInstance().queryBook(bookInfo.uuid)) != null && queryBook.mBookID > 0)
                                    {
                                        // The repair fetches chapter 1 only.
                                        final String fetch = PATH.getChapPathName(queryBook.mBookID, 1);
                                        final String appendURLParam = URL.appendURLParam(
                                                Util.getBookChapTmpDownloadURL(queryBook.mBookID, 1));
                                        final ChapDownloadBlock task = new ChapDownloadBlock(
                                                appendURLParam, bookInfo.uuid, fetch, queryBook.mBookID, 1);
                                        final APP.ProgressCallback callback = new APP.ProgressCallback(){
                                            @Override
                                            public void onCancel(Object obj)
                                            {
                                                task.cancel();
                                            }
                                        };
                                        // The open-fail marker is removed only in onFinish, so
                                        // after an error or a cancel the repair dialog is offered
                                        // again the next time the book is opened.
                                        task.setCallback(new DownloadListener(){
                                            @Override
                                            public void onFinish()
                                            {
                                                APP.hideProgressDialog();
                                                FILE.delete(PATH.getBookNameCheckOpenFail(bookInfo.uuid));
                                                APP.showToast(R.string.tips_fix_success);
                                            }

                                            @Override
                                            public void onStart()
                                            {
                                                // The progress dialog appears only once the download
                                                // starts, and both onFinish and onError hide it;
                                                // cancelling it cancels the download task through
                                                // the callback above.
                                                APP.showProgressDialog("", callback, task);
                                            }

                                            @Override
                                            public void onError()
                                            {
                                                APP.hideProgressDialog();
                                                APP.showToast(R.string.tips_fix_fail);
                                            }
                                        });
                                        task.start();
                                    }
                                    else
                                    {
                                        APP.showToast(R.string.tips_cannot_fix);
                                    }
                                }
                            }
                            else
                                openBookOrFix(bookInfo, view, mode);
                        }
                    }, null);
            return;
        }
        openBookByMode(bookInfo, view, mode);
    }

    private void onSortMenuSelected(MenuItem item)
    {
        // This flag blocks a second sort while one is pending; it is set here and is not cleared
        // in this method.
        if(folderScrollPending)
            return;
        folderScrollPending = true;
        progressDialog.showDialog(APP.getString(R.string.barcode_processing), false, null);
        ArrayMap<String, String> eventParams = new ArrayMap<String, String>();
        // Menu ids and sort modes do not map one to one: item 3 selects sort mode 4 and item 4
        // selects mode 3, and the "tg" values follow yet another order. An unknown id still shows
        // the dialog and sends the event with empty params.
        switch(item.mId)
        {
            case 1:
            {
                eventParams.put("tg", "2");
                onCursorChangedFolder(1);
                ConfigMgr.getInstance().getReadConfig().setBookShelfSortMode(1);
                break;
            }
            case 2:
            {
                eventParams.put("tg", "3");
                onCursorChangedFolder(2);
                ConfigMgr.getInstance().getReadConfig().setBookShelfSortMode(2);
                break;
            }
            case 3:
            {
                eventParams.put("tg", "4");
                onCursorChangedFolder(4);
                ConfigMgr.getInstance().getReadConfig().setBookShelfSortMode(4);
                break;
            }
            case 4:
            {
                eventParams.put("tg", "1");
                onCursorChangedFolder(3);
                ConfigMgr.getInstance().getReadConfig().setBookShelfSortMode(3);
                break;
            }
        }
        BEvent.event("mu04", eventParams);
    }

    private void dismissDialogAndRun(Runnable runnable)
    {
        ZYDialog dialog = deleteConfirmDialog;
        if(dialog != null)
            dialog.dismiss();
        // The runnable runs whether or not a dialog was showing.
        if(runnable != null)
            runnable.run();
    }

    private void onBookItemClick(final int state, final BookImageView bookImageView)
    {
        // Clicks are handled only in Edit_Normal mode, read from BookshelfManager rather than from
        // editMode.
        if(BookshelfManager.getInstance().getViewMode() != ShelfMode.Edit_Normal)
            return;
        final BookInfo bookInfo = bookImageView.getBookAt(0);
        if(bookInfo == null)
            return;
        // Books of type 13 ignore clicks in edit mode.
        if(bookInfo.bookType == 13)
            return;
        if(!bookImageView.folderMode)
        {
            if(bookImageView.folderMode)
            {
                toggleSelectAll();
            }
            else
            {
                final BookImageView.ViewState state2 = bookImageView.getViewState();
                if(state2 == BookImageView.ViewState.Selected)
                {
                    ArrayMap<String, String> eventParams = new ArrayMap<String, String>();
                    // When offset is 1 the length field, not bookId, is reported as "bid"; the
                    // same rule is used in openBook.
                    if(bookInfo.offset == 1)
                        eventParams.put("bid", String.valueOf(bookInfo.length));
                    else
                        eventParams.put("bid", String.valueOf(bookInfo.bookId));
                    // "tg" is 0 when a book is deselected and 1 when it is selected.
                    eventParams.put("tg", String.valueOf(0));
                    BEvent.event("mu020101", eventParams);
                    bookImageView.setViewState(BookImageView.ViewState.Edit);
                    bookImageView.animateScaleIn(0.0f, 1.0f, 0.0f, 1.0f, 255.0f, 255.0f, null);
                    unselectItem(bookImageView.getBookAt(0));
                }
                else if(state2 == BookImageView.ViewState.Edit)
                {
                    ArrayMap<String, String> eventParams = new ArrayMap<String, String>();
                    if(bookInfo.offset == 1)
                        eventParams.put("bid", String.valueOf(bookInfo.length));
                    else
                        eventParams.put("bid", String.valueOf(bookInfo.bookId));
                    eventParams.put("tg", String.valueOf(1));
                    BEvent.event("mu020101", eventParams);
                    bookImageView.setViewState(BookImageView.ViewState.Selected);
                    bookImageView.animateScaleIn(0.0f, 1.0f, 0.0f, 1.0f, 255.0f, 255.0f, null);
                    selectBook(bookImageView.getBookAt(0));
                }
            }
            updateSelectionTitle();
            // State 1 updates the badge on the folder that holds the book; state 0 updates the
            // edit bar instead.
            if(state == 1)
            {
                final BookImageView childAtBookPath = this.gridShelf.findFolderView(bookImageView.getClickPath());
                if(childAtBookPath != null)
                {
                    // The view state has already been toggled above, so Edit here means the book
                    // was just deselected and the folder badge goes down by one.
                    if(bookImageView.getViewState() == BookImageView.ViewState.Edit)
                        childAtBookPath.decrementBadge();
                    else
                        childAtBookPath.incrementBadge();
                    childAtBookPath.invalidate();
                }
                updateSelectAllButton();
            }
            if(state == 0)
                updateEditBar();
        }
        else
        {
            // Quick repeated clicks on a folder are dropped before it opens.
            if(Util.inQuickClick())
                return;
            showFolderForBook(bookImageView);
        }
    }

    @Override
    public void show()
    {
        // Does nothing while headParent is null; otherwise it scrolls to the top and reopens the
        // shelf header.
        if(headParent == null)
            return;
        gridShelf.smoothScrollToPosition(0);
        headParent.setShelfEnabled(true);
        headParent.openShelf();
    }

    private void updateCurrentSelection(int delta, boolean selected)
    {
        // Badges change only while the folder frame is visible and the title view exists; the
        // folder is looked up by className.
        if(folderFrame != null && folderFrame.getVisibility() == View.VISIBLE && editTitleView != null)
        {
            final BookImageView shelfView = gridShelf.findFolderView(className);
            if(shelfView != null)
            {
                if(selected)
                {
                    shelfView.incrementBadge();
                }
                else
                {
                    shelfView.decrementBadge();
                }
                shelfView.invalidate();
            }
        }
    }

    private void loadFolderBooks(String folderId, boolean showToast)
    {
        BookImageFolderAdapter adapter = getFolderAdapter();
        if(adapter != null)
        {
            CopyOnWriteArrayList<BookInfo> books = CloudSyncManager.getInstance().loadFolder(folderId);
            // With showToast set, an empty or null folder goes to dropBook instead of the adapter;
            // without it, the list is passed to the adapter as it is.
            if(showToast && (books == null || books.size() == 0))
                dropBook((BookInfo) null, (BookDragView) null);
            else
                adapter.setBooks(books);
        }
    }

    private void openBookByMode(BookInfo info, View view, BookOpenMode mode)
    {
        // Multi-window mode, and audio types 26 and 27, always fall back to opening without the
        // animation.
        if (!APP.isInMultiWindowMode)
        {
            if(info != null && (info.bookType == 26 || info.bookType == 27))
                mode = BookOpenMode.NONE;
        }
        else
        {
            mode = BookOpenMode.NONE;
        }

        switch(mode)
        {
            case NONE:
            {
                firstPoint = new Point();
                if(gridShelf != null && gridShelf.getChildCount() > 0)
                {
                    final View shelfItem = gridShelf.getChildAt(0);
                    firstPoint.x = getBookViewX(shelfItem);
                }
                // y follows the header's scroll: grid top 0, grid padding 20, header top 100,
                // topPadding 10, topOffset 5 and scrollY 30 give 0 + 20 + 100 + 10 + 5 - 30 = 105.
                firstPoint.y = gridShelf.getTop() + gridShelf.getPaddingTop() + headParent.getTop() + BookImageView.topPadding + BookImageView.topOffset - headParent.getScrollY();
                if(openBookView != null)
                {
                    openBookView.setFirstPoint(firstPoint);
                }
                setBookshelfEditing(false);
                break;
            }
            case Animation:
            {
                playOpenAnimation(info, view);
                break;
            }
            default:
                break;
        }
    }

    private void openBook(boolean withAnimation, boolean notifyOpen)
    {
        if(selectedBook == null)
            return;
        // The recovery type, book id and time are stored before any launch, including the cartoon
        // path.
        StateRecover.setRecoverType(2);
        SPHelperTemp.getInstance().setLong("state_recover_key_id", selectedBook.id);
        SPHelperTemp.getInstance().setLong("state_recover_time", System.currentTimeMillis());
        bookOpenTask = null;
        boolean isInMultiWindowMode = APP.isInMultiWindowMode;
        int isAudio = 0;
        int requestCode;
        // Request code 4 is used only for an animated open outside multi-window mode; every other
        // open uses 6.
        if(isInMultiWindowMode ? false : withAnimation)
            requestCode = 4;
        else
            requestCode = 6;
        if(CartoonUtils.isCartoonBook(selectedBook.totalSize))
        {
            int[] position = CartoonUtils.parsePosition(selectedBook.readPosition);
            CartoonUtils.openCartoon(selectedBook.bookId, position[0], position[1], requestCode);
            Util.overridePendingTransition(getActivity(), 0, 0);
            if(notifyOpen)
                FreeLimitManager.getInstance().onBookOpened(String.valueOf(selectedBook.bookId));
            resetOpenStateDelayed(500L);
            ArrayMap<String, String> eventParams = new ArrayMap<String, String>();
            eventParams.put("bid", String.valueOf(selectedBook.bookId));
            eventParams.put("src", String.valueOf(selectedBook.source));
            eventParams.put("bookname", selectedBook.bookName);
            BEvent.event("bkCartoon", eventParams);
            return;
        }
        ArrayMap<String, String> eventParams = new ArrayMap<String, String>();
        Intent intent;
        if(selectedBook.bookType != 26 && selectedBook.bookType != 27)
        {
            intent = new Intent(getActivity(), Activity_BookBrowser_TXT.class);
        }
        else
        {
            isAudio = selectedBook.bookType == 26 ? 1 : 0;
            intent = new Intent(getActivity(), ClubPlayerActivity.class);
            intent.putExtra("reqType", selectedBook.bookType);
            intent.putExtra("albumId", selectedBook.bookId);
            intent.putExtra("plugin_version", 0);
        }
        // eventParams was created empty just above, so this event is sent only when isAudio is
        // set, which is only for bookType 26.
        if(eventParams.size() > 0 || isAudio != 0)
        {
            if(selectedBook.offset == 1)
                eventParams.put("bid", String.valueOf(selectedBook.length));
            else
                eventParams.put("bid", String.valueOf(selectedBook.bookId));
            eventParams.put("src", String.valueOf(selectedBook.source));
            eventParams.put("bookname", selectedBook.bookName);
            BEvent.event(isAudio != 0 ? "openTing" : "bk", eventParams);
        }
        intent.putExtra("FilePath", selectedBook.uuid);
        // Any Throwable from launching is only logged; resetOpenStateDelayed is then skipped.
        try
        {
            if(selectedBook.bookType != 26 && selectedBook.bookType != 27)
            {
                if(selectedBook.offset == 0)
                    PluginRely.fetchSameAudioInfo(String.valueOf(selectedBook.bookId));
                startActivityForResult(intent, requestCode);
                Util.overridePendingTransition(getActivity(), R.anim.anim_book_read_in, R.anim.anim_book_read_in);
                // ReadTaskManager hears of the open only when FreeLimitManager.onBookOpened
                // returns false.
                if(notifyOpen && !FreeLimitManager.getInstance().onBookOpened(String.valueOf(selectedBook.bookId)))
                    ReadTaskManager.getInstance().onBookOpened(String.valueOf(selectedBook.bookId));
            }
            else
            {
                // For types 26 and 27 the intent is never started itself; only its extras are
                // passed to the plugin page.
                PluginLauncher.launch(getActivity(), PluginLauncher.getPluginUrl("pluginwebdiff_bookstore") + "/ClubPlayerFragment", intent.getExtras());
            }
            resetOpenStateDelayed(500L);
        }
        catch(Throwable e)
        {
            LOG.E("log", e.getMessage());
        }
    }

    private void playOpenAnimation(BookInfo info, View view)
    {
        if(!ConfigMgr.getInstance().getGeneralConfig().mDisableAnimation)
        {
            getHandler().sendEmptyMessage(203);
        }
        else if(!this.animating2)
        {
            showOpenBookView();
            animatingView = (BookImageView)view;
            int[] pos = getViewLocation(animatingView);
            // Under time sort the book moves to the first shelf slot, so the animation targets
            // that slot; otherwise it targets the tapped view's own place.
            if(BookSHUtil.isTimeSort())
            {
                firstPoint = new Point();
                if(gridShelf != null && gridShelf.getChildCount() > 0)
                {
                    final BookImageView bookImageView = getFirstBookView();
                    if(bookImageView != null)
                        firstPoint.x = getBookViewX(bookImageView);
                }
                firstPoint.y = gridShelf.getTop() + gridShelf.getPaddingTop() +
                        headParent.getTop() + BookImageView.topPadding + BookImageView.topOffset - headParent.getScrollY();
                openBookView.setFirstPoint(firstPoint);
            }
            else
            {
                firstPoint = new Point();
                firstPoint.x = pos[0];
                firstPoint.y = pos[1];
                openBookView.setFirstPoint(firstPoint);
            }
            // animating2 is set before the animation starts so that a second open is ignored; it
            // is not cleared in this method.
            this.animating2 = true;

            BookCoverDrawable cover = animatingView.getSingleCover();
            openBookView.startAnim(new Animator.AnimatorListener(){
                @Override
                public void onAnimationCancel(Animator animator)
                {
                }

                @Override
                public void onAnimationEnd(Animator animator)
                {
                    setEditModeFlag(BookShelfFragment.this, true);
                    Handler handler = getHandler();
                    // If the fragment has no handler, a new Handler is used so the delayed reset
                    // still runs.
                    if(handler == null)
                        handler = new Handler();
                    handler.postDelayed(new Runnable(){
                        @Override
                        public void run()
                        {
                            // The opening flag is cleared 200 ms after the animation ends, not at
                            // once.
                            setBookOpening(BookShelfFragment.this, false);
                        }
                    }, 200L);
                }

                @Override
                public void onAnimationRepeat(Animator animator)
                {
                }

                @Override
                public void onAnimationStart(Animator animator)
                {
                }
            }, cover.renderToBitmap(), cover.getBoundsWidth(), cover.getBoundsHeight(), pos[0], pos[1], info.bookPath);
        }
    }

    private int getBookViewX(View view)
    {
        // For example, grid left 16, child left 240 and leftPadding 8 give x = 264.
        return gridShelf.getLeft() + view.getLeft() + BookImageView.leftPadding;
    }

    private void showConfirmDialog(Activity activity, final boolean bSelectAll, final int selectCount)
    {
        DialogHelper.showRemoveBooksDialog(activity, new IDefaultFooterListener(){
            @Override
            public void onEvent(int code, Object data)
            {
                // Only code 11 with non-null data acts, and only for select-all; data is cast to
                // Boolean.
                boolean ok = code == 11;
                if(ok && data != null)
                {
                    if(bSelectAll)
                    {
                        setEditOpen(BookShelfFragment.this, ((Boolean)data).booleanValue());
                    }
                }
            }
        });
    }

    private void showOkDialog(String title, String content, IDefaultFooterListener listener)
    {
        progressDialog.dismissDialog();
        APP.showDialog_OK_new(title, content, listener, true);
    }

    private void showLoadingDialog(String text, DialogInterface.OnDismissListener listener)
    {
        progressDialog.showDialog(text, listener);
    }

    @Override
    public boolean isPulledDown()
    {
        // A negative scrollY means the header is pulled down past its resting position.
        return (headParent != null) && (headParent.getScrollY() < 0);
    }

    private void runOnBookThread(BookImageView imageView, String bookPath, Runnable onComplete)
    {
        // Each call starts a new thread.
        new Thread(new BookTask(this, bookPath, imageView, onComplete)).start();
    }

    private void showAddFolderDialog(Activity activity)
    {
        DialogHelper.showAddFolderDialog(activity, APP.getString(R.string.add_new_folder_name), folderNameListener);
    }

    private void showDeleteBookDialog(final String uuid, final String title, final int removeBookId)
    {
        String btnTxt = APP.getString(R.string.btn_ok);
        if(removeBookId > 0)
            btnTxt = APP.getString(R.string.dialog_bookshelf_del_redownload);
        DialogHelper.showDeleteConfirmDialog(getActivity(), APP.getString(R.string.clear_book_byBookshelf),
                APP.getString(R.string.clear_other_book), APP.getString(R.string.btn_cancel), btnTxt, new IDefaultFooterListener(){
                    @Override
                    public void onEvent(int code, Object data)
                    {
                        // Code 1 ends here without action; only code 11 with non-null data, cast
                        // to Boolean, goes on.
                        boolean ok = code == 1;
                        if(!ok && data != null)
                        {
                            ok = code == 11;
                            boolean checkChanged = (Boolean)data;
                            if(ok)
                            {
                                // A positive book id also turns the button text into redownload
                                // and opens the online detail page.
                                if(removeBookId > 0)
                                    PluginLauncher.launch(getActivity(), URL.URL_BOOK_ONLINE_DETAIL + removeBookId, null);
                                // When the check is changed only the layout is refreshed;
                                // otherwise the book is deleted from the database and the cache,
                                // and its folder is dropped if that left it empty.
                                if(checkChanged)
                                {
                                    updateBookshelfLayout(BookShelfFragment.this);
                                }
                                else
                                {
                                    // The folder id is read before deleteBook removes the book's
                                    // row.
                                    String classId = DBAdapter.getInstance().queryBookListClassById(uuid);
                                    DBAdapter.getInstance().deleteBook(uuid);
                                    BookCacheManager.getInstance().remove(uuid);
                                    if (!TextUtils.isEmpty(classId))
                                        DBAdapter.getInstance().deleteFolderIfIsEmpty(classId);
                                    // Every deletion here ends with the shelf back in Normal mode.
                                    setEditState(ShelfMode.Normal, null, null);
                                }
                            }
                        }
                    }
                });
    }

    public interface AnimCallback
    {
        void onConfirm();
        void onCancel();
    }

    public class AudioPlayListener extends AudioPlayerBase
    {
        public ReadDuration tracker = ReadDuration.create();

        public void reportPlayStart(ChapterBean chapterData)
        {
            String bookId;
            // A book id of 0 is reported as an empty string.
            if(chapterData.mBookId == 0)
                bookId = "";
            else
                bookId = String.valueOf(chapterData.mBookId);
            final String chapterId = String.valueOf(chapterData.mChapterId);
            String readType;
            // Type 27 is tracked as "club" and every other type as "listen"; a chapter file on
            // disk counts as "local".
            if(chapterData.mType == 27)
                readType = "club";
            else
                readType = "listen";
            String status;
            if(FILE.isExist(chapterData.mFilePath))
                status = "local";
            else
                status = "online";
            this.tracker.setReadType(readType).setBookId(bookId).setBookType("abk").setPlayInfo(status, chapterId);
            this.tracker.start();
        }

        @Override
        public void cancel(int bookId, int chapterId)
        {
            super.cancel(bookId, chapterId);
            forwardScrollToPosition(BookShelfFragment.this, bookId, false);
        }

        @Override
        public void onMediaError(int bookId, int chapterId, Exception e)
        {
            super.onMediaError(bookId, chapterId, e);
            forwardScrollToPosition(BookShelfFragment.this, bookId, false);
        }

        @Override
        public void onPlayerStateChanged(ChapterBean bean, String message, int playState)
        {
            super.onPlayerStateChanged(bean, message, playState);
            boolean playing = false;
            // Play state 3 starts the duration tracker; states 0 and 4 stop it.
            if(playState != 0)
            {
                if(playState == 3)
                {
                    reportPlayStart(bean);
                }
                else if(playState == 4)
                {
                    this.tracker.stop(false);
                    forwardScrollToPosition(BookShelfFragment.this, bean.mBookId, false);
                }
            }
            else
            {
                this.tracker.stop(false);
                forwardScrollToPosition(BookShelfFragment.this, bean.mBookId, false);
            }
            if(bean == null)
                return;
            // The shelf item is marked as playing only for state 3.
            forwardScrollToPosition(BookShelfFragment.this, bean.mBookId, playState == 3 ? true : playing);
        }
    }

    public enum BookOpenMode
    {
        NONE,
        Animation
    }

    /**
     * The current mode is stored both in editMode and in BookshelfManager.
     */
    public enum ShelfMode
    {
        Normal,
        Edit_Normal,
        Eidt_Drag
    }
}
