/*
 * The callback an adapter gives each BaseViewHolder to report item clicks.
 */
package com.draralio.sdk.common.ui.inter;

import android.view.View;

/**
 * 列表条目(或条目内被代理点击的子 View)的点击
 */
public interface OnItemClickListener<T> {
    void onClick(View view, int position, T data);
}
