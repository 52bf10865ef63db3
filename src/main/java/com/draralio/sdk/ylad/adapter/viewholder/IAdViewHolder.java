package com.draralio.sdk.ylad.adapter.viewholder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.draralio.sdk.ylad.entity.YLAdEntity;

/**
 * 自渲染广告的一种样式: createView 建视图, bindData 放进容器并填数据
 */
public interface IAdViewHolder {
    View createView(Context context, ViewGroup parent);

    void bindData(ViewGroup parent, YLAdEntity adEntity);
}
