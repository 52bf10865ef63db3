/*
 * Shows one download row: a title, the book name, a status line and a status icon, all derived
 * from the item's downloadStatus each time bind runs. Chapter items read their progress text from
 * BatchDownloaderManager. Other items read byte counts from CartoonDownloadManager and animate the
 * status text toward the new size with a ValueAnimator. The animator and currentProgress persist
 * across binds, so bind cancels the animation when the row is given a different item object.
 * Clicks are forwarded to the listener that the adapter stores in the holder.
 */
package com.torbedor.iReader.batch.adapter;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.ui.view.DownloadingStatusView;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.ChapterBean;

import app.cartoon2.CartoonDownloadManager;

import app.download.DownloadInfo2;

import download2.DownloadListener;

import app.util2.StringUtil;

public class DownloadingHolder extends RecyclerView.ViewHolder {
    public static final String TAG = DownloadingHolder.class.getSimpleName();
    public DownloadData data;
    public View rootView;
    public TextView titleView;
    public TextView statusView;
    public TextView bookNameView;
    public TextView pauseHintView;
    public ImageView clearButton;
    public DownloadingStatusView statusIcon;
    public DownloadListener listener;
    public View divider;

    public ValueAnimator animator;
    public static final int ANIMATION_DURATION = 2000;//动画时间
    /**
     * Byte count the last animation was started toward. The next animation starts from it, so
     * successive updates continue from the previous target instead of from zero.
     */
    public long currentProgress;

    public DownloadingHolder(View itemView) {
        super(itemView);
        rootView = itemView;
        titleView = itemView.findViewById(R.id.tv_download_title);
        bookNameView = itemView.findViewById(R.id.tv_download_book_name);
        statusView = itemView.findViewById(R.id.tv_download_status);
        pauseHintView = itemView.findViewById(R.id.tv_download_status_pause_hint);
        clearButton = itemView.findViewById(R.id.iv_download_clear);
        statusIcon = itemView.findViewById(R.id.iv_tail);
        divider = itemView.findViewById(R.id.download_divider);
    }

