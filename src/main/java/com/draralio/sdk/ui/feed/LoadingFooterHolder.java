/*
 * Serves as a list footer that shows a spinner, an end-of-list message or a network error message.
 * Binding does nothing. Callers pick the look through upDateLoadingStyle with a Style value.
 */
package com.draralio.sdk.ui.feed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draralio.sdk.common.ui.recycle.BaseViewHolder;
import com.draralio.sdk.ui.R;

import java.util.List;

public class LoadingFooterHolder extends BaseViewHolder<Object> {
    private ViewGroup rootLayout;
    private ProgressBar loadingBar;
    private TextView loadingText;

    public LoadingFooterHolder(Context context, ViewGroup parent) {
        super(context, parent, R.layout.feed_loading_footer);
    }

    @Override
    protected void initView() {
        rootLayout = itemView.findViewById(R.id.root_layout);
        loadingBar = itemView.findViewById(R.id.loading);
        loadingText = itemView.findViewById(R.id.loading_text);
    }

    @Override
    public void onBindViewHolder(Object engine, List dataList) {

    }

    public void upDateLoadingStyle(Style style) {
        // Each call first restores the visible loading state, so a style never keeps leftovers
        // from the last one. A null style leaves the loading look. With NO_DATA the spinner is
        // then hidden and the text is replaced, and NONE hides the whole root.
        rootLayout.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.VISIBLE);
        loadingText.setText("加载中...");
        if (style == Style.NONE) {
            rootLayout.setVisibility(View.GONE);
        } else if (style == Style.LOADING) {
            loadingBar.setVisibility(View.VISIBLE);
            loadingText.setText("加载中...");
        } else if (style == Style.NO_DATA) {
            loadingBar.setVisibility(View.GONE);
            loadingText.setText("已经到底了~");
        } else if (style == Style.NO_NET) {
            loadingBar.setVisibility(View.GONE);
            loadingText.setText("网络错误");
        }
    }

    //加载状态类型
    public enum Style {
        NONE,       //啥也没有
        LOADING,    //加载 中……
        NO_DATA,    //已经到底了
        NO_NET      //网络错误
    }
}
