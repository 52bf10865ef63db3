/*
 * A fragment that shows downloaded and in-progress items on two pages of a view pager, switched by
 * a sliding tab strip placed in the title bar, and acts as the view for DownloadPresenter. The
 * presenter fills the pages through the public show/update methods. User actions from the manage
 * bars, the delete bar and the downloading adapter's callbacks go back to the presenter. The tabs
 * list is built in onViewCreated and indexed by TAB_DOWNLOADED and TAB_DOWNLOADING, so most
 * methods must not run before the view exists. The currentPage field is written by the page
 * listener and by restored state, and read by back handling and progress updates. Manage mode on
 * the downloaded page has animated entry and exit, and separate non-animated resets for back press
 * and page changes.
 */
package com.torbedor.iReader.batch.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.batch.adapter.DownloadPagerAdapter;
import com.torbedor.iReader.batch.adapter.DownloadedAdapter;
import com.torbedor.iReader.batch.adapter.DownloadingAdapter;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.ui.view.DeleteView;
import com.torbedor.iReader.batch.ui.view.ManageView;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.slidingBar.SlidingTabStrip;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;

import java.util.ArrayList;
import java.util.List;

import tracking.DownloadActions;

import tab.DownloadTab;

import download2.DownloadListener;

import selections.DownloadPresenter;

/**
 * Implements DownloadListener so the downloading adapter can report finished and failed items back
 * here; the presenter is created in the constructor so it already exists when onViewCreated hands
 * it to the adapters.
 */
public class DownloadFragment extends BaseFragment<DownloadPresenter> implements DownloadListener {

    public static final String TAG = DownloadFragment.class.getSimpleName();
    public ZYViewPager viewPager;
    public SlidingTabStrip slidingTabStrip;
    public TitleBar titleBar;
    /**
     * Null until onViewCreated builds it, which is why the state save and restore methods check
     * for null. Index 0 holds the downloaded tab and index 1 the downloading tab, matching the two
     * constants below.
     */
    public List<DownloadTab> tabs;

    /**
     * Used both as list indices into tabs and as ViewPager page numbers, so the order in which
     * onViewCreated adds tabs must keep these values.
     */
    public static final int TAB_DOWNLOADED = 0;
    public static final int TAB_DOWNLOADING = 1;
    /**
     * Starts at 0 and is then updated by onPageScrolled, so it follows the pager rather than the
     * setCurrentItem call in onViewCreated. It is also restored from the "viewpager" key.
     */
    public int currentPage;

    public DownloadFragment() {
        setPresenter(new DownloadPresenter(this));
    }

