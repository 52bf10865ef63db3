/*
 * Uses the item view as the container an ad engine fills. On bind, a different engine held in the
 * base class's data field is reset before the new engine requests into itemView.
 */
package com.draralio.sdk.ui.feed;

import android.content.Context;
import android.view.ViewGroup;

import com.draralio.sdk.common.ui.recycle.BaseViewHolder;
import com.draralio.sdk.data.entity.IAdEngine;

import java.util.List;

public class YLFeedAdViewHolder extends BaseViewHolder<IAdEngine> {

    public YLFeedAdViewHolder(Context context, ViewGroup parent, int layoutID) {
        super(context, parent, layoutID);
    }

    @Override
    protected void initView() {

    }

    @Override
    public void onBindViewHolder(IAdEngine engine, List dataList) {
        // This is a reference comparison, so binding the same engine again skips the reset.
        if (data != null && engine != data) {
            data.reset();
        }
        if (engine != null) {
            // The layout's root must be a ViewGroup, or this cast fails.
            engine.request((ViewGroup) itemView);
        }
    }
}
