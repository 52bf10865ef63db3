// Stand-in for the Baidu ad SDK: it loads no ad and answers every request with "no ad".
package com.baidu.mobads.component;

import android.content.Context;
import android.widget.FrameLayout;

import com.baidu.mobad.feeds.XAdNativeResponse;

/** 竖版视频广告的空白视图: 没有素材, 播放控制只切换状态 */
public class FeedPortraitVideoView extends FrameLayout {
    private XAdNativeResponse mAdData;
    private IFeedPortraitListener mListener;
    private boolean mPlaying;

    public FeedPortraitVideoView(Context context) {
        super(context);
    }

    public void setAdData(XAdNativeResponse data) {
        mAdData = data;
    }

    public void setFeedPortraitListener(IFeedPortraitListener listener) {
        mListener = listener;
    }

    /** 没有素材时无法播放, 报播放错误 */
    public void play() {
        if (mAdData == null) {
            if (mListener != null) mListener.playError();
            return;
        }
        // Nothing is drawn or played in this stub: play with ad data only sets the flag and never
        // calls playRenderingStart or playCompletion, which the real view reports as its video
        // runs.
        mPlaying = true;
    }

    public void pause() {
        if (mPlaying) {
            mPlaying = false;
            if (mListener != null) mListener.playPause();
        }
    }

    public void resume() {
        if (mAdData != null && !mPlaying) {
            mPlaying = true;
            if (mListener != null) mListener.playResume();
        }
    }

    public void stop() {
        mPlaying = false;
    }
}