    /**
     * Handlers are set again on every bind so they capture the current data. The root view and the
     * status icon both report onDownloadSuccess, and the clear button reports onDownloadFailure.
     * The listener is read when clicked, not when bound.
     */
    private void bindClicks(DownloadData data, DownloadingHolder holder) {
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getListener(DownloadingHolder.this).onDownloadSuccess(data);
            }
        });
        statusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getListener(DownloadingHolder.this).onDownloadSuccess(data);
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getListener(DownloadingHolder.this).onDownloadFailure(data);
            }
        });
    }

    public void bind(DownloadData data, DownloadingHolder holder) {
        // Identity check: rebinding the same object after a status change lets a running progress
        // animation keep going.
        if (this.data != data) {
            cancelAnimation();
        }
        this.data = data;
        updateText(data);
        updateIcon(data);
        bindClicks(data, holder);
    }

    public static DownloadListener getListener(DownloadingHolder holder) {
        return holder.listener;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    private void updateText(DownloadData data) {
        if (data == null) {
            return;
        }
        titleView.setText(data.getChapterName());

        if (data instanceof ChapterBean) {//章节可能显示多行
            titleView.setMaxLines(2);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
        } else {
            titleView.setMaxLines(1);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
        }
        if (!TextUtils.isEmpty(data.getBookName())) {
            bookNameView.setVisibility(View.VISIBLE);
            bookNameView.setText(data.getBookName());
        } else {
            bookNameView.setVisibility(View.GONE);
        }
        //恢复默认色值
        statusView.setTextColor(0x59222222);
        // The pause hint starts hidden, and only the chapter-progress branch can show it again.
        // Together with the color reset above, this matters because status 8 repaints the text and
        // holders are recycled between items.
        pauseHintView.setVisibility(View.GONE);
        switch (data.downloadStatus) {
            case 0:
            case 2:
                cancelAnimation();
                String pause = PluginRely.getAppContext().getResources().getString(R.string.download_state_pause);
                statusView.setText(pause);
                break;
            case 3:
                cancelAnimation();
                String qued = PluginRely.getAppContext().getResources().getString(R.string.download_state_quenueing);
                statusView.setText(qued);
                break;
            // Statuses -2 and 1 show progress, taken from different managers for chapters and for
            // other items.
            case -2:
            case 1:
                if (data instanceof ChapterBean) {
                    String progress = BatchDownloaderManager.instance().getDownloadProgress(((ChapterBean) data).mBookId,
                            data.getChapterId());
                    statusView.setText(progress);
                    // The hint appears only when the manager returns non-empty progress text.
                    pauseHintView.setVisibility(StringUtil.isEmpty(progress) ? View.GONE : View.VISIBLE);
                } else {
                    DownloadInfo2 cartoon = CartoonDownloadManager.getInstance().getPageInfo(data.getBookId(), data.getChapterId());
                    // Animates only when the total is known and the current size has not passed
                    // it; otherwise the status text keeps what it last showed. A page status of 1
                    // keeps a running animation instead of restarting it.
                    if (cartoon != null && cartoon.fileSize > 0 && cartoon.fileSize >= cartoon.currentSize) {
                        pauseHintView.setVisibility(View.GONE);
                        startProgressAnimation(statusView, cartoon.currentSize, cartoon.fileSize, cartoon.status == 1 ? true : false);
                    } else {
                        pauseHintView.setVisibility(View.GONE);
                    }
                }
                break;
            case -1:
                cancelAnimation();
                String statusText = PluginRely.getAppContext().getResources().getString(R.string.download_state_error);
                statusView.setText(statusText);
                break;
            case 8://付费
                cancelAnimation();
                String statusPay = PluginRely.getAppContext().getResources().getString(R.string.download_state_needs_buy); //需要先购买才能下载
                statusView.setTextColor(0xFFE8554D);
                statusView.setText(statusPay);
                break;
            // Status 4 leaves the status text unchanged and only stops the animation.
            case 4:
                cancelAnimation();
                break;
        }
    }

    private void updateIcon(DownloadData data) {
        if (data == null) {
            return;
        }
        // Any status not listed below keeps icon state 0.
        int state = 0;
        // Status 4 gets the same icon state as -2 and 1, and status 8 the same as 0 and 2.
        switch (data.downloadStatus) {
            case -1:
                state = 4;//失败
                break;
            case 8://付费
                state = 2;//暂停
                break;
            case -2:
            case 1:
                state = 1;//下载中
                break;
            case 3:
                state = 3;//等待中
                break;
            case 0:
            case 2:
                state = 2;//暂停
                break;
            case 4:
                state = 1;
                break;
        }
        statusIcon.setStatus(state);
    }

    public static class LongEvaluator implements TypeEvaluator<Long> {
        @Override
        public Long evaluate(float fraction, Long startValue, Long endValue) {
            // Linear interpolation with truncation: fraction 0.5 from 1000 to 3000 gives 2000, and
            // fraction 0.3333 from 0 to 10 gives 3.
            return (long) (startValue + fraction * (endValue - startValue));
        }
    }

    private void cancelAnimation() {
        if (animator != null) {
            if (animator.isRunning()) {
                animator.cancel();
            }
            // Nulling the field makes the isRunning checks in startProgressAnimation see no
            // animator.
            animator = null;
        }
    }

    /**
     * 开启估值动画
     *
     * @param tv          显示进度的文本
     * @param targetSize  动画目标大小
     * @param totalSize   总大小
     * @param isAnimStart 为 true 且动画正在运行时不重新开始
     */
    private void startProgressAnimation(TextView tv, long targetSize, long totalSize, boolean isAnimStart) {
        // When isAnimStart is true and an animation is running, the call returns without touching
        // it, and currentProgress is not advanced.
        if (animator != null && animator.isRunning() && isAnimStart) return;
        if (animator != null && animator.isRunning()) {
            animator.cancel();
            animator = null;
        }
        // Starts from the previous target: with currentProgress 2000000 and targetSize 5000000,
        // the text counts up between them over 2000 ms.
        animator = ValueAnimator.ofObject(new LongEvaluator(), currentProgress, targetSize);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                long update = (long) animation.getAnimatedValue();
                tv.setText(Util.fastFileSizeToM(update) + "/"
                        + Util.fastFileSizeToM(totalSize) + "  " + "点击暂停");
            }
        });
        animator.start();
        // Set as soon as the animation starts, so an update arriving mid-animation restarts from
        // this target rather than from the value currently on screen.
        currentProgress = targetSize;
    }
}
