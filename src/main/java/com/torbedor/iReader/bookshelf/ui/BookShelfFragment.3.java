package com.torbedor.iReader.bookshelf.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.sign.DigestLayout;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.OpenBookView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.window.BookShelfMenuHelper;
import com.torbedor.iReader.ui.window.WindowControl;

import app.voice.AudioPlayEntryUtils;
import app.uploadicon.AvatarFrameManager;
import banner.BannerHelper;
import book.BookInfo;
import book.BookState;
import app.bookshelf2.BookShelfAdapter;
import app.bookshelf2.BookshelfManager;
import bookshelf.FolderAdapter;
import app.bookshelf2.ShelfItemMigrator;
import download.DownloadInfo;
import app.util2.NetworkDiagnoser;
import play.BookPlayHelper;
import play.PlayStateUtil;
import app.presenter.BookShelfPresenter;
import app.bookshelf.MainTabConfig;
import app.bookshelf.ShelfDataManager;
import shelfdata.ShelfHelper;
import app.bookshelf.sign.BookshelfSignManager;
import sign.DigestCallback;
import eventcache.ClickStatHelper;
import app.core.StateRecover;
import reader.callback.StatusBarHost;
import app.bookupdate.ChapterUpdater;
import voice.VoicePlayListener;
import app.stats.VoicePlayer;

import java.util.ArrayList;
import java.util.Map;

