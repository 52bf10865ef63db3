/*
 * Shows one suggestion row by setting the entity's spannable text on the text_title view, so the
 * keyword colouring from KeywordModel stays visible on screen.
 */
package com.draralio.sdk.ui.search.keyword;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draralio.sdk.common.ui.recycle.BaseViewHolder;
import com.draralio.sdk.ui.R;

import java.util.List;

public class SearchResultHolder extends BaseViewHolder<SearchEntity> {
    TextView title;

    public SearchResultHolder(Context context, ViewGroup parent, int layoutID) {
        super(context, parent, layoutID);
    }

    @Override
    protected void initView() {
        title = itemView.findViewById(R.id.text_title);
    }

    @Override
    public void onBindViewHolder(SearchEntity entity, List<SearchEntity> dataList) {
        title.setText(entity.getSpannableText());
    }
}
