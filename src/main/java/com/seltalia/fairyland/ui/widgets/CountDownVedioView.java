/*
 * Compound layout that inflates view_countdown_vedio into itself and wraps a CountDownView next to
 * a red packet image. Countdown calls are forwarded to the inner view, and its finish event is
 * relayed to the CountDownVedioListener, if one is set at that moment. An isPlaying flag is kept
 * beside the countdown: start and reset set it, stop and stopStatus clear it, and pause and resume
 * leave it unchanged. The red packet image can be shaken by an endless Tada animation held in
 * rope, which onDestory stops and releases.
 */
package com.seltalia.fairyland.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.seltalia.fairyland.R;

/**
 * 复合view：包含倒计时和红包图片
 */
public class CountDownVedioView extends LinearLayout {
    //    红包图片
    private ImageView ivCountVedioRedbox;
    private CountDownView cdCountVedioView;
    private CountDownVedioListener countDownVedioListener;
    /**
     * Tracks playback as callers see it, not the inner countdown's own state. pause does not clear
     * it, so it stays true while the countdown is paused.
     */
    private boolean isPlaying = false;
    /**
     * Handle of the running red packet animation. It is null until showRedbox first runs, and null
     * again after onDestory.
     */
    private YoYo.YoYoString rope;

    public CountDownVedioView(Context context) {
        this(context, null);
    }

    public CountDownVedioView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountDownVedioView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
        // Must run after initView, since the finish listener is set on the countdown view found
        // there.
        initListener();
    }

    private void initView(Context context) {
        View v = View.inflate(context, R.layout.view_countdown_vedio, this);
        ivCountVedioRedbox = v.findViewById(R.id.iv_count_redbox);
        cdCountVedioView = v.findViewById(R.id.cd_count_vedio);
    }

    private void initListener() {
        cdCountVedioView.setOnLoadingFinishListener(new CountDownView.OnLoadingFinishListener() {
            @Override
            public void finish() {
                // The listener is read when the countdown finishes, so it may be set or replaced
                // at any time after construction.
                if (countDownVedioListener != null) {
                    countDownVedioListener.finish();
                }
            }
        });
    }

    //    倒计时开始
    public void start() {
        cdCountVedioView.start();
        isPlaying = true;
    }

    //    倒计时暂停
    public void pause() {
        cdCountVedioView.pause();
    }

    //    倒计时继续
    public void resume() {
        cdCountVedioView.resume();
    }

    public void reset() {
        cdCountVedioView.reset();
        isPlaying = true;
    }

    //    停止：重置并暂停倒计时
    public void stop() {
        stopStatus();
        cdCountVedioView.reset();
        cdCountVedioView.pause();
    }

    public void stopStatus() {
        isPlaying = false;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setTime(int time) {
        cdCountVedioView.setTime(time);
    }

    public void setRedpkgImg(int resID) {
        ivCountVedioRedbox.setImageResource(resID);
    }

    public interface CountDownVedioListener {
        void finish();
    }

    public void setCountDownVedioListener(CountDownVedioListener countDownVedioListener) {
        this.countDownVedioListener = countDownVedioListener;
    }

    public void showRedbox() {
        if (ivCountVedioRedbox != null) {
            // Each call stops the previous endless animation before starting a new one, so rope
            // always holds the only running one.
            if (rope != null) {
                rope.stop();
            }
            // Each Tada cycle lasts 600 ms and repeats without end until rope is stopped.
            rope = YoYo.with(Techniques.Tada)
                    .duration(600)
                    .repeat(YoYo.INFINITE)
                    .playOn(ivCountVedioRedbox);
        }
    }

    public void stopRedbox() {
        if (ivCountVedioRedbox != null && rope != null) {
            // rope is kept after stopping. A later showRedbox stops it again before starting a new
            // animation, and only onDestory clears it.
            rope.stop();
        }
    }

    public void onDestory() {
        if (rope != null) {
            rope.stop();
            rope = null;
        }
    }
}