    @Override
    public boolean onBackPress() {
        // 已下载页处于管理状态时，返回键先退出管理状态
        if (currentPage == TAB_DOWNLOADED && tabs.get(TAB_DOWNLOADED).getManageView().isManaging()) {
            // The existing comment gives the reason; the reset is done directly with no animation,
            // and returning true stops the base class from also handling the back press.
            tabs.get(TAB_DOWNLOADED).getManageView().exitManage();
            tabs.get(TAB_DOWNLOADED).getManageView().resetSelectAll();
            ((DownloadedAdapter) tabs.get(TAB_DOWNLOADED).getRecyclerView().getAdapter()).setEditMode(false);
            tabs.get(TAB_DOWNLOADED).getDeleteView().setCount(0);
            tabs.get(TAB_DOWNLOADED).getDeleteView().setVisibility(View.GONE);
            return true;
        }
        return super.onBackPress();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_download, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving can happen before onViewCreated has built the tabs; in that case only the base
        // state is written.
        if (tabs == null) {
            return;
        }

        for (int i = 0; i < tabs.size(); i++) {
            DownloadTab tab = tabs.get(i);
            RecyclerView recyclerView = tab.getRecyclerView();
            // getChildAt(getChildCount() - 1) below needs at least one laid-out child, so empty or
            // hidden lists save nothing and read back as 0 on restore.
            if (recyclerView == null || recyclerView.getChildCount() == 0) {
                continue;
            }
            int childBottom = recyclerView.getChildAt(recyclerView.getChildCount() - 1).getBottom();
            // Gap between the list's bottom and its last child's bottom. For example, a list
            // bottom of 1800 and a last child bottom of 1950 gives -150. onViewStateRestored later
            // passes this value to scrollBy.
            int scrollY = recyclerView.getBottom() - childBottom;
            outState.putInt("RecyclerView" + String.valueOf(i) + "ScrollY", scrollY);

            // The cast assumes every tab's list uses a LinearLayoutManager;
            // findLastVisibleItemPosition returns RecyclerView.NO_POSITION (-1) when nothing is
            // visible.
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            outState.putInt("RecyclerView" + String.valueOf(i) + "lastPosition", lastVisiblePosition);
        }

        // Saved after the per-list keys and read back first in onViewStateRestored.
        outState.putInt("viewpager", currentPage);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        titleBar = (TitleBar) findViewById(R.id.public_title);
        titleBar.setNavigationIconDefault();
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setImmersive(getIsImmersive());

        // The tab strip is built in code rather than inflated, then added to the title bar centred
        // horizontally with wrap-content size.
        slidingTabStrip = new SlidingTabStrip(getActivity());
        slidingTabStrip.setIndicatorColor(ContextCompat.getColor(getActivity(), R.color.sliding_tab_rip_indicator_color));
        slidingTabStrip.setBottomBorderColor(ContextCompat.getColor(getActivity(), R.color.transparent));
        slidingTabStrip.setBottomBorderHeight(this.getResources().getDimensionPixelSize(R.dimen.sliding_tab_strip_bottom_border_height));
        slidingTabStrip.setIndicatorHeight(this.getResources().getDimensionPixelSize(R.dimen.sliding_tab_strip_indicator_height));
        slidingTabStrip.setTabPaddingLeftRight(this.getResources().getDimensionPixelSize(R.dimen.sliding_tab_strip_text_padding));
        slidingTabStrip.enableExpand(true);

        TitleBar.LayoutParams layoutParams = new TitleBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        titleBar.addView(slidingTabStrip, layoutParams);

        viewPager = (ZYViewPager) findViewById(R.id.view_pager);
        tabs = new ArrayList<>();
        DownloadedAdapter downloadedAdapter = new DownloadedAdapter(getActivity(), mPresenter);
        DownloadingAdapter downloadingAdapter = new DownloadingAdapter(mPresenter);
        // add(index, element) on an empty ArrayList must go in ascending order: adding
        // TAB_DOWNLOADING (1) first would throw IndexOutOfBoundsException.
        tabs.add(TAB_DOWNLOADED, new DownloadTab(getActivity(), "已下载", downloadedAdapter));
        tabs.add(TAB_DOWNLOADING, new DownloadTab(getActivity(), "下载中", downloadingAdapter));
        // showDownloadingList registers the same listener again each time it gets a non-empty
        // list.
        downloadingAdapter.setListener(this);
        DownloadPagerAdapter downloadPagerAdapter = new DownloadPagerAdapter(tabs, 1);
        viewPager.setAdapter(downloadPagerAdapter);
        // A limit equal to the tab count (2) keeps both pages alive, so the show/update methods
        // can touch either tab's views whichever page is on screen.
        viewPager.setOffscreenPageLimit(tabs.size());
        slidingTabStrip.setViewPager(viewPager);
        slidingTabStrip.setTabTextSize(16);
        // Both delete bars start hidden; only enterEditMode shows the downloaded one again.
        tabs.get(TAB_DOWNLOADED).getDeleteView().setCount(0);
        tabs.get(TAB_DOWNLOADED).getDeleteView().setVisibility(View.GONE);
        tabs.get(TAB_DOWNLOADING).getDeleteView().setVisibility(View.GONE);
        // Must run after the tabs list is filled, since setTabListeners indexes both tabs.
        setTabListeners();
        // The screen opens on the downloading page; currentPage catches up through onPageScrolled.
        viewPager.setCurrentItem(TAB_DOWNLOADING);
    }

    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // The tabs are built in onViewCreated; before that there is nothing to restore.
        // 新打开(没有保存的状态)时也没有要恢复的
        if (tabs == null || tabs.isEmpty() || savedInstanceState == null) {
            return;
        }

        // If the key is missing, the current value is kept.
        currentPage = savedInstanceState.getInt("viewpager", currentPage);
        if (viewPager.getAdapter() != null) {
            viewPager.setCurrentItem(currentPage);
            viewPager.getAdapter().notifyDataSetChanged();
        }

