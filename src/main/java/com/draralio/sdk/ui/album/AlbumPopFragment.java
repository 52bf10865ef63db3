/*
 * Shows the album's episodes in a RecyclerView backed by the presenter's media list, and forwards
 * a tapped item to the presenter to become current. When scrolling settles at the bottom or top
 * and more pages exist, it asks the presenter for the next or previous page. mLoading blocks a
 * second request until updateLoadingState or resetLoadingState clears it. notifyDataChanged
 * handles inserted ranges, and fixScrollPosition repaints the selection and pins the current
 * episode to the top. On destroy the presenter is unregistered from the shared data model.
 */
package com.draralio.sdk.ui.album;

import android.content.Context;
import android.os.Bundle;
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
import com.draralio.sdk.common.util.YLUIUtil;
import com.draralio.sdk.data.entity.MediaInfo;
import com.draralio.sdk.ui.R;

/**
 * 合集列表弹层: 选中一集即通知共享的 AlbumDataModel; 滑到两端时向前/向后加载一页
 */
public class AlbumPopFragment extends YLBaseFragment<AlbumPopPresenter> {
    private RecyclerView mRecycler;
    private LinearLayoutManager mManager;
    private YLRecycleAdapter<MediaInfo> mAdapter;
    /**
     * True while a page request is outstanding. It is set only in the scroll listener and cleared
     * only by the two state methods.
     */
    private boolean mLoading;

    /**
     * style 为 AlbumItemHolder.STYLE_PGC / STYLE_UGC
     */
    public static AlbumPopFragment newInstance(int style, MediaInfo current) {
        AlbumPopFragment fragment = new AlbumPopFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("style", style);
        bundle.putSerializable("current_media", current);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.yl_fragment_album_pop, null);
    }

    @Override
    public void initView(View viewRoot) {
        viewRoot.findViewById(R.id.iv_album_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSelf();
            }
        });
        mRecycler = viewRoot.findViewById(R.id.rv_album);
        mManager = new LinearLayoutManager(viewRoot.getContext());
        mRecycler.setLayoutManager(mManager);
        mAdapter = new YLRecycleAdapter<MediaInfo>().itemCreator(new IViewHolderCreator<MediaInfo>() {
            @Override
            public BaseViewHolder<MediaInfo> createViewHolder(Context context, ViewGroup parent, int viewType) {
                // Each holder gets the presenter's data model and style when it is created, so
                // both must be ready before the list first lays out.
                AlbumItemHolder holder = new AlbumItemHolder(context, parent, R.layout.yl_item_album);
                holder.setAlbumDataModel(presenter.getAlbumDataModel());
                holder.setStyle(presenter.getStyle());
                return holder;
            }
        }).clickListener(new OnItemClickListener<MediaInfo>() {
            @Override
            public void onClick(View view, int position, MediaInfo data) {
                // The selection is only forwarded here; this listener does not refresh the adapter
                // itself.
                presenter.setCurrentMediaAndNotify(data);
            }
        });
        mRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Checks run only once scrolling stops and no request is in flight, so one fling
                // triggers at most one page load.
                if (newState != RecyclerView.SCROLL_STATE_IDLE || mLoading) return;
                // canScrollVertically(1) being false means the list is at its bottom edge. Bottom
                // is checked first, so a list short enough to sit at both edges loads the next
                // page, not the previous one.
                if (!recyclerView.canScrollVertically(1) && presenter.downHasMore()) {
                    mLoading = true;
                    presenter.loadNextPageData();
                } else if (!recyclerView.canScrollVertically(-1) && presenter.upHasMore()) {
                    mLoading = true;
                    presenter.loadPrePageData();
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // presenter 在 onCreateView 末尾才绑好 AlbumDataModel
        mAdapter.setDataList(presenter.getMediaList());
        mRecycler.setAdapter(mAdapter);
        // Runs after the adapter is attached, so the current episode is scrolled to the top on
        // first display.
        fixScrollPosition();
    }

    public void updateLoadingState() {
        // Clearing the flag re-enables the scroll listener's edge-triggered page loads.
        mLoading = false;
    }

    public void resetLoadingState() {
        mLoading = false;
    }

    public void notifyDataChanged(int start, int count) {
        // The guard covers calls that arrive before initView has built the adapter. Notifying only
        // the inserted range keeps existing rows in place.
        if (mAdapter != null) mAdapter.notifyItemRangeInsert(start, count);
    }

    public void showError(String msg) {
        presenter.showToast(msg);
    }

    /**
     * 刷新选中态并把当前集滚到顶部
     */
    public void fixScrollPosition() {
        if (mAdapter == null) return;
        // A full rebind redraws every row's selected state. Offset 0 then puts the current
        // position at the top edge, for example position 5 becomes the first visible row.
        mAdapter.notifyDataSetChange();
        mManager.scrollToPositionWithOffset(presenter.getCurrentPosition(), 0);
    }

    public void hideSelf() {
        YLUIUtil.FragmentOperate.with(getParentFragmentManager()).bottomAnimation().hide(this);
    }

    @Override
    public void onDestroy() {
        // Unregisters before super so the shared model stops calling back into this presenter. The
        // null check covers a model that was never bound.
        if (presenter.getAlbumDataModel() != null) presenter.getAlbumDataModel().unRegisterDataObserver(presenter);
        super.onDestroy();
    }
}
