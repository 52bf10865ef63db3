/*
 * Abstract create and bind steps for one item type. T is the item data and VH the RecyclerView
 * holder it is bound into.
 */
package com.draralio.sdk.uibase.ui.adapter.viewholder;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 一种条目类型的创建和绑定, 由列表适配器按条目类型调用
 */
public abstract class ItemViewHolder<T, VH extends RecyclerView.ViewHolder> {

    public abstract VH onCreateViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType);

    public abstract void onBindViewHolder(VH holder, int position, T item);
}
