/*
 * Shows a download state as centred text with an optional 4px progress bar along the bottom.
 * Callers pass a status, a progress value and an in-use flag to setStatus, which clamps the
 * progress, picks the label (custom labels first, then built-in strings) and redraws. onDraw
 * paints the bar before the text.
 */
package com.torbedor.iReader.fileDownload.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;

/**
 * 下载列表右侧的状态按钮: 按下载状态(app.download.DownloadTask.STATUS_*)显示文字, 下载中和暂停时
 * 在底部画出进度。setStatusLabel 可替换某状态的文字, 键 LABEL_NOT_DOWNLOADED 为未下载时的文字。
 */
public class UIDownloadStatuTextView extends TextView {
    /**
     * Chosen outside the statuses the switch lists, so it does not clash with a per-status label
     * and is read only in the default branch.
     */
    public static final int LABEL_NOT_DOWNLOADED = 10000;

    private final SparseArray<String> mLabels = new SparseArray<>();
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double mProgress;
    private boolean mShowProgress;

    public UIDownloadStatuTextView(Context context) {
        this(context, null);
    }

    public UIDownloadStatuTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextSize(13);
        mProgressPaint.setColor(Color.parseColor("#FF3FA5F5"));
    }

    public void setStatusLabel(int status, String label) {
        mLabels.put(status, label);
    }

    /**
     * @param progress 百分比 0~100
     * @param inUse    字体: 已下载且正在使用
     */
    public void setStatus(int status, double progress, boolean inUse) {
        // Clamped to 0..100, so 150 becomes 100 and -5 becomes 0; only statuses 1 and 2 draw the
        // bar.
        mProgress = Math.max(0, Math.min(100, progress));
        mShowProgress = status == 1 || status == 2;
        setText(labelOf(status, inUse));
        setSelected(inUse);
        invalidate();
    }

    public void setStatusProgress(int status, double progress, boolean inUse) {
        setStatus(status, progress, inUse);
    }

    private String labelOf(int status, boolean inUse) {
        String label = mLabels.get(status);
        if (label != null) {
            return label;
        }
        switch (status) {
            case 1:
                // Truncates rather than rounds, so 42.7 shows as "42%".
                return (int) mProgress + "%";
            case 2:
                return getContext().getString(R.string.status_continue);
            case 3:
                return getContext().getString(R.string.status_wait);
            case 4:
                return getContext().getString(inUse ? R.string.font_in_use : R.string.font_use);
            case 5:
                return getContext().getString(R.string.status_process);
            case -1:
                return getContext().getString(R.string.status_retry);
            default:
                // Statuses the switch does not list, including 0, fall back to the
                // LABEL_NOT_DOWNLOADED label or the plugin_down string.
                label = mLabels.get(LABEL_NOT_DOWNLOADED);
                return label != null ? label : getContext().getString(R.string.plugin_down);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mShowProgress) {
            float bottom = getHeight();
            // The bar width scales with progress: a width of 200 at 42.7% gives 85.4px. It is
            // drawn before super.onDraw so the text stays on top.
            canvas.drawRect(0, bottom - 4, (float) (getWidth() * mProgress / 100), bottom, mProgressPaint);
        }
        super.onDraw(canvas);
    }
}
