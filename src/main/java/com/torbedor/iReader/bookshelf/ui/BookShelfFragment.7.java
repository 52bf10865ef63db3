package com.torbedor.iReader.bookshelf.ui;

import android.animation.Animator;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.sign.DigestData;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.OpenBookView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;

import app.animation.ViewAnimations;
import banner.BannerHelper;
import book.BookInfo;
import book.BookState;
import app.bookshelf2.BookShelfAdapter;
import app.bookshelf2.BookshelfManager;
import java.util.ArrayList;
import app.plugin2.PluginLauncher;
import app.presenter.BookShelfPresenter;
import shelftask.BookPlayHelper;
import shelftask.ShelfCursorData;
import app.bookshelf.sign.ReadTimeView;
import app.bookshelf.CloudSyncManager;
import thread.ExecutorManager;

public class BookShelfFragment extends BaseFragment<BookShelfPresenter> implements ReadTimeView
{
    public String className;
    public FrameLayout rootLayout;
    public boolean dragging;
    public FrameLayout backgroundLayout;
    public BottomRelativeLayout bottomBar;
    public boolean shelfPanelHidden;
    public LinearLayout folderLayout;
    public LinearLayout editBar;
    public RelativeLayout contentLayout;
    public RelativeLayout headerLayout;
    public BookShelfFrameLayout folderFrame;
    public BookShelfFrameLayout shelfFrame;
    public TextView folderSelectedCount;
    public ViewShelfHeadParent headParent;
    public ViewGridBookShelf gridShelf;
    public ImageView coverImage;
    public FolderViewPager folderPager;
    public OpenBookView openBookView;
    public ProgressDialogHelper progressDialog;
    public TitleBar titleBar;
    public EditText folderNameEdit;
    public Bitmap coverBitmap;
    public ImageView backIcon;
    public PlayTrendsView playTrendsView;

    // 引导浮窗
    public BannerHelper bannerHelper;
    public TextView folderNameText;
    public FolderPagerAdapter folderAdapter;
    public View bgView;
    public View shelfBgView;
    public ZYDialog confirmDialog;

    // 书架操作业务逻辑
    public BookPlayHelper bookShelfHelper;
    public View bottomView;
    public BookShelfAdapter bookAdapter;
    public ArrayList<String> classNames;
    public BookState bookOpenTask;
    /**
     * Panel, shelf and folder animations use 250 ms. Edit bars use the 150 ms below.
     */
    public long animationDuration = 250L;
    public long animDuration = 150L;
    public ShelfMode editMode = ShelfMode.Normal;
    public BookInfo selectedBook = null;
    public boolean allChecked = false;
    /**
     * Set while a bar slide runs. The hide methods return early while it is true.
     */
    public boolean isAnimating = false;
    /**
     * Any change in the selection count is forwarded to onSelectedCountChanged().
     */
    public BookshelfManager.OnSelectChangeListener freeModeListener = new BookshelfManager.OnSelectChangeListener() {
        @Override
        public void onSelectChanged(int count) {
            onSelectedCountChanged();
        }
    };
    public ShelfCursorData shelfTaskListener = new ShelfCursorData() {
        @Override
        public void onChanged() {
            // The helper is detached and cleared before the reload, so this listener fires once
            // per task and isShelfBusy() already returns false while reloadShelf() runs.
            if (bookShelfHelper != null) {
                bookShelfHelper.setListener((ShelfCursorData) null);
                bookShelfHelper = null;
            }
            reloadShelf();
        }
    };

    public interface AnimCallback {
        void onShelfClosed();

        void onFolderClosed();
    }

    public enum BookOpenMode {
        NONE,
        Animation
    }

    public enum ShelfMode {
        Normal,
        Edit_Normal,
        Eidt_Drag
    }

    /**
     * The title offers the opposite action: all checked shows "cancel select all". The title is
     * only set when its text differs.
     */
    private void updateSelectAllTitle(boolean checked) {
        allChecked = checked;
        if (checked) {
            if (titleBar != null && !getResources().getString(R.string.public_cancel_select_all).equals(titleBar.getTitle())) {
                titleBar.setTitle(R.string.public_cancel_select_all);
            }
        } else if (titleBar != null && !getResources().getString(R.string.public_select_all).equals(titleBar.getTitle())) {
            titleBar.setTitle(R.string.public_select_all);
        }
    }

