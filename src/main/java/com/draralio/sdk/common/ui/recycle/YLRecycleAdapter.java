/*
 * Serves one item type from a list it holds by reference. It works standalone as a RecyclerView
 * adapter, or as one section inside YLMultiRecycleAdapter, which calls its package-private accept,
 * create and attached. itemCreator must be called before any holder is created, and it also
 * decides which items accept matches.
 */
package com.draralio.sdk.common.ui.recycle;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.draralio.sdk.common.ui.inter.OnItemClickListener;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 单一条目类型的适配器。可单独给 RecyclerView 用, 也可作为 YLMultiRecycleAdapter 的一种条目:
 * 条目类型取自 itemCreator 所给创建器声明的类型参数(如 IViewHolderCreator&lt;MediaInfo&gt;)。
 */
public class YLRecycleAdapter<T> extends RecyclerView.Adapter<BaseViewHolder<T>> {
    private IViewHolderCreator<T> mCreator;
    private OnItemClickListener<T> mClickListener;
    private ViewAttachedToWindowListener mAttachListener;
    /**
     * This stays Object when the creator's class does not itself implement IViewHolderCreator with
     * a concrete argument, for example a lambda or a subclass of such a class. accept then matches
     * every non-null item.
     */
    private Class<?> mItemClass = Object.class;
    private List<T> mDataList = new ArrayList<>();

    public YLRecycleAdapter<T> itemCreator(IViewHolderCreator<T> creator) {
        mCreator = creator;
        // Only interfaces the creator's own class declares directly are inspected. For example, an
        // anonymous new IViewHolderCreator<MediaInfo>() { ... } sets mItemClass to MediaInfo.
        for (Type t : creator.getClass().getGenericInterfaces()) {
            if (t instanceof ParameterizedType && ((ParameterizedType) t).getRawType() == IViewHolderCreator.class) {
                Type arg = ((ParameterizedType) t).getActualTypeArguments()[0];
                if (arg instanceof ParameterizedType) arg = ((ParameterizedType) arg).getRawType();
                if (arg instanceof Class) mItemClass = (Class<?>) arg;
            }
        }
        return this;
    }

    public YLRecycleAdapter<T> clickListener(OnItemClickListener<T> listener) {
        mClickListener = listener;
        return this;
    }

    public YLRecycleAdapter<T> viewAttachListener(ViewAttachedToWindowListener listener) {
        mAttachListener = listener;
        return this;
    }

    public void setDataList(List<T> dataList) {
        mDataList = dataList == null ? new ArrayList<T>() : dataList;
    }

    public List<T> getDataList() {
        return mDataList;
    }

    public void notifyDataSetChange() {
        notifyDataSetChanged();
    }

    public void notifyItemRangeInsert(int start, int count) {
        notifyItemRangeInserted(start, count);
    }

    boolean accept(Object item) {
        // isInstance is false for null, so a null item is never accepted, even with the Object
        // default.
        return mItemClass.isInstance(item);
    }

    BaseViewHolder<T> create(ViewGroup parent, int viewType) {
        BaseViewHolder<T> holder = mCreator.createViewHolder(parent.getContext(), parent, viewType);
        // The listener is copied into each holder at creation time. Calling clickListener later
        // does not reach holders that already exist.
        holder.setOnItemClickListener(mClickListener);
        return holder;
    }

    @SuppressWarnings("unchecked")
    void attached(BaseViewHolder holder, boolean attached) {
        if (mAttachListener == null) return;
        if (attached) mAttachListener.onViewAttachedToWindow(holder);
        else mAttachListener.onViewDetachedFromWindow(holder);
    }

    @Override
    public BaseViewHolder<T> onCreateViewHolder(ViewGroup parent, int viewType) {
        return create(parent, viewType);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder<T> holder, int position) {
        // A null payload list is passed here. BaseViewHolder.bind treats it as a full bind.
        holder.bind(mDataList.get(position), mDataList, null, position);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder<T> holder, int position, List<Object> payloads) {
        holder.bind(mDataList.get(position), mDataList, payloads, position);
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    @Override
    public void onViewAttachedToWindow(BaseViewHolder<T> holder) {
        attached(holder, true);
    }

    @Override
    public void onViewDetachedFromWindow(BaseViewHolder<T> holder) {
        attached(holder, false);
    }
}
