/*
 * Runs a keyword search and shows the results in a two-column grid under a LoadingView overlay.
 * search starts a new query through the presenter. If the view or presenter is not ready yet, it
 * stores the keyword and onViewCreated replays it. Paging is driven by the scroll listener: when
 * scrolling stops at the bottom and the presenter reports more, doLoadMore is called. mLoading
 * then blocks repeat requests until notifyDataChanged, resetLoadingState or showEmpty clears it.
 * Those three callbacks also decide what the overlay shows.
 */
package com.draralio.sdk.ui.search.result;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draralio.sdk.common.ui.inter.OnItemClickListener;
import com.draralio.sdk.common.ui.mvp.YLBaseFragment;
import com.draralio.sdk.common.ui.recycle.BaseViewHolder;
import com.draralio.sdk.common.ui.recycle.IViewHolderCreator;
import com.draralio.sdk.common.ui.recycle.YLRecycleAdapter;
import com.draralio.sdk.data.entity.MediaInfo;
import com.draralio.sdk.ui.R;
import com.draralio.sdk.uibase.ui.widget.LoadingView;

import java.util.List;

/**
 * 搜索结果: 两列封面, 滑到底部加载下一页, 点开进入竖版播放页
 */
public class SearchResultFragment extends YLBaseFragment<SearchResultPresenter> {
    private RecyclerView mRecycler;
    private GridLayoutManager mManager;
    private YLRecycleAdapter<MediaInfo> mAdapter;
    private LoadingView mLoadingView;
    /**
     * Set when a load-more request starts and cleared by any of the result callbacks. It keeps one
     * bottom reach from firing doLoadMore twice.
     */
    private boolean mLoading;
    /**
     * Keyword from a search call made before the fragment was ready. onViewCreated consumes it.
     */
    private String mPendingKeyword;

    @Override
    public View onCreateContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.yl_fragment_search_result, null);
    }

    @Override
    public void initView(View viewRoot) {
        mLoadingView = viewRoot.findViewById(R.id.loading_view);
        mRecycler = viewRoot.findViewById(R.id.rv_result);
        mManager = new GridLayoutManager(viewRoot.getContext(), 2);
        mRecycler.setLayoutManager(mManager);
        mAdapter = new YLRecycleAdapter<MediaInfo>().itemCreator(new IViewHolderCreator<MediaInfo>() {
            @Override
            public BaseViewHolder<MediaInfo> createViewHolder(Context context, ViewGroup parent, int viewType) {
                SearchResultHolder holder = new SearchResultHolder(context, parent, R.layout.yl_item_search_result);
                holder.setLayoutManager(mManager);
                return holder;
            }
        }).clickListener(new OnItemClickListener<MediaInfo>() {
            @Override
            public void onClick(View view, int position, MediaInfo data) {
                presenter.OnItemClick(data, position);
            }
        });
        mRecycler.setAdapter(mAdapter);
        mRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Fires only after scrolling settles, not during a fling. All of these must hold:
                // the list cannot scroll further down (direction 1), more pages exist, and no load
                // is in flight.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !mLoading && presenter.hasMore()
                        && !recyclerView.canScrollVertically(1)) {
                    mLoading = true;
                    presenter.doLoadMore();
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Replays a search that arrived early, and search clears the pending keyword so it runs
        // once. If the presenter or loading view is still missing at this point, search simply
        // stores the keyword again.
        if (mPendingKeyword != null) search(mPendingKeyword);
    }

    /**
     * 按关键字重新搜索; 视图未建好时先记下, 建好后再搜
     */
    public void search(String keyword) {
        // Either one missing means the fragment is not set up yet. If several keywords arrive
        // early, only the latest is kept.
        if (presenter == null || mLoadingView == null) {
            mPendingKeyword = keyword;
            return;
        }
        mPendingKeyword = null;
        mLoadingView.show(LoadingView.Type.LOADING);
        presenter.onSearch(keyword);
    }

    public void notifyDataChanged(List<MediaInfo> list) {
        mLoading = false;
        // An empty list leaves the overlay as it was, for example still loading. showEmpty is what
        // shows the no-results state.
        if (!list.isEmpty()) mLoadingView.dismiss();
        // The adapter's list is swapped only when a different object arrives. With the same list
        // object, only the refresh below runs.
        if (mAdapter.getDataList() != list) mAdapter.setDataList(list);
        mAdapter.notifyDataSetChange();
    }

    public void resetLoadingState() {
        mLoading = false;
        // The network error state appears only when nothing is on screen. If results are already
        // shown, a failed later page leaves them visible.
        if (mAdapter.getItemCount() == 0) mLoadingView.show(LoadingView.Type.NONET);
    }

    public void showEmpty() {
        mLoading = false;
        mLoadingView.show(LoadingView.Type.EMPTY);
    }

    /**
     * 加载更多后轻推一下列表, 让新的一行露出来
     */
    public void schedulingScroll() {
        mRecycler.post(new Runnable() {
            @Override
            public void run() {
                // Scrolls by a quarter of the list height, for example 200 px for an 800 px list.
                // It is posted so it runs on a later pass of the main loop, after the data change
                // now in progress.
                mRecycler.smoothScrollBy(0, mRecycler.getHeight() / 4);
            }
        });
    }
}
