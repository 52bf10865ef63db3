/*
 * Grid screen for little videos that leaves the data and loading to its presenter. It binds the
 * presenter's list into a two-column adapter and turns scroll stops, pull-to-refresh and retry
 * taps into presenter calls. It exposes stopRefresh and onError, which end the refresh spinner and
 * update the loading view.
 */
package com.draralio.sdk.ui.littlevideo;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.draralio.sdk.common.ui.inter.OnItemClickListener;
import com.draralio.sdk.common.ui.mvp.YLBaseFragment;
import com.draralio.sdk.common.ui.recycle.BaseViewHolder;
import com.draralio.sdk.common.ui.recycle.IViewHolderCreator;
import com.draralio.sdk.common.ui.recycle.YLRecycleAdapter;
import com.draralio.sdk.data.entity.MediaInfo;
import com.draralio.sdk.ui.R;
import com.draralio.sdk.ui.search.result.SearchResultHolder;
import com.draralio.sdk.uibase.ui.widget.LoadingView;

/**
 * 小视频流: 两列封面, 下拉刷新, 滑到底部附近加载下一页, 点开进入竖版播放页
 */
public class KSLittleVideoFragment extends YLBaseFragment<KSLittleVideoPresenter> {
    /**
     * Created in initView; onViewCreated uses it, so initView must already have run by then.
     */
    YLRecycleAdapter<MediaInfo> adapter;
    private SwipeRefreshLayout mRefresh;
    private LoadingView mLoadingView;

    /**
     * Stores the show_search flag in the fragment arguments.
     */
    public static KSLittleVideoFragment newInstance(boolean showSearch) {
        KSLittleVideoFragment fragment = new KSLittleVideoFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("show_search", showSearch);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater) {
        // Inflated with a null root, so the layout's own root layout_ attributes are not applied
        // from a parent here.
        return inflater.inflate(R.layout.yl_fragment_little_video, null);
    }

    @Override
    public void initView(View viewRoot) {
        mRefresh = viewRoot.findViewById(R.id.refresh_layout);
        mLoadingView = viewRoot.findViewById(R.id.loading_view);
        RecyclerView recycler = viewRoot.findViewById(R.id.rv_video);
        final GridLayoutManager manager = new GridLayoutManager(viewRoot.getContext(), 2);
        recycler.setLayoutManager(manager);
        adapter = new YLRecycleAdapter<MediaInfo>().itemCreator(new IViewHolderCreator<MediaInfo>() {
            @Override
            public BaseViewHolder<MediaInfo> createViewHolder(Context context, ViewGroup parent, int viewType) {
                // Each cell uses the search result holder and layout, and is given the grid's
                // layout manager.
                SearchResultHolder holder = new SearchResultHolder(context, parent, R.layout.yl_item_search_result);
                holder.setLayoutManager(manager);
                return holder;
            }
        }).clickListener(new OnItemClickListener<MediaInfo>() {
            @Override
            public void onClick(View view, int position, MediaInfo data) {
                // The proxy handler goes first, and the normal item click runs only when it
                // returns false.
                if (!presenter.onProxyViewClicked(view, position, data)) presenter.onItemClicked(view, position, data);
            }
        });
        recycler.setAdapter(adapter);
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // The load-more decision goes to the presenter, with the last visible
                    // position, only after scrolling stops.
                    presenter.tryLoadMoreByPosition(manager.findLastVisibleItemPosition());
                }
            }
        });
        mRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                presenter.refreshLoadData();
            }
        });
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                presenter.firstLoadData();
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter gets the presenter's list, so data it already holds shows at once. The
        // loading state appears only when that list is empty.
        adapter.setDataList(presenter.getDataList());
        if (presenter.getDataList().isEmpty()) mLoadingView.show(LoadingView.Type.LOADING);
    }

    public void stopRefresh() {
        // Ends both the pull-to-refresh spinner and the loading view.
        mRefresh.setRefreshing(false);
        mLoadingView.dismiss();
    }

    public void onError(LoadingView.Type type, String msg) {
        mRefresh.setRefreshing(false);
        mLoadingView.show(type);
        // The message is shown as a toast only for the DISMISS type; other types show only the
        // loading view state.
        if (type == LoadingView.Type.DISMISS) presenter.showToast(msg);
    }
}