        // Two delayed passes run in order: at 100 ms each visible list scrolls to its saved last
        // position, and at 200 ms the saved offset is added on top. Lists hidden by an empty state
        // are skipped in both passes.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The runnable runs later on the handler, so tabs is checked again rather than
                // relying on the check above.
                if (tabs == null) {
                    return;
                }
                for (int i = 0; i < tabs.size(); i++) {
                    DownloadTab tab = tabs.get(i);
                    if (tab == null) {
                        continue;
                    }
                    RecyclerView recyclerView = tab.getRecyclerView();
                    if (recyclerView == null || recyclerView.getVisibility() != View.VISIBLE) {
                        continue;
                    }
                    // Keys that were never saved, such as for a list that had no children, read as
                    // 0, so that list scrolls to position 0.
                    recyclerView.scrollToPosition(savedInstanceState.getInt("RecyclerView" + String.valueOf(i) + "lastPosition"));
                }
            }
        }, 100);

        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (tabs == null) {
                    return;
                }
                for (int i = 0; i < tabs.size(); i++) {
                    DownloadTab tab = tabs.get(i);
                    if (tab == null) {
                        continue;
                    }
                    RecyclerView recyclerView = tab.getRecyclerView();
                    if (recyclerView == null || recyclerView.getVisibility() != View.VISIBLE) {
                        continue;
                    }
                    // The saved ScrollY can be negative, as in the -150 example above, and is
                    // passed to scrollBy unchanged.
                    recyclerView.scrollBy(0, savedInstanceState.getInt("RecyclerView" + String.valueOf(i) + "ScrollY"));
                }
            }
        }, 200);
    }

    /**
     * Wires the page listener, tab clicks, the shared manage listener for both tabs and the delete
     * bar click. Every part reads tabs, so this is called only from onViewCreated after the tabs
     * exist.
     */
    private void setTabListeners() {
        slidingTabStrip.setDelegatePageListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // ViewPager reports the page at the left edge. During a drag from page 1 toward
                // page 0 the position is already 0 while the offset is below 1, so currentPage
                // changes before the swipe settles.
                boolean pageChanged = currentPage != position;
                currentPage = position;

                // The tab-tracking call fires only when the page changes.
                if (pageChanged) {
                    // A presenter batch type of 28 selects the cartoon variant of each tracking
                    // call; the same test picks the empty-state texts further down.
                    if (28 == mPresenter.getBatchType()) {
                        DownloadActions.trackCartoonTab(position);
                    } else {
                        DownloadActions.trackTab(position);
                    }
                }

                // 切换时要退出编辑模式
                if (tabs.get(TAB_DOWNLOADED).getManageView().isManaging()) {
                    // This sits outside the pageChanged test, so any scroll callback while
                    // managing resets manage mode with no animation. The adapter's checked count
                    // is cleared too, which the back-press path does not do.
                    tabs.get(TAB_DOWNLOADED).getManageView().exitManage();
                    tabs.get(TAB_DOWNLOADED).getManageView().resetSelectAll();
                    ((DownloadedAdapter) tabs.get(TAB_DOWNLOADED).getRecyclerView().getAdapter()).setEditMode(false);
                    ((DownloadedAdapter) tabs.get(TAB_DOWNLOADED).getRecyclerView().getAdapter()).resetCheckedCount();
                    tabs.get(TAB_DOWNLOADED).getDeleteView().setCount(0);
                    tabs.get(TAB_DOWNLOADED).getDeleteView().setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }
        });

        slidingTabStrip.setDelegateTabClickListener(new SlidingTabStrip.TabClickListener() {
            @Override
            public void onTabClick(int pos) {
                if (viewPager.getCurrentItem() != pos) {
                    // With only two tabs the distance between pages is at most 1, so a tab click
                    // always scrolls smoothly.
                    boolean smoothScroll = Math.abs(viewPager.getCurrentItem() - pos) <= 2;
                    viewPager.setCurrentItem(pos, smoothScroll);
                }
            }
        });

        // Both manage views share one listener, and each callback acts on a fixed tab by its
        // constant rather than on the view that fired it.
        tabs.get(TAB_DOWNLOADED).getManageView().setManageListener(manageListener);
        tabs.get(TAB_DOWNLOADING).getManageView().setManageListener(manageListener);

        tabs.get(TAB_DOWNLOADED).getDeleteView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter's full item list goes to the presenter; no filtering by checked
                // state happens here.
                List data = ((DownloadedAdapter) tabs.get(TAB_DOWNLOADED).getRecyclerView().getAdapter()).getItems();
                mPresenter.deleteDownloaded(data);

                if (28 == mPresenter.getBatchType()) {
                    DownloadActions.trackDelete();
                }

            }
        });
    }

    /**
     * Callbacks from the manage views on both tabs. Select-all and hide-manage work on the
     * downloaded tab, clear-all on the downloading tab, and retry and stop go to the presenter.
     */
    public final ManageView.ManageListener manageListener = new ManageView.ManageListener() {

        @Override
        public void onSelectAll(boolean selectAll) {
            RecyclerView recyclerView = tabs.get(TAB_DOWNLOADED).getRecyclerView();
            final DownloadedAdapter adapter = (DownloadedAdapter) recyclerView.getAdapter();
            // The adapter's model is updated first. Visible rows then get their checkbox state set
            // directly (1 when selecting all, 0 otherwise), and the full rebind follows 200 ms
            // later.
            adapter.selectAll(selectAll);

            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int firstPosition = linearLayoutManager.findFirstVisibleItemPosition();
            int lastPosition = linearLayoutManager.findLastVisibleItemPosition();
            // With an empty list both positions are NO_POSITION (-1). The loop then runs once with
            // i = -1, findViewByPosition returns null, and that pass is skipped.
            for (int i = firstPosition; i <= lastPosition; i++) {
                View view = linearLayoutManager.findViewByPosition(i);
                if (view == null) {
                    continue;
                }
                ThreeStateCheckBox cbDownload = view.findViewById(R.id.cb_download);
                cbDownload.setState(selectAll ? 1 : 0);
            }

            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            }, 200);
        }

        @Override
        public void onClearAll() {
            // Tracking happens before the dialog, so it is counted even when the user cancels.
            if (28 == mPresenter.getBatchType()) {
                DownloadActions.trackClearAll();
            }

            APP.showDialog(APP.getString(R.string.ask_tital), APP.getString(R.string.warn_download_clear_all), R.array.alert_btn_clear,
                    new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int which, Object obj) {
                            // Button code 12 returns with no action. Code 11 empties the
                            // downloading adapter before the presenter clears its side. Any other
                            // code does nothing.
                            if (which == 12) {
                                return;
                            } else if (Boolean.valueOf(which == 11)) {
                                ((DownloadingAdapter) tabs.get(TAB_DOWNLOADING).getRecyclerView().getAdapter()).clear();
                                mPresenter.clearDownloading();
                            }
                        }
                    }, null
            );
        }

        @Override
        public void onShowManage() {
            // The adapter switches into edit mode only when the first visible row's animation
            // ends, not at this call.
            enterEditMode();

            if (28 == mPresenter.getBatchType()) {
                DownloadActions.trackManage();
            }

        }

        @Override
        public void onHideManage() {
            // The animation flips the adapter out of edit mode later, while the checked count and
            // select-all state are reset immediately.
            exitEditMode();
            ((DownloadedAdapter) tabs.get(TAB_DOWNLOADED).getRecyclerView().getAdapter()).resetCheckedCount();
            tabs.get(TAB_DOWNLOADED).getManageView().resetSelectAll();
        }

        @Override
        public void onRetry() {
            // When Util.inQuickClick() reports true, the tap is dropped before any tracking or
            // presenter call; onStop uses the same guard.
            if (Util.inQuickClick()) {
                return;
            }

            if (28 == mPresenter.getBatchType()) {
                DownloadActions.trackRetry();
            }

            mPresenter.retryAll();
        }

        @Override
        public void onStop() {
            if (Util.inQuickClick()) {
                return;
            }

            if (28 == mPresenter.getBatchType()) {
                DownloadActions.trackStop();
            }

            mPresenter.stopAll();
        }
    };

    /**
     * Shows or hides the progress dialog; its text is the delete-process message.
     */
    public void showLoading(boolean show) {
        if (show) {
            showProgressDialog(getString(R.string.message_delete_process));
        } else {
            hideProgressDialog();
        }
    }

    public void setEditable(boolean editable) {
        tabs.get(TAB_DOWNLOADED).getManageView().setEditable(editable);
    }

    /**
     * Any exception is logged instead of thrown; for example, a call before onViewCreated fails on
     * the null tabs list with a NullPointerException that ends up here.
     */
    public void updatePauseOrStartButton(boolean byUser) {
        try {
            tabs.get(TAB_DOWNLOADING).getManageView().updatePauseOrStartButton(byUser);
        } catch (Exception e) {
            LOG.E(TAG, "updatePauseOrStartButton " + e.getMessage());
        }
    }

    public DownloadTab getDownloadingTab() {
        return tabs.get(TAB_DOWNLOADING);
    }

    @Override
    public void onDownloadSuccess(DownloadData downloadData) {
        mPresenter.onDownloadSuccess(downloadData);
    }

    @Override
    public void onDownloadFailure(DownloadData downloadData) {
        ((DownloadingAdapter) tabs.get(TAB_DOWNLOADING).getRecyclerView().getAdapter()).removeItem(downloadData);
        mPresenter.onDownloadFailure(downloadData);
    }

    /**
     * Swaps the downloaded page to its empty view and zeroes and hides the delete bar; the empty
     * text depends on whether the batch type is 28.
     */
    public void showDownloadedEmpty() {
        tabs.get(TAB_DOWNLOADED).getRecyclerView().setVisibility(View.GONE);
        tabs.get(TAB_DOWNLOADED).getManageView().setVisibility(View.GONE);
        tabs.get(TAB_DOWNLOADED).getDeleteView().setCount(0);
        tabs.get(TAB_DOWNLOADED).getDeleteView().setVisibility(View.GONE);
        tabs.get(TAB_DOWNLOADED).getEmptyView().setVisibility(View.VISIBLE);
        tabs.get(TAB_DOWNLOADED).getEmptyView().setEmptyText(getString(28 == mPresenter.getBatchType() ? R.string.downloaded_cartoon_empty : R.string.downloaded_empty));
    }

    /**
     * Same swap as showDownloadedEmpty, applied to the downloading page with its own empty texts.
     */
    public void showDownloadingEmpty() {
        tabs.get(TAB_DOWNLOADING).getRecyclerView().setVisibility(View.GONE);
        tabs.get(TAB_DOWNLOADING).getManageView().setVisibility(View.GONE);
        tabs.get(TAB_DOWNLOADING).getDeleteView().setCount(0);
        tabs.get(TAB_DOWNLOADING).getDeleteView().setVisibility(View.GONE);
        tabs.get(TAB_DOWNLOADING).getEmptyView().setVisibility(View.VISIBLE);
        tabs.get(TAB_DOWNLOADING).getEmptyView().setEmptyText(getString(28 == mPresenter.getBatchType() ? R.string.downloading_cartoon_empty : R.string.downloading_empty));
    }

    /**
     * For a non-empty list the page is shown and the select-all flag is passed into setItems. The
     * adapter's checked count is then copied to the delete bar and only afterwards reset, so that
     * order must be kept. An empty list switches the page to the empty view.
     */
    public void showDownloadedList(List<? extends DownloadData> data, String info) {
        if (!data.isEmpty()) {
            tabs.get(TAB_DOWNLOADED).getRecyclerView().setVisibility(View.VISIBLE);
            tabs.get(TAB_DOWNLOADED).getManageView().setVisibility(View.VISIBLE);
            tabs.get(TAB_DOWNLOADED).getEmptyView().setVisibility(View.GONE);
            if (tabs.get(TAB_DOWNLOADED).getDeleteView().getVisibility() == View.VISIBLE && tabs.get(TAB_DOWNLOADED).getManageView().isSelectAll()) {
                tabs.get(TAB_DOWNLOADED).getDeleteView().setCount(data.size());
            }
            DownloadedAdapter downloadedAdapter = (DownloadedAdapter) tabs.get(TAB_DOWNLOADED).getRecyclerView().getAdapter();
            downloadedAdapter.setItems(data, tabs.get(TAB_DOWNLOADED).getManageView().isSelectAll());
            downloadedAdapter.notifyDataSetChanged();
            tabs.get(TAB_DOWNLOADED).getDeleteView().setCount(downloadedAdapter.getCheckedCount());
            downloadedAdapter.resetCheckedCount();
            // The manage bar gets the item count, the presenter's info string and the batch type.
            tabs.get(TAB_DOWNLOADED).getManageView().setInfo(data.size(), info, mPresenter.getBatchType());
        } else {
            tabs.get(TAB_DOWNLOADED).getRecyclerView().setVisibility(View.GONE);
            tabs.get(TAB_DOWNLOADED).getManageView().setVisibility(View.GONE);
            tabs.get(TAB_DOWNLOADED).getEmptyView().setVisibility(View.VISIBLE);
            tabs.get(TAB_DOWNLOADED).getEmptyView().setEmptyText(getString(28 == mPresenter.getBatchType() ? R.string.downloaded_cartoon_empty : R.string.downloaded_empty));
            tabs.get(TAB_DOWNLOADED).getDeleteView().setVisibility(View.GONE);
        }
    }

    public void setDownloadedCount(int count) {
        // Negative counts are ignored; 0 is accepted and clears the bar's count.
        if (count >= 0) {
            tabs.get(TAB_DOWNLOADED).getDeleteView().setCount(count);
        }
    }

    /**
     * A non-empty list shows the page and hands the items to the adapter; an empty one shows the
     * empty view and leaves the delete bar as it is.
     */
    public void showDownloadingList(List<? extends DownloadData> data) {
        if (!data.isEmpty()) {
            tabs.get(TAB_DOWNLOADING).getRecyclerView().setVisibility(View.VISIBLE);
            tabs.get(TAB_DOWNLOADING).getManageView().setVisibility(View.VISIBLE);
            tabs.get(TAB_DOWNLOADING).getEmptyView().setVisibility(View.GONE);
            DownloadingAdapter downloadingAdapter = (DownloadingAdapter) tabs.get(TAB_DOWNLOADING).getRecyclerView().getAdapter();
            downloadingAdapter.setListener(this);
            downloadingAdapter.setItems(data);
        } else {
            tabs.get(TAB_DOWNLOADING).getRecyclerView().setVisibility(View.GONE);
            tabs.get(TAB_DOWNLOADING).getManageView().setVisibility(View.GONE);
            tabs.get(TAB_DOWNLOADING).getEmptyView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Forwards one task's speed, status and progress to the downloading adapter by key. Updates
     * with status 1 are dropped while another page is current: on page 0, status 1 is dropped
     * while status 2 passes. Every update is dropped while the list is hidden.
     */
    public void updateDownloadingProgress(String key, int speed, int status, int progress) {
        // 不在下载中的 Tab 栏时，状态为 1 的进度不更新
        if (currentPage != TAB_DOWNLOADING && 1 == status) {
            return;
        }
        // 当前没有下载中的任务
        if (tabs.get(TAB_DOWNLOADING).getRecyclerView().getVisibility() != View.VISIBLE) {
            return;
        }
        DownloadingAdapter downloadingAdapter = (DownloadingAdapter) tabs.get(TAB_DOWNLOADING).getRecyclerView().getAdapter();
        downloadingAdapter.updateStatus(key, speed, status, progress);
    }

    private void enterEditMode() {
        if (tabs.get(TAB_DOWNLOADED) == null || tabs.get(TAB_DOWNLOADED).getRecyclerView() == null) {
            return;
        }

        // Only rows with attached views are animated; rows bound later take their look from the
        // adapter once it is in edit mode.
        LinearLayoutManager layoutManager = (LinearLayoutManager) tabs.get(TAB_DOWNLOADED).getRecyclerView().getLayoutManager();
        final int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
        final int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
        for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
            final int position = i;
            View view = layoutManager.findViewByPosition(i);
            if (view == null) {
                continue;
            }

            final ThreeStateCheckBox cbDownload = view.findViewById(R.id.cb_download);
            LinearLayout llDownloadContent = view.findViewById(R.id.ll_download_content);
            cbDownload.setVisibility(View.VISIBLE);
            // The checkbox is made visible but transparent so the fade-in below starts from
            // nothing.
            cbDownload.setAlpha(0f);

            // The content slides right by the download_manage_view_height dimension, making room
            // for the checkbox.
            ObjectAnimator slideAnimator = ObjectAnimator.ofFloat(llDownloadContent, "translationX", 0f, getResources().getDimensionPixelSize(R.dimen.download_manage_view_height));
            ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(cbDownload, "scaleX", 0f, 1f);
            ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(cbDownload, "scaleY", 0f, 1f);
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(cbDownload, "alpha", 0f, 1f);
            // AnimatorSet.setDuration(200) below overrides each child's duration but keeps these
            // delays, so the checkbox grows and fades in from 100 ms to 300 ms while the slide
            // runs from 0 to 200 ms.
            scaleXAnimator.setStartDelay(100);
            scaleYAnimator.setStartDelay(100);
            alphaAnimator.setStartDelay(100);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(slideAnimator, scaleXAnimator, scaleYAnimator, alphaAnimator);
            animatorSet.setDuration(200);
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    mPresenter.setAnimating(true);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Only the row at the first visible position switches the adapter into edit
                    // mode, so the switch happens once per entry rather than once per row, after
                    // that row's animation.
                    if (position == firstVisiblePosition) {
                        ((DownloadedAdapter) tabs.get(TAB_DOWNLOADED).getRecyclerView().getAdapter()).setEditMode(true);
                    }

                    mPresenter.setAnimating(false);
                    cbDownload.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    if (position == firstVisiblePosition) {
                        ((DownloadedAdapter) tabs.get(TAB_DOWNLOADED).getRecyclerView().getAdapter()).setEditMode(true);
                    }

                    mPresenter.setAnimating(false);
                    cbDownload.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            animatorSet.start();
        }

        final DeleteView deleteView = tabs.get(TAB_DOWNLOADED).getDeleteView();
        deleteView.setVisibility(View.VISIBLE);
        // The delete bar is made visible first, then slides up from an offset equal to its height
        // to 0 over 200 ms. Both end and cancel keep it visible.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(deleteView, "translationY", getResources().getDimensionPixelSize(R.dimen.download_delete_view_height), 0f).setDuration(200);
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                deleteView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                deleteView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        objectAnimator.start();
    }

    private void exitEditMode() {
        if (tabs.get(TAB_DOWNLOADED) == null || tabs.get(TAB_DOWNLOADED).getRecyclerView() == null) {
            return;
        }
        // Mirrors enterEditMode: the checkboxes shrink and fade while the content slides back to
        // 0, all within 200 ms and with no start delay. The checkboxes are left at alpha 0 rather
        // than hidden.
        LinearLayoutManager layoutManager = (LinearLayoutManager) tabs.get(TAB_DOWNLOADED).getRecyclerView().getLayoutManager();
        final int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
        final int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
        for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
            final int position = i;
            View view = layoutManager.findViewByPosition(i);
            if (view == null) {
                continue;
            }

            ThreeStateCheckBox cbDownload = view.findViewById(R.id.cb_download);
            LinearLayout llDownloadContent = view.findViewById(R.id.ll_download_content);

            ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(cbDownload, "scaleX", 1f, 0f);
            ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(cbDownload, "scaleY", 1f, 0f);
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(cbDownload, "alpha", 1f, 0f);
            ObjectAnimator slideAnimator = ObjectAnimator.ofFloat(llDownloadContent, "translationX", getResources().getDimensionPixelSize(R.dimen.download_manage_view_height), 0f);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(scaleXAnimator, scaleYAnimator, alphaAnimator, slideAnimator);
            animatorSet.setDuration(200);

            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    mPresenter.setAnimating(true);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Again only the first visible row's animation ends edit mode in the adapter.
                    if (position == firstVisiblePosition) {
                        ((DownloadedAdapter) tabs.get(TAB_DOWNLOADED).getRecyclerView().getAdapter()).setEditMode(false);
                    }

                    mPresenter.setAnimating(false);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    if (position == firstVisiblePosition) {
                        ((DownloadedAdapter) tabs.get(TAB_DOWNLOADED).getRecyclerView().getAdapter()).setEditMode(false);
                    }

                    mPresenter.setAnimating(false);
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            animatorSet.start();
        }

        final DeleteView deleteView = tabs.get(TAB_DOWNLOADED).getDeleteView();
        // The bar slides down by its own height, and it is set to GONE only once the slide ends or
        // is cancelled, so it stays visible while moving.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(deleteView, "translationY", 0f, getResources().getDimensionPixelSize(R.dimen.download_delete_view_height));
        objectAnimator.setDuration(200).addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                deleteView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                deleteView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        objectAnimator.start();
    }

}
