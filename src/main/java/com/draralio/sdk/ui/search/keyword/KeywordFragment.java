/*
 * Shows keyword suggestions while the user types, as a vertical list of SearchEntity rows. search
 * forwards the typed text to the presenter, and notifyDataChanged replaces the rows shown. A
 * tapped row is passed whole to the presenter's doSearch. The adapter is bound once to mEntities,
 * which is cleared and refilled in place on every update.
 */
package com.draralio.sdk.ui.search.keyword;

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

import java.util.ArrayList;
import java.util.List;

/**
 * 输入中的搜索联想列表
 */
public class KeywordFragment extends YLBaseFragment<KeywordPresenter> {
    /**
     * This is the same list object the adapter was given in initView. It is never replaced, only
     * cleared and refilled.
     */
    private final List<SearchEntity> mEntities = new ArrayList<>();
    private YLRecycleAdapter<SearchEntity> mAdapter;

    @Override
    public View onCreateContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.yl_fragment_search_keyword, null);
    }

    @Override
    public void initView(View viewRoot) {
        RecyclerView recycler = viewRoot.findViewById(R.id.rv_keyword);
        recycler.setLayoutManager(new LinearLayoutManager(viewRoot.getContext()));
        mAdapter = new YLRecycleAdapter<SearchEntity>().itemCreator(new IViewHolderCreator<SearchEntity>() {
            @Override
            public BaseViewHolder<SearchEntity> createViewHolder(Context context, ViewGroup parent, int viewType) {
                return new SearchResultHolder(context, parent, R.layout.yl_item_search_keyword);
            }
        }).clickListener(new OnItemClickListener<SearchEntity>() {
            @Override
            public void onClick(View view, int position, SearchEntity data) {
                presenter.doSearch(data);
            }
        });
        mAdapter.setDataList(mEntities);
        recycler.setAdapter(mAdapter);
    }

    public void search(String keyword) {
        // Ignored while the presenter is not attached yet, so text typed before then produces no
        // suggestions.
        if (presenter != null) presenter.searchByKeyword(keyword);
    }

    public void notifyDataChanged(List<SearchEntity> entities) {
        // There is no identity check here, unlike the history list. Passing mEntities itself would
        // clear it and leave nothing to show. A null argument also results in an empty list.
        mEntities.clear();
        if (entities != null) mEntities.addAll(entities);
        // Before initView the data is kept and appears once the adapter binds it.
        if (mAdapter != null) mAdapter.notifyDataSetChange();
    }
}
