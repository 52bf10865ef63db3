/*
 * Builds one list from head holders, data items and an optional foot holder. View types carry the
 * section: head i is 10000+i, the foot is 20000, and a data item's type is the index of the first
 * YLRecycleAdapter whose accept matches it. That adapter creates the holder and gets attach
 * callbacks. For example, with 2 heads, 3 items and a foot, the count is 6. Positions 0 and 1 are
 * heads, 2 to 4 are items 0 to 2, and 5 is the foot.
 */
package com.draralio.sdk.common.ui.recycle;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 头部 + 混合条目 + 底部的列表适配器。每个条目交给第一个接受其类型的 YLRecycleAdapter;
 * 条目位置 = 头部个数 + 在数据列表中的下标。
 */
public class YLMultiRecycleAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    /**
     * Item types are adapter indices starting at 0. Heads start at 10000 and the foot sits at
     * 20000, so item adapters must stay fewer than 10000 for the ranges not to overlap.
     */
    private static final int TYPE_HEAD = 10000;
    private static final int TYPE_FOOT = 20000;

    private final List<YLRecycleAdapter> mItemAdapters = new ArrayList<>();
    private final List<IViewHolderCreator<Object>> mHeadCreators = new ArrayList<>();
    private IViewHolderCreator<Object> mFootCreator;
    private ViewAttachedToWindowListener mAttachListener;
    private List mDataList = new ArrayList();

    public YLMultiRecycleAdapter itemAdapter(YLRecycleAdapter... adapters) {
        Collections.addAll(mItemAdapters, adapters);
        return this;
    }

    public YLMultiRecycleAdapter headCreator(IViewHolderCreator<Object> creator) {
        mHeadCreators.add(creator);
        return this;
    }

    public YLMultiRecycleAdapter footCreator(IViewHolderCreator<Object> creator) {
        mFootCreator = creator;
        return this;
    }

    public YLMultiRecycleAdapter viewAttachListener(ViewAttachedToWindowListener listener) {
        mAttachListener = listener;
        return this;
    }

    /**
     * 直接持有调用方的列表, 之后对它的增删由 notify 方法告知
     */
    public void setDataList(List dataList) {
        mDataList = dataList == null ? new ArrayList() : dataList;
    }

    public void notifyDataSetChange() {
        notifyDataSetChanged();
    }

    /**
     * start 为数据列表中的下标
     */
    public void notifyItemRangeInsert(int start, int count) {
        // Data indices are shifted by the head count. With 2 heads, inserting 3 items at data
        // index 5 notifies adapter positions 7 to 9.
        notifyItemRangeInserted(mHeadCreators.size() + start, count);
    }

    private int footCount() {
        return mFootCreator == null ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        // The foot adds exactly one row when set, even if the data list is empty.
        return mHeadCreators.size() + mDataList.size() + footCount();
    }

    @Override
    public int getItemViewType(int position) {
        int heads = mHeadCreators.size();
        // Adapters are tried in registration order and the first match wins. An adapter whose item
        // class fell back to Object accepts every non-null item, so it should be registered last.
        if (position < heads) return TYPE_HEAD + position;
        int index = position - heads;
        if (index >= mDataList.size()) return TYPE_FOOT;
        Object item = mDataList.get(index);
        for (int i = 0; i < mItemAdapters.size(); i++) {
            if (mItemAdapters.get(i).accept(item)) return i;
        }
        // This is reached for a null item and for any item no adapter accepts.
        throw new IllegalStateException("no item adapter for " + item);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The foot is checked first because 20000 also passes the >= TYPE_HEAD test below.
        if (viewType == TYPE_FOOT) {
            return mFootCreator.createViewHolder(parent.getContext(), parent, viewType);
        }
        if (viewType >= TYPE_HEAD) {
            return mHeadCreators.get(viewType - TYPE_HEAD).createViewHolder(parent.getContext(), parent, viewType);
        }
        return mItemAdapters.get(viewType).create(parent, viewType);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        onBindViewHolder(holder, position, new ArrayList<Object>());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position, List<Object> payloads) {
        int index = position - mHeadCreators.size();
        // Head and foot positions fall outside the data range, so their holders are bound with a
        // null item.
        Object item = index >= 0 && index < mDataList.size() ? mDataList.get(index) : null;
        holder.bind(item, mDataList, payloads, position);
    }

    @Override
    public void onViewAttachedToWindow(BaseViewHolder holder) {
        dispatchAttach(holder, true);
    }

    @Override
    public void onViewDetachedFromWindow(BaseViewHolder holder) {
        dispatchAttach(holder, false);
    }

    @SuppressWarnings("unchecked")
    private void dispatchAttach(BaseViewHolder holder, boolean attached) {
        // Only item types reach a per-type adapter's listener. The adapter-wide listener gets
        // every holder, heads and foot included.
        int type = holder.getItemViewType();
        if (type >= 0 && type < mItemAdapters.size()) {
            mItemAdapters.get(type).attached(holder, attached);
        }
        if (mAttachListener != null) {
            if (attached) mAttachListener.onViewAttachedToWindow(holder);
            else mAttachListener.onViewDetachedFromWindow(holder);
        }
    }
}
