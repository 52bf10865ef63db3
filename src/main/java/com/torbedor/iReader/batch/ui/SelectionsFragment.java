/*
 * Builds the selection page in code. A title bar holds a back button and the download-manage
 * label. Below it, a body stacks the tab strip, the pager and the bottom action bar over a loading
 * spinner and an error label. SelectionsPresenter loads the data and drives the page through
 * setLoadingState, setSelections, the refresh methods and setBubbleCount. Each refresh ends in
 * updateSelectionState, which reads the counts back from the presenter to set the select-all text,
 * the summary line and the download button. The view fields stay null until onCreateView runs,
 * which is why most public methods check them first.
 */
package com.torbedor.iReader.batch.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torbedor.iReader.batch.adapter.SelectionPagerAdapter;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.slidingBar.SlidingTabStrip;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;

import java.util.List;

import selections.SelectionsPresenter;

/**
 * 选集下载页：分页的章节列表（每页 30 章，第 0 页为全部），底部为全选、统计和下载按钮，
 * 顶部“下载管理”带未完成任务数。数据与下载由 SelectionsPresenter 负责。
 */
public class SelectionsFragment extends BaseFragment<SelectionsPresenter> {
    private SelectionPagerAdapter mPagerAdapter;
    private ZYViewPager mViewPager;
    private SlidingTabStrip mTabStrip;
    private View mContentView;
    private ProgressBar mLoadingView;
    private TextView mErrorView;
    private TextView mManageView;
    private TextView mSelectAllView;
    private TextView mInfoView;
    private TextView mDownloadView;
    private boolean mSelectAll;