public class BookShelfFragment extends BaseFragment<BookShelfPresenter>
    implements DigestCallback {

    /**
     * Worked out once when the class loads, from the application context.
     */
    public static final int GRID_VERTICAL_PADDING = Util.dipToPixel2(APP.getAppContext(), 8);
    public static final int GRID_ITEM_PADDING = Util.dipToPixel2(APP.getAppContext(), 8);

    public interface AnimCallback {
        void onConfirm();

        void onCancel();
    }

    // 选择模式常数
    public enum ShelfMode {
        Normal,                // 普通界面模式
        Edit_Normal,         // 编辑模式
        Eidt_Drag             // 拖拽模式
    }

    // 选择模式动画时长
    public long animationDuration = 150L;

    public boolean isEditing = false;

    public int editBarHeight;

    public ArrayList<String> classNames;
    public String className;

    public FrameLayout backgroundLayout;
    public FrameLayout rootLayout;//总的布局

    public RelativeLayout emptyLayout;
    public RelativeLayout topLayout;
    public ViewShelfHeadParent headParent;//书架头部的父布局
    public BookShelfFrameLayout shelfFrame;
    public BookShelfFrameLayout folderFrame;

    public Point firstPoint;
    public int dragTargetIndex;
    public int firstVisibleIndex;

    public ViewGridBookShelf gridShelf;
    public ImageView backIcon;
    public DigestLayout digestLayout;//阅读签

    public BottomRelativeLayout bottomBar;
    public LinearLayout footerLayout;
    public LinearLayout editBar, bottomBar2;
    public LinearLayout menuLayout;

    public ImageView coverImage;
    public Bitmap coverBitmap;
    public OpenBookView openBookView;

    public int openFailCode;
    public String currentFolderTitle;
    public TextView selectAllText;
    public TextView folderNameText;

    public ShelfMode editMode = ShelfMode.Normal;

    public BookInfo selectedBook = null;
    public View emptyView, animatedView;

    public BookImageView animatingView;

    public FolderViewPager folderPager;

    public boolean backHandled = false;
    public boolean folderOpened;

    public WindowControl windowControl;

    public ZYDialog confirmDialog;
    public ZYDialog deleteConfirmDialog;

    public ProgressDialogHelper progressDialog;

    public ImageView backIcon2;
    public BookShelfMenuHelper menuHelper;
    public BookPlayHelper bookShelfHelper;

    public ShelfDataManager bookManager;
    public BookshelfSignManager digestController;
    public View bottomView;
    public TextView hintText;
    public AdProxy adProxy;
    public View bgView;
    public View headerView;

    public boolean dragging;

    public BookShelfAdapter bookAdapter;
    public View editShadowView;

    public PlayTrendsView playTrendsView;
    public boolean firstCreate = true;//首次加载

    public BookState bookOpenTask;
    public boolean animating2 = false;
    public int closeAnimDelay = 0;
    public boolean dataLoaded = false;

    public StatusBarHost hostListener;
    public VoicePlayListener audioListener;//播放状态listener
    public BannerHelper bannerHelper;

    @Override
    public boolean handleMessage(Message msg) {
        boolean ret = false;
        switch (msg.what) {
            case 25:
                ret = true;
                refreshShelfView();
                break;
            case 116:
                ret = true;
                handleShelfDataMessage(msg);
                break;
            case 121:
            // Each pair of codes is handled the same way.
            case 920021:
                ret = true;
                // The download info travels in the message bundle under the key "downloadInfo",
                // not in msg.obj.
                DownloadInfo info = (DownloadInfo) msg.getData().getSerializable("downloadInfo");
                highlightBook(info.filePath, false);
                break;
            case 122:
            case 920022:
                ret = true;
                handleAlreBexResult(msg);
                break;
            case 123:
            case 920026:
                ret = true;
                String bookName = (String) msg.obj;
                APP.showToast(FILE.getNameNoPostfix(bookName) + getResources().getString(R.string.download_complete));
                break;
            case 124:
            case 920024:
                ret = true;
                ShelfHelper.getInstance().refresh();
                onShelfChanged();
                break;
            case 201:
                ret = true;
                showLoadingDialog(APP.getString(R.string.tip_bookshelf_removeAll_book), null);
                break;
            case 202:
                ret = true;
                setEditState(ShelfMode.Normal, null, null);
                progressDialog.dismissDialog();
                break;
            case 203:
                ret = true;
                enterFolderEdit();
                break;
            case 204:
            // Claimed with no action, so these two codes never reach super.handleMessage.
            case 3003:
                ret = true;
                break;
            case 207:
                ret = true;
                reloadShelf();
                progressDialog.dismissDialog();
                break;
            case 208:
                ret = true;
                showLoadingDialog((String) msg.obj, null);
                break;
            case 3002:
                ret = true;
                reloadShelf();
                break;
            case 3004:
                ret = true;
                reloadShelf();
                break;
            case 5055:
                ret = true;
                onAddButtonClick();
                break;
            case 8005:
                ret = true;
                // While a folder is open, its contents reload before the main shelf, so both views
                // show the change.
                if (folderFrame != null && folderFrame.isShown()) {
                    loadFolderBooks(className, true);
                }
                reloadShelf();
                break;
            case 10010:
                ret = true;
                if (folderFrame != null && folderFrame.isShown()) {
                    loadFolderBooks(className, true);
                }
                reloadShelf();
                break;
            // Falls through on purpose: 920006 shows the added-to-shelf toast, then takes the same
            // reload path as 10110 to 10112, which also sets ret.
            case 920006:
                APP.showToast(getString(R.string.add_bookshelf_succ));
            case 10110:
            case 10111:
            case 10112:
                ret = true;
                reloadShelf();
                break;
            case 70100:
                ret = true;
                reloadShelfData();
                break;
            case 910030:
                ret = true;
                onRefreshTabClick();
                break;
            case 920045:
                ret = true;
                closeOpenBookAnim(true, false);
                break;
            case 1111115:
                ret = true;
                showTipAnimation(msg);
                break;
        }
        // Cases that set ret stop here; super.handleMessage runs only for codes this switch does
        // not claim. So adding a case hides that code from the base class.
        return ret || super.handleMessage(msg);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LOG.I("onActivityResult", "BookShelfFragment requestCode " + requestCode);
        try {
            if (openBookView != null && openBookView.getVisibility() == View.VISIBLE) {
                openBookView.clearAnimation();
                openBookView.setVisibility(View.INVISIBLE);
            }
            // A missing intent or a missing extra both count as true.
            boolean isOverStatus = (data != null) ? data.getBooleanExtra("isOverStatus", true) : true;
            switch (requestCode) {
            // With animation on and the open task not yet done, only the fail code is recorded.
            // The close animation is left to the pending task.
            case 4:
                if (openBookView != null) {
                    if (!ConfigMgr.getInstance().getGeneralConfig().mDisableAnimation
                            && (bookOpenTask == null || !bookOpenTask.done)) {
                        animating2 = false;
                        if (data != null) openFailCode = data.getIntExtra("OpenFailCode", 0);
                        else {
                            openFailCode = 0;
                            currentFolderTitle = null;
                        }
                    } else {
                        if (data != null) {
                            openFailCode = data.getIntExtra("OpenFailCode", 0);
                            currentFolderTitle = data.getStringExtra("OpenFailMessage");
                        } else {
                            openFailCode = 0;
                            currentFolderTitle = null;
                        }

                        // The close animation plays only on the shelf tab, outside multi-window
                        // mode, and while StateRecover is in state 2. Otherwise the open-book view
                        // is cleared with no animation.
                        if (MainTabConfig.isShelfPage() && !APP.isInMultiWindowMode && StateRecover.getState() == 2) {
                            animating2 = true;
                            // Lowers the delay from the 1000 set in onCreate to 850 for this close
                            // animation.
                            closeAnimDelay = 850;
                            closeOpenBookAnim(true, isOverStatus);
                        } else
                            clearOpenBookView();
                    }
                }
                updateFolderPosition();
                refreshTimeSort();//更新书籍列表时间
                scheduleDelayedRefresh();
                break;
            case 6:
                if (data != null) {
                    openFailCode = data.getIntExtra("OpenFailCode", 0);
                    currentFolderTitle = data.getStringExtra("OpenFailMessage");
                } else {
                    openFailCode = 0;
                    currentFolderTitle = null;
                }
                refreshTimeSort();
                // The reverse of case 4: here the close animation runs only when animation is
                // disabled and the open task has finished.
                if (ConfigMgr.getInstance().getGeneralConfig().mDisableAnimation
                        && bookOpenTask != null && bookOpenTask.done && !APP.isInMultiWindowMode) {

                    animating2 = true;
                    closeAnimDelay = 850;
                    closeOpenBookAnim(false, false);
                    dropBook((BookInfo) null, (BookDragView) null);
                }
                scheduleDelayedRefresh();
                break;
            case 16:
                reloadShelf();
                break;
            case 19:
                refreshTimeSort();
                break;
            case 8453:
                if (!NetworkDiagnoser.isNetworkUnavailable()) {
                    digestController.requestReadTime(true);//提交阅读时间
                }
                break;
            case 28672:
                if (resultCode == Activity.RESULT_OK) {
                    digestController.reloadSign();
                }
                break;
            default:
                break;
        }
        } catch (Exception e) {
            animating2 = false;
        } finally {
            // Runs even after an exception, so a later onCreate never finds the recovery state 2
            // left over from this result.
            StateRecover.setState(1);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof StatusBarHost) {
            hostListener = ((StatusBarHost) activity);
        }
    }

    /**
     * Each check, in this order, consumes the back press. The first layer that is open wins:
     * player, top panel, overscroll, shelf panel, edit bars, folder, then the delete dialog.
     */
    @Override
    public boolean onBackPress() {
        if (backHandled)
            return true;

        BookPlayHelper temp = bookShelfHelper;
        if (temp != null && temp.onBackPress())
            return true;

        if (isTopPanelShown()) {
            return true;
        }

        if (isOverscrolled()) {
            return true;
        }

        // An open folder consumes back before any panel checks below run.
        if (backHandled || folderOpened)
            return true;

        if (shelfFrame != null && shelfFrame.isShown()) {
            hideShelfPanel(false, null);
            return true;
        }
        if (bottomBar2 != null && bottomBar2.isShown()) {
            resetEditMode();
            return true;
        }
        if (folderFrame != null && folderFrame.isShown()) {
            dropBook((BookInfo) null, (BookDragView) null);
            return true;
        }
        if ((bottomBar != null && bottomBar.isShown()) || (editBar != null && editBar.isShown())) {
            notifyListeners((AnimCallback) null, false);
            return true;
        }
        if (deleteConfirmDialog != null && deleteConfirmDialog.isShowing()) {
            dismissDialogAndRun((Runnable) null);
            return true;
        }

        // Nothing is open, yet back is still swallowed while the open-book close animation is
        // pending.
        return animating2;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialogHelper(getActivity());
        digestController = BookshelfSignManager.getInstance();
        digestController.setListener(this);
        digestController.initSign(getActivity());
        audioListener = new ShelfEventCallback();
        // Registering the voice listener must not abort onCreate. Any Throwable is logged and
        // setup continues.
        try{
            VoicePlayer.getInstance().addListener(audioListener);
        }catch(Throwable e){
            LOG.E("log", e.getMessage());
        }

        // Default close-animation delay. onActivityResult lowers it to 850 before the animations
        // it starts.
        closeAnimDelay = 1000;
        //状态恢复
        if (StateRecover.getState() == 2) {
            long t0 = SPHelperTemp.getInstance().getLong("state_recover_time", 0L);
            long t1 = System.currentTimeMillis();
            if (Math.abs(t1 - t0) < 60000L) {
                StateRecover.setState(1);
            }
            else {
                selectedBook = StateRecover.getRecoveredBook((ActivityBase) getActivity());

                final Handler handler = getHandler();
                (handler == null ? new Handler() : handler).postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        forwardEditMode(BookShelfFragment.this, false, false);
                    }
                }, 20L);
            }
        }
        AvatarFrameManager.getInstance().requestFrameInfo();

        ensureAdProxy();
        refreshAd();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each new view starts from an empty book list in Normal mode, whatever the previous view
        // left behind.
        BookshelfManager.getInstance().clearBooks();
        BookshelfManager.getInstance().setViewMode(ShelfMode.Normal);

        registerFreeModeReceiver();
        firstCreate = true;

        rootLayout = new FrameLayout(getActivity());
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(rootParams);

        backgroundLayout = new FrameLayout(getActivity());
        FrameLayout.LayoutParams backgroundLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        backgroundLayout.setLayoutParams(backgroundLayoutParams);

        headParent = new ViewShelfHeadParent(getActivity());
        FrameLayout.LayoutParams headParentLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        headParent.setLayoutParams(headParentLp);
        headParent.setScrollListener(headScrollListener);
        headParent.init(getActivity());
        headParent.setScrollEnabled(false);
        rootLayout.addView(headParent, headParentLp);

        initGridView();

        // firstVisibleIndex holds the title bar height here. dragTargetIndex holds the head layout
        // height.
        firstVisibleIndex = getResources().getDimensionPixelSize(R.dimen.bookshelf_titlebar_height);
        editBarHeight = getResources().getDimensionPixelSize(R.dimen.bookshelf_editbar_height);
        dragTargetIndex = BookSHUtil.getHeadLayoutHeight();

        ViewHeadLayout headLayout = new ViewHeadLayout(getActivity());
        // Head height is the head layout, plus the title bar, plus the default top padding.
        FrameLayout.LayoutParams headLayoutLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dragTargetIndex + firstVisibleIndex + getResources().getDimensionPixelOffset(R.dimen.bookshelf_default_top_padding));
        headLayout.setLayoutParams(headLayoutLp);
        headParent.addView(headLayout, headLayoutLp);
        headParent.setHeadLayout(headLayout);
        headParent.setGridView(gridShelf);
        gridShelf.setBackgroundDrawable(APP.getResources().getDrawable(R.drawable.theme_statusbar_background_bookshelf));

        //标题栏
        emptyLayout = new RelativeLayout(APP.getAppContext());
        // The search icon is a square as wide and tall as the title bar.
        RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(firstVisibleIndex, firstVisibleIndex);
        lay.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lay.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lay.rightMargin = GRID_ITEM_PADDING;
        lay.bottomMargin = Util.dipToPixel2(getActivity(), 12);
        backIcon = new ImageView(APP.getAppContext());
        backIcon.setImageResource(R.drawable.title_bar_icon_search);
        backIcon.setColorFilter(APP.getResources().getColor(R.color.theme_big_title_color), PorterDuff.Mode.SRC_ATOP);
        backIcon.setOnClickListener(shelfClickListener);
        backIcon.setPadding(GRID_VERTICAL_PADDING / 2, GRID_VERTICAL_PADDING, GRID_VERTICAL_PADDING, GRID_VERTICAL_PADDING / 2);
        emptyLayout.addView(backIcon, lay);

        lay = new RelativeLayout.LayoutParams(firstVisibleIndex, firstVisibleIndex);
        lay.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lay.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lay.bottomMargin = Util.dipToPixel2(getActivity(), 8);
        // Both views are anchored bottom-right. This 56 dp right margin moves the play indicator
        // away from the search icon.
        lay.rightMargin = Util.dipToPixel2(APP.getAppContext(), 56);
        playTrendsView = new PlayTrendsView(getActivity());
        int itemWidth = getResources().getDimensionPixelSize(R.dimen.audio_play_trend_item_width_bookshelf);
        int space = getResources().getDimensionPixelSize(R.dimen.audio_play_trend_itempad);
        int height = getResources().getDimensionPixelSize(R.dimen.audio_play_trend_long);
        playTrendsView.setViewCustom(height, space, itemWidth);
        playTrendsView.setApplyTheme(false);
        playTrendsView.setAnimColor(getResources().getColor(R.color.color_dark_text_secondary));
        playTrendsView.setColorFilter(APP.getResources().getColor(R.color.theme_big_title_color));
        playTrendsView.setPadding(GRID_VERTICAL_PADDING, GRID_VERTICAL_PADDING, GRID_VERTICAL_PADDING / 2, GRID_VERTICAL_PADDING);
        emptyLayout.addView(playTrendsView, lay);
        AudioPlayEntryUtils.addView(playTrendsView);
        //返回键，默认隐藏
        backIcon2 = new ImageView(APP.getAppContext());
        backIcon2.setImageResource(R.drawable.bookshelf_back);
        backIcon2.setOnClickListener(shelfClickListener);
        backIcon2.setColorFilter(APP.getResources().getColor(R.color.theme_big_title_color), PorterDuff.Mode.SRC_ATOP);
        lay = new RelativeLayout.LayoutParams(Util.dipToPixel(getResources(), 54),
                Util.dipToPixel(getResources(), 27));
        lay.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lay.bottomMargin = Util.dipToPixel2(getActivity(), 15);
        emptyLayout.addView(backIcon2, lay);
        backIcon2.setVisibility(View.GONE);
        FrameLayout.LayoutParams lay2;
        // With a transparent status bar, the title bar grows by the status bar height and is
        // padded down by the same amount. This must run before lay2 is built, since lay2 takes the
        // final firstVisibleIndex. applyStatusBarLayout repeats the header offset for later
        // changes.
        if (isTransparentStatusBarAble()) {
            firstVisibleIndex += Util.getStatusBarHeight();
            emptyLayout.setPadding(emptyLayout.getPaddingLeft(),
                    emptyLayout.getPaddingTop() + Util.getStatusBarHeight(),
                    emptyLayout.getPaddingRight(),
                    emptyLayout.getPaddingBottom()
            );
            gridShelf.setHeaderOffset(gridShelf.getExtraHeight() + Util.getStatusBarHeight());
        }
        lay2 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                firstVisibleIndex);
        lay2.gravity = Gravity.TOP;
        rootLayout.addView(emptyLayout, lay2);

        digestLayout = (DigestLayout) headParent.findViewById(R.id.bookshelf_sign);
        digestLayout.refresh(7);
        digestLayout.setClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps that come too fast are ignored, so the digest action does not open twice.
                if (Util.inQuickClick()) {
                    return;
                }

                forwardDigestClick(BookShelfFragment.this, v);
            }
        });
        updateShelfDecoration();
        autoShowGuide();
        ShelfItemMigrator.ensureShelfItems(true);
        // The head recommendation opens only in Normal mode. Otherwise the head is scrolled back
        // to the origin.
        if (digestController.isHeadRecommendEnabled() && editMode == ShelfMode.Normal) {
            gridShelf.smoothScrollToPosition(0);
            headParent.setShelfEnabled(true);
            headParent.openShelf();
        } else {
            headParent.scrollTo(0, 0);
        }

        setScrollListener();
        refreshBackground();
        addJumpToStoreView();
        return rootLayout;
    }

    /**
     * 书架标签被点击：位于顶部时刷新，否则滚回顶部
     */
    private void onRefreshTabClick() {
        Map<String, String> map = new ArrayMap<>();
        map.put("page_type", "tab_bar");
        map.put("cli_res_type", "fn_tab");
        map.put("cli_res_id","0");
        if (gridShelf.isAtTop() && !isEditing) {
            // A net type of -1 shows the update-failed toast and returns before any flag changes.
            // No click event is sent in that case.
            if (Device.getNetType() == -1) {
                APP.showToast(R.string.reminder_update_fail);
                return;
            }
            isEditing = true;
            //更新提示
            if (emptyView == null) {
                emptyView = View.inflate(getActivity(), R.layout.bookshelf_refresh_layout, null);
                animatedView = emptyView.findViewById(R.id.bookshelf_refresh_load_container);
                hintText = (TextView) emptyView.findViewById(R.id.bookshelf_refresh_result_text);
            }
            // It is attached only when it has no parent. Adding a view that already has a parent
            // throws.
            if (emptyView.getParent() == null) {
				animatedView.setVisibility(View.VISIBLE);
				hintText.setVisibility(View.GONE);
                emptyLayout.addView(emptyView);
            }
            //更新数据
            ChapterUpdater.getInstance().setIncludeMagazine(true);
            ChapterUpdater.getInstance().checkChapterUpdates();
            map.put("act_type","refresh");
            updateJumpToStoreVisibility();
        } else {
            gridShelf.smoothScrollToPosition(0);
            map.put("act_type","top");
        }
        // Sent for both branches; act_type tells refresh apart from scroll-to-top.
        BEvent.clickEvent(map,true,null);
    }

    /**
     * 执行搜索
     */
    private void onSearchClicked() {
        // In either edit mode the search icon ends editing, unless the top panel is open. It never
        // launches search in that case.
        if (editMode == ShelfMode.Edit_Normal || editMode == ShelfMode.Eidt_Drag) {
            //编辑模式
            if(isTopPanelShown())
                return;
            notifyListeners((AnimCallback) null, false);
        } else {
            ClickStatHelper.report("search", "", "", "", "", "");
            PluginFactory.launchSearchPlugin(getActivity(), 1);
        }
    }

    private void stopCurrentPlay() {
        if (bookShelfHelper != null && PlayStateUtil.isPlaying()) {
            bookShelfHelper.stopPlay();
        }
    }

    /**
     * The ImageView drops the bitmap before it is recycled, so it never draws a recycled bitmap.
     * coverImage must be non-null.
     */
    private void releaseCoverBitmap() {
        coverImage.setImageBitmap(null);
        if (coverBitmap != null) {
            if (!coverBitmap.isRecycled()) {
            	coverBitmap.recycle();
            }
            coverBitmap = null;
        }
    }

    private void refreshTitle() {
        ViewGridFolder grid = getCurrentFolderView();
        if (grid != null && grid.isShown()) {
            updateSelectAllButton();
            updateFolderTitle(grid.getFolderName());
        }
    }

    private void updateSelectAllButton() {
    	// May run before the select-all text exists.
    	if (selectAllText == null) {
    		return ;
    	}
        if (editMode == ShelfMode.Edit_Normal || editMode == ShelfMode.Eidt_Drag) {
            selectAllText.setVisibility(View.VISIBLE);
            FolderAdapter adapter = getFolderAdapter();
            if (adapter != null) {
                if (adapter.allSelected()) {
                    selectAllText.setText(R.string.public_cancel_select_all);
                } else {
                    selectAllText.setText(R.string.public_select_all);
                }
            }
        } else {
            selectAllText.setVisibility(View.GONE);
        }
    }

    private void applyStatusBarLayout() {
    	// Failures while rebuilding the activity's status bar view are ignored, so the layout
    	// below still updates.
    	try {
			if (getActivity() != null && getActivity() instanceof ActivityBookShelf) {
				ActivityBookShelf localActivityBookShelf = (ActivityBookShelf) getActivity();
				localActivityBookShelf.initStatusBarView();
			}

		} catch (Throwable e) {
		}
        int currentMode = FreeControl.getInstance().getCurrentMode();
        headParent.init(getActivity());
        // The header offset includes the status bar height only when the status bar is
        // transparent. It must match what onCreateView set up.
        if (((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
            gridShelf.refreshHeaderPadding();
            gridShelf.setHeaderOffset(gridShelf.getExtraHeight() + Util.getStatusBarHeight());
        } else {
            gridShelf.refreshHeaderPadding();
            gridShelf.setHeaderOffset(gridShelf.getExtraHeight());
        }

        // Mode 1 hides the bottom part of the digest layout; every other mode shows it.
        if (currentMode == 1) {
            digestLayout.setBottomVisibility(View.GONE);
        } else {
            digestLayout.setBottomVisibility(View.VISIBLE);
        }
    }

    private void scheduleDelayedRefresh() {
        // Posts only while the fragment is showing. Network state is checked when the 1 s delay
        // ends, not when it is posted.
        if (isShowing()) {
            final Handler handler0 = getHandler();
            (handler0 == null ? new Handler() : handler0).postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!NetworkDiagnoser.isNetworkUnavailable()) {
                    	digestController.requestReadTime(true);//提交阅读时间
                    }
                }
            }, 1000L);
        }
    }

    @Override
    public View findViewById(int id) {
        // Searches only this fragment's views. It finds nothing useful before onCreateView has set
        // rootLayout.
        return rootLayout.findViewById(id);
    }
}
