/*
 * Shows past searches as a vertical list, with a clear-all control and a banner ad container below
 * it. Tapping an entry hands its keyword to the hosting YlSearchActivity's onSearch. Clearing,
 * recording and saving are delegated to the presenter. notifyDataChanged and showClearAll are how
 * the list and the clear-all control are refreshed from outside. The adapter is bound once to
 * mHistory in initView, so every update refills that same list in place and then notifies the
 * adapter.
 */
package com.draralio.sdk.ui.search.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draralio.sdk.common.ui.inter.OnItemClickListener;
import com.draralio.sdk.common.ui.mvp.YLBaseFragment;
import com.draralio.sdk.common.ui.recycle.BaseViewHolder;
import com.draralio.sdk.common.ui.recycle.IViewHolderCreator;
import com.draralio.sdk.common.ui.recycle.YLRecycleAdapter;
import com.draralio.sdk.ui.R;
import com.draralio.sdk.ui.search.YlSearchActivity;
import com.draralio.sdk.ylad.engine.IYLAdEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索历史: 点一条即按它搜索; 可清空; 下方一个横幅广告位
 */
public class SearchHistoryFragment extends YLBaseFragment<SearchHistoryPresenter> {
    /**
     * This is the list handed to the adapter in initView. It is refilled in place rather than
     * replaced, so the adapter keeps seeing the same object.
     */
    private final List<HistoryEntity> mHistory = new ArrayList<>();
    private YLRecycleAdapter<HistoryEntity> mAdapter;
    private View mClearAll;
    private ViewGroup mAdContainer;

    @Override
    public View onCreateContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.yl_fragment_search_history, null);
    }

    @Override
    public void initView(View viewRoot) {
        mAdContainer = viewRoot.findViewById(R.id.ad_banner_container);
        mClearAll = viewRoot.findViewById(R.id.tv_clear_all);
        mClearAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.clearAllHistory();
            }
        });
        RecyclerView recycler = viewRoot.findViewById(R.id.rv_history);
        recycler.setLayoutManager(new LinearLayoutManager(viewRoot.getContext()));
        mAdapter = new YLRecycleAdapter<HistoryEntity>().itemCreator(new IViewHolderCreator<HistoryEntity>() {
            @Override
            public BaseViewHolder<HistoryEntity> createViewHolder(Context context, ViewGroup parent, int viewType) {
                return new HistoryViewHolder(context, parent, R.layout.yl_item_search_history);
            }
        }).clickListener(new OnItemClickListener<HistoryEntity>() {
            @Override
            public void onClick(View view, int position, HistoryEntity data) {
                // The tap searches only when the host is a YlSearchActivity. In any other host it
                // does nothing.
                if (getActivity() instanceof YlSearchActivity) ((YlSearchActivity) getActivity()).onSearch(data.getHistory());
            }
        });
        mAdapter.setDataList(mHistory);
        recycler.setAdapter(mAdapter);
    }

    public void requestFeedAd(IYLAdEngine engine) {
        // Skipped when no engine is given, or before initView has found the container. An early
        // call is dropped, not retried.
        if (engine != null && mAdContainer != null) engine.request(mAdContainer);
    }

    /**
     * null 表示没有历史
     */
    public void notifyDataChanged(List<HistoryEntity> list) {
        // Passing mHistory itself skips the clear, which would otherwise empty the source before
        // copying from it. The adapter is still notified. A null list leaves the history empty.
        if (list != mHistory) {
            mHistory.clear();
            if (list != null) mHistory.addAll(list);
        }
        // Null before initView. The list is still updated and is shown once the adapter binds it.
        if (mAdapter != null) mAdapter.notifyDataSetChange();
    }

    public void showClearAll(boolean show) {
        if (mClearAll != null) mClearAll.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * 记下一次搜索并保存
     */
    public void recordHistory(String keyword) {
        presenter.recordHistory(keyword);
        presenter.saveHistoryToLocal();
    }
}