    public SelectionsFragment() {
        // The presenter is attached at construction, before onCreateView asks it for the title and
        // the request type.
        setPresenter(new SelectionsPresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        int padding = dip(context, 16);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);

        TitleBar titleBar = new TitleBar(context);
        titleBar.setNavigationIconDefault();
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setTitle(mPresenter.getSelectionsTitle());
        mManageView = text(context, 14, 0xFF222222);
        mManageView.setPadding(padding, 0, padding, 0);
        mManageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.openDownloadFragment();
            }
        });
        TitleBar.LayoutParams manageParams = new TitleBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        manageParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        titleBar.addView(mManageView, manageParams);
        root.addView(titleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout body = new FrameLayout(context);
        // Height 0 with weight 1 makes the body fill whatever space the title bar leaves.
        root.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        mContentView = content;
        // The body is a FrameLayout, so the content, the spinner and the error label overlap in
        // the same area, and setLoadingState chooses which of them shows.
        body.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mTabStrip = new SlidingTabStrip(context);
        content.addView(mTabStrip, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dip(context, 40)));
        mViewPager = new ZYViewPager(context);
        // The pager is created in code with no layout id, so it is given a unique one at runtime.
        mViewPager.setId(View.generateViewId());
        content.addView(mViewPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout bottom = new LinearLayout(context);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        bottom.setPadding(padding, 0, 0, 0);
        mSelectAllView = text(context, 14, 0xFF222222);
        mSelectAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mSelectAll decides the direction: when everything selectable is already
                // selected, the tap sends 0 to clear; otherwise it sends 1 to select.
                mPresenter.setAllChecked(mSelectAll ? 0 : 1, false);
            }
        });
        bottom.addView(mSelectAllView);
        mInfoView = text(context, 12, 0x8C222222);
        mInfoView.setPadding(padding, 0, padding, 0);
        bottom.addView(mInfoView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        mDownloadView = text(context, 15, 0xFFFFFFFF);
        mDownloadView.setGravity(Gravity.CENTER);
        mDownloadView.setBackgroundColor(0xFFE8554D);
        mDownloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Util.inQuickClick()) {
                    mPresenter.download();
                }
            }
        });
        bottom.addView(mDownloadView, new LinearLayout.LayoutParams(dip(context, 120), ViewGroup.LayoutParams.MATCH_PARENT));
        content.addView(bottom, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dip(context, 50)));

        mLoadingView = new ProgressBar(context);
        body.addView(mLoadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mErrorView = text(context, 14, 0x8C222222);
        mErrorView.setGravity(Gravity.CENTER);
        mErrorView.setText("加载失败，点击重试");
        mErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.loadData();
            }
        });
        body.addView(mErrorView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The adapter is created here but is attached to the pager only in setSelections, once
        // data has arrived.
        mPagerAdapter = new SelectionPagerAdapter(mPresenter.getReqType());
        setBubbleCount(0);
        // The page opens with the spinner showing. updateSelectionState runs after the adapter
        // exists, so it can read the adapter's items, which are still empty, leaving the summary
        // blank.
        setLoadingState(true, false);
        updateSelectionState();
        return root;
    }

    private static int dip(Context context, int value) {
        // Converts dp to pixels and truncates through the int cast, e.g. 16dp at a density of 3
        // gives 48.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    private static TextView text(Context context, int sizeDip, int color) {
        TextView textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDip);
        textView.setTextColor(color);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setSingleLine();
        return textView;
    }

    /** loading 时显示加载圈；error 时显示可重试的失败页；两者都为 false 时显示列表 */
    public void setLoadingState(boolean loading, boolean error) {
        // All three views are created together in onCreateView, so checking one is enough to skip
        // calls made before the view exists.
        if (mLoadingView == null) {
            return;
        }
        mLoadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        mErrorView.setVisibility(!loading && error ? View.VISIBLE : View.GONE);
        // Exactly one area shows. Loading shows only the spinner; a finished load with an error
        // shows only the retry label; a finished load without an error shows the content. The
        // content is made INVISIBLE rather than GONE, so it keeps its layout.
        mContentView.setVisibility(!loading && !error ? View.VISIBLE : View.INVISIBLE);
    }

    public void setBubbleCount(int count) {
        if (mManageView != null) {
            // A count of 3 gives "下载管理(3)"; 0 or a negative count gives the plain label.
            mManageView.setText(count > 0 ? "下载管理(" + count + ")" : "下载管理");
        }
    }

    public void setPagerData(List<? extends DownloadData> data) {
        if (mPagerAdapter != null) {
            // Only hands the data to the adapter. It neither attaches the adapter nor refreshes
            // the counts, which setSelections does.
            mPagerAdapter.setData(data);
        }
    }

    public void setSelections(List<? extends DownloadData> data) {
        setPagerData(data);
        // Re-attaches the adapter and rebinds the tab strip on every call. The strip is hidden
        // when there is one page or none.
        mViewPager.setAdapter(mPagerAdapter);
        mTabStrip.setViewPager(mViewPager);
        mTabStrip.setVisibility(mPagerAdapter.getCount() > 1 ? View.VISIBLE : View.GONE);
        updateSelectionState();
    }

    public void refreshPagerAdapter() {
        if (mPagerAdapter == null) {
            return;
        }
        // Tells the adapter its data changed, then redraws each page through refreshPages.
        mPagerAdapter.notifyDataSetChanged();
        refreshPages();
    }

    public void refreshPages() {
        if (mPagerAdapter == null) {
            return;
        }
        for (int i = 0; i < mPagerAdapter.getCount(); i++) {
            mPagerAdapter.refreshPage(i);
        }
        updateSelectionState();
    }

    public void resetBuyButton() {
        if (mDownloadView == null) {
            return;
        }
        int needBuy = mPresenter.getNeedBuyCount();
        // The label switches to buy-and-download when any selected item still needs buying. The
        // button is enabled only when at least one item is selected.
        mDownloadView.setText(needBuy > 0 ? "购买并下载" : "下载");
        mDownloadView.setEnabled(mPresenter.getSelectCount() > 0);
    }

    /** 按 presenter 的统计刷新全选状态、已选数量和大小 */
    public void updateSelectionState() {
        if (mInfoView == null) {
            return;
        }
        int selected = mPresenter.getSelectCount();
        // Items counted as selectable are those in the adapter that are not in state 2.
        int selectable = 0;
        if (mPagerAdapter != null && mPagerAdapter.items != null) {
            for (Object item : mPagerAdapter.items) {
                if (((DownloadData) item).getCheckedStatus() != 2) {
                    selectable++;
                }
            }
        }
        // Example: five items with two downloaded leave three selectable. With three selected,
        // select-all becomes true and the label offers to cancel. With nothing selected it stays
        // false, even when nothing is selectable.
        mSelectAll = selected > 0 && selected >= selectable;
        mSelectAllView.setText(mSelectAll ? "取消全选" : "全选");
        long space = mPresenter.getSelectStorageSpace();
        // The summary is blank with no selection; otherwise it shows the count and the size as
        // formatted by Util.fastFileSizeToM.
        mInfoView.setText(selected > 0 ? "已选" + selected + "集，共" + Util.fastFileSizeToM(space) : "");
        resetBuyButton();
    }
}
