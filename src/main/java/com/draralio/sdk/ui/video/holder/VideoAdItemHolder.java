/*
 * Ad row in a recycler list: binding hands the inflated item view to an IAdEngine, which requests
 * its ad into that view.
 */
package com.draralio.sdk.ui.video.holder;

import android.content.Context;
import android.view.ViewGroup;

import com.draralio.sdk.common.ui.recycle.BaseViewHolder;
import com.draralio.sdk.data.entity.IAdEngine;
import com.draralio.sdk.ui.R;

import java.util.List;

public class VideoAdItemHolder extends BaseViewHolder<IAdEngine> {

    public VideoAdItemHolder(Context context, ViewGroup parent) {
        super(context, parent, R.layout.yl_feed_ad_item);
    }


    @Override
    protected void initView() {
    }

    @Override
    public void onBindViewHolder(IAdEngine engine, List dataList) {
        // A different engine still held in data is reset before the new one requests into the same
        // recycled view.
        if (data != null && engine != data) data.reset();
        if (engine != null) engine.request((ViewGroup) itemView);
    }
}
