/*
 * Binds one search-history entry to a row by showing its history text in the text_history view.
 * The view is looked up once in initView and reused on each bind, so initView must run before
 * onBindViewHolder.
 */
package com.draralio.sdk.ui.search.history;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draralio.sdk.common.ui.recycle.BaseViewHolder;
import com.draralio.sdk.ui.R;

import java.util.List;

public class HistoryViewHolder extends BaseViewHolder<HistoryEntity> {

    TextView textView;

    public HistoryViewHolder(Context context, ViewGroup parent, int layoutID) {
        super(context, parent, layoutID);
    }

    @Override
    protected void initView() {
        textView = itemView.findViewById(R.id.text_history);
    }

    @Override
    public void onBindViewHolder(HistoryEntity entity, List<HistoryEntity> dataList) {
        textView.setText(entity.getHistory());
    }
}
