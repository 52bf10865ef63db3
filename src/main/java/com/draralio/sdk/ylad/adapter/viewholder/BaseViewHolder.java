/*
 * Base for ad view holders that create their view once and reuse it across binds. bindData makes
 * sure the cached view is a child of the given parent. It then calls onBindData, followed by
 * updateProgress with the entity's stored download state.
 */
package com.draralio.sdk.ylad.adapter.viewholder;

import android.view.View;
import android.view.ViewGroup;

import com.draralio.sdk.ylad.download.DownState;
import com.draralio.sdk.ylad.entity.YLAdEntity;

/**
 * 广告ViewHolder基础类
 */
public abstract class BaseViewHolder implements IAdViewHolder {
    final protected String TAG="YL_AD_HOLDER";
    protected int style =-1;
    protected View dataView;
    public BaseViewHolder(int style){
        this.style =style;
    }
    public int getStyle() {
        return style;
    }

    @Override
    public void bindData(ViewGroup parent, YLAdEntity adEntity) {
        // createView runs only on the first bind, so subclasses must set their view fields there
        // before onBindData reads them.
        if (dataView==null){
            //创建样式
            dataView=this.createView(parent.getContext(),parent);
            parent.removeAllViewsInLayout();
            parent.addView(dataView);
        }else {
            // A view can have only one parent, so it is detached from an old container before
            // being added. When it is already in this parent, nothing is moved.
            if (dataView.getParent() != null) {
                ViewGroup p= (ViewGroup) dataView.getParent();
                if (p!=parent){
                    p.removeViewInLayout(dataView);
                    parent.removeAllViewsInLayout();
                    parent.addView(dataView);
                }
            } else {
                parent.removeAllViewsInLayout();
                parent.addView(dataView);
            }
        }
        //数据绑定
        onBindData(adEntity);

        //更新下载进度信息
        updateProgress(adEntity.getExtraData().getDown().getState(),adEntity.getExtraData().getDown().getProgress());
    }

    public void updateProgress(DownState state, int progress) {

    }

    public abstract void onBindData(YLAdEntity adEntity);
}
