/*
 * A RecyclerView holder that inflates its layout in the constructor and sends every click to one
 * OnItemClickListener. Adapters call bind to run the subclass's onBindViewHolder, then record the
 * item and position that clicks report. Subclasses call proxyClick in initView so that clicks on
 * child views reach the same listener.
 */
package com.draralio.sdk.common.ui.recycle;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.draralio.sdk.common.ui.inter.OnItemClickListener;

import java.util.List;

/**
 * 列表条目基类: 构造时按布局 id 填充并调用 initView。
 * 条目本身和 proxyClick 过的子 View 的点击都交给适配器设置的 OnItemClickListener。
 * data 在 onBindViewHolder 之后才换成新条目, 所以绑定时 data 仍是上一次的条目。
 */
public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder implements View.OnClickListener {
    protected T data;
    /**
     * This stays NO_POSITION until the first bind. A click before then reports NO_POSITION and a
     * null data.
     */
    protected int viewHolderPosition = RecyclerView.NO_POSITION;
    private OnItemClickListener<T> mClickListener;

    public BaseViewHolder(Context context, ViewGroup parent, int layoutID) {
        super(LayoutInflater.from(context).inflate(layoutID, parent, false));
        itemView.setOnClickListener(this);
        // initView runs after inflation and after the item click is wired, so itemView can be used
        // there. Subclass fields are not yet initialized when it runs, because the superclass
        // constructor executes first.
        initView();
    }

    protected abstract void initView();

    public abstract void onBindViewHolder(T data, List<T> dataList);

    /**
     * 局部刷新; 默认整条重新绑定
     */
    public void onBindViewHolder(T data, List<T> dataList, List<Object> payloads) {
        onBindViewHolder(data, dataList);
    }

    void bind(T item, List<T> dataList, List<Object> payloads, int position) {
        // A null or empty payload list means a full bind. Only a non-empty list goes to the
        // partial-refresh overload.
        if (payloads == null || payloads.isEmpty()) {
            onBindViewHolder(item, dataList);
        } else {
            onBindViewHolder(item, dataList, payloads);
        }
        data = item;
        viewHolderPosition = position;
    }

    void setOnItemClickListener(OnItemClickListener<T> listener) {
        mClickListener = listener;
    }

    protected void proxyClick(View view) {
        if (view != null) view.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The position reported is the one stored at the last bind. After inserts or removals
        // without a rebind, it can differ from the holder's current adapter position.
        if (mClickListener != null) mClickListener.onClick(v, viewHolderPosition, data);
    }

    public T getData() {
        return data;
    }

    public int getViewHolderPosition() {
        return viewHolderPosition;
    }
}