    private void startDragEdit(BookImageView view) {
        if (view == null)
            return;

        setMode(ShelfMode.Eidt_Drag);
        initEditSelection(view);
        showEditBars();
    }

    // 网络书籍占位项
    private boolean isNetBook(BookInfo book) {
        // Only an exact "Net_Book_Path" click path counts. A null book or path is not a
        // placeholder.
        if (book != null) {
            String path = book.clickPath;
            if (path != null && path.equals("Net_Book_Path")) {
                return true;
            }
        }
        return false;
    }

    private void showProgressDialog(String message) {
        progressDialog.showDialog(message, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                progressShowing = false;
            }
        });
    }

    /**
     * Type 0 starts the normal task and type 1 the full task. Any other value registers a helper
     * without starting work.
     */
    private void startShelfTask(int type) {
        bookShelfHelper = new BookPlayHelper(this);
        bookShelfHelper.setListener(shelfTaskListener);
        if (type == 0) {
            bookShelfHelper.startTask();
        } else if (type == 1) {
            bookShelfHelper.startFullTask();
        }
    }

    @Override
    public void scrollToTop() {
        if (headParent != null) {
            headParent.animateScrollTo(0);
        }
    }

    /**
     * 切换到编辑模式
     */
    private void toggleEditMode(BookImageView view) {
        // From Normal, a target view is required to start selection. From drag mode, this only
        // drops back to Edit_Normal without reselecting. In Edit_Normal it just restarts drag
        // selection.
        if (editMode == ShelfMode.Normal) {
            if (view == null)
                return;

            setMode(ShelfMode.Edit_Normal);
            initEditSelection(view);
            showEditBars();
        } else if (editMode == ShelfMode.Eidt_Drag) {
            setMode(ShelfMode.Edit_Normal);
        }
        gridShelf.startDragSelection(true);
        // Folder pages are looked up by a view id equal to their pager position.
        if (folderPager != null && folderPager.getVisibility() == View.VISIBLE && folderPager.findViewById(folderPager.getCurrentItem()) != null) {
            ((ViewGridFolder) folderPager.findViewById(folderPager.getCurrentItem())).startDragSelection(true);
        }
    }

    /**
     * Ignored in drag mode and for network placeholder entries. Other books open the book menu.
     */
    private void selectMenuBook(BookInfo book) {
        if (editMode == ShelfMode.Eidt_Drag) {
            return;
        }
        if (book != null) {
            String path = book.clickPath;
            if (path != null && !path.equals("Net_Book_Path")) {
                selectedBook = null;
                selectedBook = book;
                BEvent.event("mu0204");
                if (selectedBook != null) {
                    showBookMenu();
                }
            }
        }
    }

    private void setHeaderTranslationY(float y) {
        headerLayout.setTranslationY(y);
    }

    /**
     * The folder frame is inflated and wired once and reset on later openings, before the pager is
     * filled.
     */
    private void openFolder(BookImageView view) {
        if (view == null) {
            return;
        }
        if (folderFrame == null) {
            inflateFolderFrame();
            initFolderViews();
        } else {
            resetFolderFrame();
        }
        initFolderPager(view.getFolderName());
        showFolderPanel();
    }

    /**
     * Showing needs a bitmap that is not recycled, and is skipped if the cover is already visible.
     * Hiding releases the bitmap and detaches the cover only when rootLayout is its parent.
     */
    private void showCoverImage(boolean show) {
        if (show) {
            if (coverBitmap != null && !coverBitmap.isRecycled() && coverImage.getVisibility() != View.VISIBLE) {
                coverImage.setImageBitmap(coverBitmap);
                coverImage.setVisibility(View.VISIBLE);
            }
        } else {
            releaseCoverBitmap();
            coverImage.setVisibility(View.GONE);
            if (coverImage.getParent() != null) {
                ViewParent parent = coverImage.getParent();
                if (parent == rootLayout) {
                    rootLayout.removeView(coverImage);
                }
            }
        }
    }

    /**
     * True only between startShelfTask() and the task listener's onChanged(), which clears
     * bookShelfHelper.
     */
    public boolean isShelfBusy() {
        return bookShelfHelper != null && bookShelfHelper.isRunning();
    }

    /**
     * 退出文件夹
     *
     * @param cancelCallback 取消回调
     * @param closeWindow    是否关闭文件夹页面
     */
    private void hideFolderPanel(AnimCallback cancelCallback, final boolean closeWindow) {
        // While a bar animation is running, further calls are dropped, and no reload happens for
        // them. The edit bar slides up by its own height. With closeWindow, the shelf reloads
        // after the slide. If the edit bar is not shown, the shelf reloads at once.
        if (editBar != null && editBar.isShown()) {
            if (isAnimating)
                return;
            ViewAnimations.animateTranslate(editBar, Animation.RELATIVE_TO_SELF,
                    0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, -1.0f, animDuration,
                    new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            isAnimating = true;
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            isAnimating = false;
                            editBar.setVisibility(View.GONE);
                            if (closeWindow) {
                                reloadShelf();
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                    });

            if (backgroundLayout != null && backgroundLayout.getParent() == rootLayout) {
                ViewAnimations.animateAlpha(backgroundLayout, 0.0f, 1.0f, animDuration, Boolean.valueOf(true), null);
            }

            if (bottomView != null)
                bottomView.setVisibility(View.VISIBLE);
        } else {
            reloadShelf();
        }
    }

    /**
     * With sync, the reload runs on the calling thread. Otherwise a pending reload runs on a
     * background executor, and the adapter refresh and shelf state are posted back to the handler
     * thread. With nothing pending, only the adapter is notified.
     */
    private void refreshBookShelf(boolean sync) {
        if (gridShelf == null) {
            return;
        }
        if (sync) {
            CloudSyncManager.getInstance().reload();
            refreshShelfData();
            bookAdapter.notifyDataSetChanged();
        } else if (CloudSyncManager.getInstance().needsReload()) {
            // 后台重新加载后回到主线程刷新
            ExecutorManager.execute(new Runnable() {
                @Override
                public void run() {
                    CloudSyncManager.getInstance().reload();
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            refreshShelfData();
                            if (bookAdapter != null) {
                                bookAdapter.notifyDataSetChanged();
                            }
                            applyShelfState(shelfState);
                        }
                    });
                }
            });
        } else if (bookAdapter != null) {
            bookAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns {0, 0} for a null view. Otherwise it takes the view's window position and moves it
     * by the book image margins. When the status bar is not transparent, its height is taken off
     * y. For example, a window y of 400 with topMargin 10, topOffset 5 and a 60 px status bar
     * gives 355.
     */
    private int[] getViewLocation(BookImageView iv) {
        int[] location = new int[2];
        if (iv == null)
            return location;

        iv.getLocationInWindow(location);
        int extra = 0;
        if (!isTransparentStatusBarAble()) {
            extra = Util.getStatusBarHeight();
        }

        location[1] = location[1] + BookImageView.topMargin + BookImageView.topOffset - extra;
        location[0] = location[0] + BookImageView.leftPadding;
        return location;
    }

    private void reportDigestClick(DigestData item) {
        EventMapData data = new EventMapData();
        data.page_type = "digest";
        data.page_name = item.mDigest;
        data.page_key = item.mID;
        data.cli_res_type = "digest";
        data.cli_res_name = "书摘";
        Util.clickEvent(data);
    }

    /**
     * The fragment path is the plugin path followed by "/DigestFragment". Nothing opens if
     * creation returns null.
     */
    private void openDigestFragment(DigestData item, DigestData next, int from) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("data_digest", item);
        bundle.putSerializable("data_calendar", next);
        bundle.putInt("location_where", from);
        String pluginId = PluginLauncher.getPluginPath("pluginwebdiff_bookshelfcard");
        String body = "/DigestFragment";
        BaseFragment fragment = PluginLauncher.createFragment(pluginId + body, bundle);
        if (fragment != null) {
            getCoverFragmentManager().startFragment(fragment);
        }
    }

    private void setFolderTranslationY(float y) {
        backgroundLayout.setTranslationY(y);
    }

    /**
     * Does nothing if no adapter exists at call time. The banner is dismissed and the change
     * applied on the UI thread, and the adapter is checked again there.
     */
    private void applyShelfChange(final int type, final boolean flag) {
        if (bookAdapter != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (bannerHelper != null) {
                        bannerHelper.dismiss();
                        bannerHelper = null;
                    }
                    CloudSyncManager.getInstance().applyChange(type, flag);
                    if (bookAdapter != null) {
                        bookAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Placeholders are never opened. Other books still have to pass canOpenBook().
     */
    private void tryOpenBook(BookInfo book) {
        if (isNetBook(book)) {
            return;
        }
        if (canOpenBook(book)) {
            openBook(book, null, BookOpenMode.NONE);
        }
    }

    public void setBannerHelper(BannerHelper helper) {
        bannerHelper = helper;
    }

    private void toggleBookSelected(BookInfo book) {
        BookshelfManager.getInstance().toggleSelected(book);
    }

    /**
     * The url extra is added only when non-empty.
     */
    private void openOnlinePage(String url) {
        Intent intent = new Intent(getActivity(), ActivityOnline.class);
        if (!TextUtils.isEmpty(url)) {
            intent.putExtra("url", url);
        }
        startActivityForResult(intent, 4099);
        Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * A null name opens the first class, which needs the class list to be non-empty. Otherwise the
     * page is the name's index in that list.
     */
    public void initFolderPager(String name) {
        bgView = folderFrame.findViewById(R.id.view_bg);
        gridShelf.clearTouchState();
        ViewGridBookShelf shelf = gridShelf;
        shelf.selectedPosition = -1;
        shelf.refreshViews();
        ArrayList<String> list = DBAdapter.getInstance().queryShelfItemAllClass();
        classNames = list;
        int index = 0;
        if (name == null) {
            className = list.get(0);
        } else {
            className = name;
            index = list.indexOf(name);
        }
        folderNameText.setText(className);
        (folderPager = (FolderViewPager) folderFrame.findViewById(R.id.folder_view_pager)).setFragment(this);
        if (folderAdapter == null) {
            folderAdapter = new FolderPagerAdapter(getActivity(), classNames);
        } else {
            folderAdapter.setClassNames(classNames);
        }
        folderPager.setAdapter(folderAdapter);
        // 第一页不会触发 onPageSelected
        if (index == 0) {
            updateFolderPage();
        }
        // The page listener is attached only after the initial item is set, so the initial
        // selection is handled by the explicit call above rather than by onPageSelected.
        folderPager.setCurrentItem(index);
        folderPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                folderNameText.setText((CharSequence) classNames.get(position));
                updateFolderPage();
            }

            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
        });
    }

    /**
     * A null or empty path does nothing. The visible shelf grid is searched first and stops at the
     * first view highlightBookView() reports as handled. The open folder's current grid is then
     * searched the same way, independently.
     */
    private void highlightBook(String path, boolean highlight) {
        if (path != null && !path.equals("")) {
            GridView grid = gridShelf;
            int i = 0;
            if (grid != null && grid.isShown()) {
                int firstVisiblePosition = gridShelf.getFirstVisiblePosition();
                int lastVisiblePosition = gridShelf.getLastVisiblePosition();
                // Visible child count is last minus first plus one; e.g. positions 6 to 11 give j
                // from 0 to 5.
                for (int j = 0; j <= lastVisiblePosition - firstVisiblePosition; j++) {
                    BookImageView view;
                    // Child 0 is obtained through getFirstBookView() and skipped when that returns
                    // null.
                    if (j == 0) {
                        view = getFirstBookView();
                        if (view == null) {
                            continue;
                        }
                    } else {
                        view = (BookImageView) gridShelf.getChildAt(j);
                    }
                    if (highlightBookView(view, path, highlight)) {
                        break;
                    }
                }
            }
            FrameLayout frame = folderFrame;
            if (frame != null && frame.isShown()) {
                GridView folderGrid = getCurrentFolderView();
                if (folderGrid != null) {
                    int firstVisiblePosition = folderGrid.getFirstVisiblePosition();
                    int lastVisiblePosition = folderGrid.getLastVisiblePosition();
                    for (; i <= lastVisiblePosition - firstVisiblePosition
                            && !highlightBookView((BookImageView) folderGrid.getChildAt(i), path, highlight); i++) {}
                }
            }
        }
    }

    /**
     * Falls back to a Handler on the calling thread when the fragment has none. The shelf grid
     * scrolls only under time sort. The current folder grid always scrolls when present.
     */
    private void scrollToTopDelayed(long delay) {
        Handler handler = getHandler();
        (handler == null ? new Handler() : handler).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (BookSHUtil.isTimeSort()) {
                    gridShelf.smoothScrollToPosition(0);
                }
                GridView view = getCurrentFolderView();
                if (view != null) {
                    view.smoothScrollToPosition(0);
                }
            }
        }, delay);
    }

    /**
     * The content slides up from one own height below. The guide appears only for type 0, when not
     * opened by the user, and when it is neither showing nor disabled. The selected count is
     * refreshed as the slide starts.
     */
    private void showShelfPanel(final boolean fromUser, final int type) {
        inflateShelfFrame();
        Boolean fillAfter = false;
        shelfPanelHidden = false;
        shelfFrame.setVisibility(View.VISIBLE);
        shelfBgView.setVisibility(View.VISIBLE);
        initShelfPanel();
        showCoverImage(true);
        ViewAnimations.animateAlpha(shelfBgView, 0.0F, 1.0F, animationDuration, fillAfter, null);
        ViewAnimations.animateAlpha(coverImage, 0.0F, 1.0F, animationDuration, fillAfter, null);
        ViewAnimations.animateTranslate(contentLayout, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F,
                Animation.RELATIVE_TO_SELF, 1.0F, Animation.RELATIVE_TO_SELF, 0.0F, animationDuration, new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (type == 0 && !fromUser && !guideShowing && !guideDisabled) {
                    showShelfGuide(getActivity());
                }
            }

            @Override
            public void onAnimationStart(Animation animation) {
                updateSelectedCount(BookshelfManager.getInstance().getSelectedCount());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
    }

    /**
     * Null book or view does nothing. Otherwise the book's shelf type is written before the view
     * is added to the grid and marked dropped.
     */
    private void moveBookToShelf(BookInfo book, BookDragView view) {
        if (book != null && view != null) {
            DBAdapter.getInstance().updateShelftype(book.id, 4);
            gridShelf.addDraggedBook(book, view);
            view.isDropped = true;
        }
    }

    /**
     * 退出编辑模式
     *
     * @param cancelCallback 取消回调
     * @param closeWindow    是否关闭当前页面
     */
    private void hideEditBar(final AnimCallback cancelCallback, final boolean closeWindow) {
        // Slides the bottom bar down by its own height. After the slide, closeWindow leads to
        // exitEditMode(), which reports onFolderClosed(). Without closeWindow, the callback is
        // told directly. If the bar is not shown, the shelf only reloads.
        LinearLayout layout = bottomBar;
        if (layout != null && layout.isShown()) {
            if (isAnimating)
                return;

            ViewAnimations.animateTranslate(bottomBar, Animation.RELATIVE_TO_SELF,
                    0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f, animDuration, new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            isAnimating = true;
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            isAnimating = false;
                            if (closeWindow) {
                                exitEditMode(cancelCallback);
                            } else if (cancelCallback != null) {
                                cancelCallback.onFolderClosed();
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                    });
        } else {
            reloadShelf();
        }
    }

    /**
     * freeModeListener is removed before the selection is cleared, so the clear is not delivered
     * to it. The mode is Normal before reloadShelf() runs.
     */
    private void exitEditMode(AnimCallback cancelCallback) {
        allChecked = false;
        updateSelectAllTitle(false);
        BookshelfManager.getInstance().removeSelectListener(freeModeListener);
        BottomRelativeLayout layout = bottomBar;
        if (layout != null) {
            BookSHUtil.removeFromParent(layout);
            bottomBar = null;
        }
        releaseShelfFrame();
        setMode(ShelfMode.Normal);
        gridShelf.startDragSelection(false);
        BookshelfManager.getInstance().clearSelected();
        reloadShelf();
        if (cancelCallback != null)
            cancelCallback.onFolderClosed();
        updateHeadScrollable();
    }

    /**
     * If no start point was set, no closing animation runs and the end handler is called directly.
     */
    private void closeOpenBookView(boolean first, boolean second) {
        OpenBookView view = openBookView;
        if (view == null) {
            return;
        }
        if (!view.isFirstPointSetted()) {
            onOpenBookAnimEnd();
        } else {
            openBookView.endAnim(new Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    onOpenBookAnimEnd();
                }

                @Override
                public void onAnimationCancel(Animator animator) {}

                @Override
                public void onAnimationRepeat(Animator animator) {}

                @Override
                public void onAnimationStart(Animator animator) {}
            }, bookOpenTask);
        }
    }

    /**
     * Any Throwable from the cursor swap or refresh is logged and swallowed, leaving the shelf as
     * it was.
     */
    public void updateShelf(boolean sync) {
        try {
            updateShelfCursor();
            refreshBookShelf(sync);
        } catch (Throwable e) {
            LOG.E("log", e.getMessage());
            LOG.I("LOG", " book shelf changeCursor Exception");
        }
    }

    /**
     * Unlike updateShelf(), only Exception is caught here.
     */
    private void updateFolder(int index) {
        try {
            updateShelfCursor();
            refreshFolder(index);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
            LOG.I("LOG", " book shelf changeCursor Exception");
        }
    }

    /**
     * Only acts while the shelf frame is shown. The callback is not called otherwise.
     */
    private void hideShelfPanel(boolean animate, final AnimCallback callback) {
        FrameLayout frame = shelfFrame;
        if (frame != null && frame.isShown()) {
            shelfBgView.setVisibility(View.INVISIBLE);
            ViewAnimations.animateAlpha(shelfBgView, 1.0F, 0.0F, animationDuration, Boolean.valueOf(false), null);
            ViewAnimations.animateTranslate(contentLayout, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F,
                    Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 1.0F, animationDuration, new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    shelfPanelAnimating = false;
                    // Hiding, removal and the callback are posted rather than run inside
                    // onAnimationEnd, so the frame is not detached from within its own animation
                    // callback.
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            shelfFrame.setVisibility(View.INVISIBLE);
                            BookSHUtil.removeFromParent(shelfFrame);
                            if (callback != null) {
                                callback.onFolderClosed();
                            }
                        }
                    });
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    shelfPanelAnimating = true;
                    refreshBookShelf(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
        }
    }

    /**
     * Assigns consecutive order numbers from start to the queried rows in cursor order: type 1
     * rows are updated by id, type 2 rows by class name, and rows of any other type still use up a
     * number. An empty or null cursor changes nothing, and the cursor is closed on every path.
     */
    private void updateShelfOrder(String query, int start) {
        Cursor cursor = DBAdapter.getInstance().execRawQuery(query);
        if (cursor != null && cursor.getCount() > 0) {
            int cIndex = -1;
            int tIndex = -1;
            int sIndex = -1;
            while (cursor.moveToNext()) {
                // Column indexes are looked up once, on the first row, and reused for the rest.
                if (cIndex == -1) {
                    cIndex = cursor
                        .getColumnIndex("shelfItemId");
                }
                if (tIndex == -1) {
                    tIndex = cursor
                        .getColumnIndex("shelfItemType");
                }
                if (sIndex == -1) {
                    sIndex = cursor
                        .getColumnIndex("shelfItemClass");
                }

                int id = cursor.getInt(cIndex);
                int type = cursor.getInt(tIndex);
                String fName = cursor.getString(sIndex);
                if (type == 1) {
                    DBAdapter.getInstance().updateShelfOrderById(id, start);
                } else if (type == 2) {
                    DBAdapter.getInstance()
                            .updateShelfOrderByClass(fName, start);
                }
                start++;
            }
        }
        Util.close(cursor);
    }

    private void dropBook(BookInfo book, BookDragView view) {
        dropBook(book, view, true);
    }

    /**
     * Does nothing unless the folder frame is visible, and that includes not moving the book.
     * Passing null book and view just closes the folder.
     */
    private void dropBook(final BookInfo book, BookDragView view, final boolean refresh) {
        FrameLayout frame = folderFrame;
        if (frame != null && frame.getVisibility() == View.VISIBLE) {
            prepareFolderClose();
            bgView.setVisibility(View.INVISIBLE);
            moveBookToShelf(book, view);
            ViewAnimations.animateAlpha(bgView, 1.0F, 0.0F, animationDuration, Boolean.valueOf(false), null);
            ViewAnimations.animateTranslate(folderLayout, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F,
                    Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 1.0F, animationDuration, new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    folderFrame.setVisibility(View.INVISIBLE);
                    folderAnimating = false;
                    highlightDroppedBook(book);
                    resetFolderViews();
                    // The refresh is posted so it runs after the folder views have been reset.
                    if (refresh) {
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                refreshAfterFolderClose();
                            }
                        });
                    }
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    folderAnimating = true;
                    // The manager gets the current mode before the shelf refresh, so the refreshed
                    // items reflect it.
                    BookshelfManager.getInstance().setViewMode(editMode);
                    refreshBookShelf(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
        }
    }

    /**
     * The last click time is reset both before and after the switch, so taps around a mode change
     * are not treated as repeated clicks.
     */
    public void setEditState(ShelfMode state, BookImageView imageView, AnimCallback callback) {
        Util.resetLastClickTime();
        if (state == ShelfMode.Normal) {
            exitDragMode(callback);
        } else if (state == ShelfMode.Eidt_Drag) {
            // A drag from Edit_Normal and a first drag from Normal take different paths. Drag
            // while already in drag mode only updates the head scroll state.
            if (editMode == ShelfMode.Edit_Normal) {
                // 编辑模式，第一次触发拖动操作，会导致编辑模式进入拖动模式
                startDragEdit();
            } else if (editMode == ShelfMode.Normal) {
                // 第一次进入编辑模式
                startDragEdit(imageView);
            }
            updateHeadScrollable();
        } else if (state == ShelfMode.Edit_Normal) {
            toggleEditMode(imageView); // 由一般模式进入编辑模式
            if (bannerHelper != null && bookAdapter != null) {
                bookAdapter.notifyDataSetChanged();
            }
            updateHeadScrollable();
        }
        Util.resetLastClickTime();
    }

    /**
     * Numbers the books of fromClass consecutively from start and returns the next unused number,
     * e.g. start 5 with three rows writes 5, 6, 7 and returns 8, so calls can be chained.
     */
    private int updateFolderBookOrder(String fromClass, String toClass,
                                      int start) {
        Cursor cursor = DBAdapter.getInstance().queryShelfFolderBooks(
                fromClass,
                new String[]{toClass});
        int idIndex = -1;
        while (cursor.moveToNext()) {
            if (idIndex == -1) {
                idIndex = cursor.getColumnIndex("id");
            }

            int id = cursor.getInt(idIndex);

            DBAdapter.getInstance().updateShelfOrderInFolderById(id, start++);
        }

        Util.close(cursor);
        return start;
    }

    /**
     * Order matters: the shelf panel is hidden first, then any open folder is closed without
     * moving a book, then the shelf reloads. The option panel is hidden only when no local books
     * remain.
     */
    private void exitDragMode(AnimCallback cancelCallback) {
        hideShelfPanel(true, cancelCallback);
        dropBook((BookInfo) null, (BookDragView) null);
        reloadShelf();
        if (CloudSyncManager.getInstance().getLocalCount() == 0) {
            hideOptionPanel((AnimCallback) null, false);
        }
    }
}
