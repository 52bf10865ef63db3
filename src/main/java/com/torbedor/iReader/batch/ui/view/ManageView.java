/*
 * Top bar built in code from three text views — left, select-all and right — whose roles depend on
 * mDownloaded, fixed at construction. On the downloaded page the left view shows summary text, and
 * the right view toggles manage mode, which shows or hides the select-all view. On the downloading
 * page the left view switches between start-all and pause-all, and the right view clears
 * everything. Clicks are forwarded to ManageListener, and the flags mManaging, mSelectAll,
 * mEditable and mPaused decide which callback fires.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 下载列表顶部的操作栏。已下载页：数量信息、管理/完成、全选；下载中页：全部开始/全部暂停、清空。
 */
public class ManageView extends LinearLayout {

    public interface ManageListener {
        void onSelectAll(boolean selectAll);

        void onClearAll();

        void onShowManage();

        void onHideManage();

        void onRetry();

        void onStop();
    }

    private final boolean mDownloaded;
    private final TextView mLeftView;
    private final TextView mSelectAllView;
    private final TextView mRightView;
    private ManageListener mListener;
    private boolean mManaging;
    private boolean mSelectAll;
    private boolean mEditable = true;
    private boolean mPaused;

    /** downloaded 为 true 时是已下载页的样式，否则是下载中页 */
    public ManageView(Context context, boolean downloaded) {
        super(context);
        mDownloaded = downloaded;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        setPadding(padding, 0, padding, 0);

        mLeftView = createText(context, 0x8C222222);
        addView(mLeftView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        mSelectAllView = createText(context, 0xFF222222);
        mSelectAllView.setText("全选");
        mSelectAllView.setVisibility(GONE);
        mSelectAllView.setPadding(0, 0, padding, 0);
        addView(mSelectAllView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        mRightView = createText(context, 0xFF222222);
        addView(mRightView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        if (mDownloaded) {
            mRightView.setText("管理");
        } else {
            mRightView.setText("清空");
            // The downloading page starts in the not-paused state, showing pause-all.
            updatePauseOrStartButton(false);
        }
        mLeftView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the downloaded page the left view only shows info, so taps do nothing;
                // without a listener, taps are ignored too.
                if (mDownloaded || mListener == null) {
                    return;
                }
                // When paused, a tap asks the listener to resume through onRetry; otherwise it
                // asks it to stop through onStop.
                if (mPaused) {
                    mListener.onRetry();
                } else {
                    mListener.onStop();
                }
            }
        });
        mSelectAllView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view flips its own state before calling the listener, so the listener
                // receives the new value.
                setSelectAll(!mSelectAll);
                if (mListener != null) {
                    mListener.onSelectAll(mSelectAll);
                }
            }
        });
        mRightView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the right view does nothing at all; manage mode is not
                // entered either.
                if (mListener == null) {
                    return;
                }
                // The downloading page always clears. The downloaded page leaves manage mode if it
                // is active, and otherwise enters it only while editable.
                if (!mDownloaded) {
                    mListener.onClearAll();
                } else if (mManaging) {
                    exitManage();
                    mListener.onHideManage();
                } else if (mEditable) {
                    enterManage();
                    mListener.onShowManage();
                }
            }
        });
    }

    private static TextView createText(Context context, int color) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        textView.setTextColor(color);
        textView.setSingleLine();
        return textView;
    }

    public void setManageListener(ManageListener listener) {
        mListener = listener;
    }

    public boolean isManaging() {
        return mManaging;
    }

    private void enterManage() {
        mManaging = true;
        mRightView.setText("完成");
        mSelectAllView.setVisibility(VISIBLE);
    }

    public void exitManage() {
        mManaging = false;
        // On the downloading page the right view keeps its clear label.
        if (mDownloaded) {
            mRightView.setText("管理");
        }
        mSelectAllView.setVisibility(GONE);
    }

    public boolean isSelectAll() {
        return mSelectAll;
    }

    /**
     * Changes only the flag and the label and does not call the listener, so callers can sync the
     * state without triggering a callback.
     */
    public void setSelectAll(boolean selectAll) {
        mSelectAll = selectAll;
        mSelectAllView.setText(selectAll ? "取消全选" : "全选");
    }

    public void resetSelectAll() {
        setSelectAll(false);
    }

    /** 无可管理的内容时，管理按钮置灰 */
    public void setEditable(boolean editable) {
        mEditable = editable;
        // The color changes only outside manage mode, where the right view shows the manage label.
        // mEditable is still recorded, and the next tap checks it.
        if (mDownloaded && !mManaging) {
            mRightView.setTextColor(editable ? 0xFF222222 : 0x59222222);
        }
    }

    /** pausedByUser 为 true 时表示任务已被用户暂停，按钮显示“全部开始” */
    public void updatePauseOrStartButton(boolean pausedByUser) {
        if (mDownloaded) {
            return;
        }
        // Ignored on the downloaded page. On the downloading page the flag chooses between the
        // start-all and pause-all labels.
        mPaused = pausedByUser;
        mLeftView.setTextColor(0xFF222222);
        mLeftView.setText(pausedByUser ? "全部开始" : "全部暂停");
    }

    /** 已下载页的统计信息，batchType 28 为漫画 */
    public void setInfo(int count, String info, int batchType) {
        if (!mDownloaded) {
            return;
        }
        // Any batchType other than 28 counts as albums. The info text is appended only when it is
        // non-empty, e.g. count 3, info "12.5M" and type 28 give "已下载3部漫画，占用12.5M".
        String unit = batchType == 28 ? "部漫画" : "个专辑";
        StringBuilder text = new StringBuilder("已下载").append(count).append(unit);
        if (info != null && info.length() > 0) {
            text.append("，占用").append(info);
        }
        mLeftView.setText(text);
    }
}
