/*
 * An overlay with a spinner and a message that switches between states through show. It starts
 * hidden. LOADING shows the spinner, NONET and EMPTY show text only, and any other type hides the
 * view. A click retries only in the NONET state: it switches to LOADING first, then calls the
 * retry listener.
 */
package com.draralio.sdk.uibase.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 页面加载状态: 加载中(转圈)、无网络(点击重试)、空数据、隐藏
 */
public class LoadingView extends FrameLayout {

    public enum Type {
        LOADING,
        NONET,
        EMPTY,
        DISMISS
    }

    public interface OnRetryListener {
        void onRetry();
    }

    private final ProgressBar mProgress;
    private final TextView mText;
    private OnRetryListener mRetryListener;
    /**
     * Current state, read by the click handler. It starts as DISMISS to match the initial GONE
     * visibility.
     */
    private Type mType = Type.DISMISS;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        mProgress = new ProgressBar(context);
        mText = new TextView(context);
        mText.setGravity(Gravity.CENTER);
        box.addView(mProgress);
        box.addView(mText);
        addView(box, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Setting a click listener makes the overlay clickable, so while visible it takes taps in
        // every state. Only NONET acts on them.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mType == Type.NONET && mRetryListener != null) {
                    // LOADING is set before the callback, so a retry that fails immediately can
                    // switch straight back to NONET.
                    show(Type.LOADING);
                    mRetryListener.onRetry();
                }
            }
        });
        setVisibility(GONE);
    }

    public void setOnRetryListener(OnRetryListener listener) {
        mRetryListener = listener;
    }

    public void show(Type type) {
        mType = type;
        switch (type) {
            case LOADING:
                setVisibility(VISIBLE);
                // The spinner has to be made visible again here, because NONET and EMPTY hide it.
                mProgress.setVisibility(VISIBLE);
                mText.setText("加载中...");
                break;
            case NONET:
                setVisibility(VISIBLE);
                mProgress.setVisibility(GONE);
                mText.setText("网络错误，点击重试");
                break;
            case EMPTY:
                setVisibility(VISIBLE);
                mProgress.setVisibility(GONE);
                mText.setText("暂无内容");
                break;
            default:
                // Only the outer view is hidden. The spinner and text keep their last state until
                // the next show.
                setVisibility(GONE);
                break;
        }
    }

    public void dismiss() {
        show(Type.DISMISS);
    }
}
