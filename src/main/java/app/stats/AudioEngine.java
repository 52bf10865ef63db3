/*
 * Drives one MediaPlayer at a time. Each play call releases the previous player, builds a new one
 * with its listeners and prepares it asynchronously; once prepared, it seeks to the start percent,
 * applies the speed and starts. mMediaState follows the MediaPlayer lifecycle and gates pause,
 * stop and seek, while mState is the outward VoicePlayer state that setState passes to the
 * callback. While playing, a task on the main-thread handler reports the position every second.
 * The token and the cache flag are only stored here for callers to read back.
 */
package app.stats;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.tools.LOG;

/**
 * 播放引擎, 用系统 MediaPlayer 播本地文件或网络地址。
 * 音频类型: 0 整集, 1 试听片段, 2 未加载。媒体状态: 0 空闲, 1 准备中, 2 已准备, 3 播放中, 4 暂停, 5 已停止。
 * 对外的播放状态用 VoicePlayer.STATE_*。token 由计费得到, 解密在原生解码器里, 这里只记下。
 */
public class AudioEngine {
    public static final int AUDIO_FULL = 0;
    public static final int AUDIO_PREVIEW = 1;
    public static final int AUDIO_NONE = 2;

    public static final int MEDIA_IDLE = 0;
    public static final int MEDIA_PREPARING = 1;
    public static final int MEDIA_PREPARED = 2;
    public static final int MEDIA_STARTED = 3;
    public static final int MEDIA_PAUSED = 4;
    public static final int MEDIA_STOPPED = 5;

    /**
     * Period of the position report in milliseconds.
     */
    private static final int POSITION_INTERVAL = 1000;

    private final PlayerEventCallback mCallback;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MediaPlayer mPlayer;
    private int mAudioType = AUDIO_NONE;
    private int mMediaState = MEDIA_IDLE;
    private int mState = VoicePlayer.STATE_STOPPED;
    /**
     * Fraction of the duration to seek to once prepared; only values strictly between 0 and 1
     * cause a seek.
     */
    private float mStartPercent;
    private float mSpeed = 1.0f;
    private String mToken;
    private boolean mCacheAsset;

    private final Runnable mPositionTask = new Runnable() {
        @Override
        public void run() {
            // The task re-posts itself only while MEDIA_STARTED, so leaving the playing state ends
            // the loop.
            if (mPlayer != null && mMediaState == MEDIA_STARTED) {
                int duration = mPlayer.getDuration();
                int position = mPlayer.getCurrentPosition();
                // The multiply is done in long before dividing so it cannot overflow; position
                // 30000 of duration 120000 gives 25.
                int percent = duration > 0 ? (int) ((long) position * 100 / duration) : 0;
                mCallback.onPositionChanged(percent, position, duration);
                mHandler.postDelayed(this, POSITION_INTERVAL);
            }
        }
    };

    public AudioEngine(PlayerEventCallback callback) {
        mCallback = callback;
    }

    public void play(String source, String token, float percent) {
        open(source, token, percent, AUDIO_FULL);
    }

    public void playOnline(String url, String token, float percent, int quality, boolean cache) {
        // The flag is set before open, and open does not touch it, so it survives the player swap.
        mCacheAsset = cache;
        open(url, token, percent, AUDIO_FULL);
    }

    public void playPreview(String url, float percent) {
        open(url, null, percent, AUDIO_PREVIEW);
    }

    private void open(String source, String token, float percent, int audioType) {
        // Releasing first drops the old player and its pending position task, so only one player
        // exists.
        release();
        mToken = token;
        mAudioType = audioType;
        mStartPercent = percent;
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mMediaState = MEDIA_PREPARED;
                int duration = mp.getDuration();
                mCallback.onPrepared(duration);
                // For example, duration 200000 with percent 0.5 seeks to 100000 ms; with percent 0
                // or an unknown duration, playback starts at the beginning.
                if (mStartPercent > 0 && mStartPercent < 1 && duration > 0) {
                    mp.seekTo((int) (duration * mStartPercent));
                }
                // A speed stored while no player was playing takes effect here, before start.
                applySpeed();
                start();
            }
        });
        mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                mCallback.onBufferingUpdate(percent);
            }
        });
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mHandler.removeCallbacks(mPositionTask);
                mMediaState = MEDIA_STOPPED;
                // mState is set directly, so onStateChanged is not fired on completion; listeners
                // learn of it through onCompletion.
                mState = VoicePlayer.STATE_STOPPED;
                mCallback.onCompletion();
            }
        });
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mHandler.removeCallbacks(mPositionTask);
                mMediaState = MEDIA_IDLE;
                setState(VoicePlayer.STATE_STOPPED);
                mCallback.onError(new Exception("media error " + what + "," + extra));
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            // A failure here, such as a bad path or url, goes to the catch block, which reports it
            // and leaves the state stopped.
            mPlayer.setDataSource(source);
            mMediaState = MEDIA_PREPARING;
            setState(VoicePlayer.STATE_PREPARING);
            mPlayer.prepareAsync();
        } catch (Exception e) {
            LOG.e(e);
            mMediaState = MEDIA_IDLE;
            setState(VoicePlayer.STATE_STOPPED);
            mCallback.onError(e);
        }
    }

    /**
     * Used after prepare and to resume from pause; removing the task before posting keeps a single
     * copy in the queue.
     */
    private void start() {
        if (mPlayer == null) {
            return;
        }
        mPlayer.start();
        mMediaState = MEDIA_STARTED;
        setState(VoicePlayer.STATE_PLAYING);
        mHandler.removeCallbacks(mPositionTask);
        mHandler.post(mPositionTask);
    }

    private void setState(int state) {
        mState = state;
        mCallback.onStateChanged(state);
    }

    /**
     * 已暂停时再调用会继续播放
     */
    public void pause() {
        if (mPlayer == null) {
            return;
        }
        // Only STARTED and PAUSED are acted on; from PREPARING or STOPPED nothing happens.
        if (mMediaState == MEDIA_STARTED) {
            mPlayer.pause();
            mMediaState = MEDIA_PAUSED;
            mHandler.removeCallbacks(mPositionTask);
            setState(VoicePlayer.STATE_PAUSED);
        } else if (mMediaState == MEDIA_PAUSED) {
            start();
        }
    }

    public void stop() {
        mHandler.removeCallbacks(mPositionTask);
        // MediaPlayer.stop is called only from the prepared, started or paused states, but the
        // stopped state is set in every case.
        if (mPlayer != null && (mMediaState == MEDIA_STARTED || mMediaState == MEDIA_PAUSED || mMediaState == MEDIA_PREPARED)) {
            mPlayer.stop();
        }
        mMediaState = MEDIA_STOPPED;
        setState(VoicePlayer.STATE_STOPPED);
    }

    /**
     * Unlike stop, this drops the player and resets the audio type; mState is left unchanged and
     * no state event is sent.
     */
    public void reset() {
        release();
        mAudioType = AUDIO_NONE;
        mMediaState = MEDIA_IDLE;
    }

    private void release() {
        mHandler.removeCallbacks(mPositionTask);
        if (mPlayer != null) {
            try {
                // A failure to release is only logged, and the reference is cleared either way.
                mPlayer.release();
            } catch (Exception e) {
                LOG.e(e);
            }
            mPlayer = null;
        }
    }

    public void seekTo(int position) {
        // Seeking is allowed only in states PREPARED through PAUSED (2..4); negative positions
        // become 0.
        if (mPlayer != null && mMediaState >= MEDIA_PREPARED && mMediaState <= MEDIA_PAUSED) {
            mPlayer.seekTo(Math.max(0, position));
        }
    }

    public void seekBy(int offset) {
        if (mPlayer != null && mMediaState >= MEDIA_PREPARED && mMediaState <= MEDIA_PAUSED) {
            // The upper bound is the duration and the lower bound comes from seekTo, so at 5000 ms
            // an offset of -15000 seeks to 0.
            seekTo(Math.min(mPlayer.getDuration(), mPlayer.getCurrentPosition() + offset));
        }
    }

    public void seekToPercent(float percent) {
        if (mPlayer != null && mMediaState >= MEDIA_PREPARED && mMediaState <= MEDIA_PAUSED) {
            seekTo((int) (mPlayer.getDuration() * percent));
            // When paused, seeking to a percent also resumes playback.
            if (mMediaState == MEDIA_PAUSED) {
                start();
            }
        }
    }

    public void setSpeed(float speed) {
        mSpeed = speed;
        // When not playing, the speed is only stored, and open applies it at the next prepare.
        if (mMediaState == MEDIA_STARTED) {
            applySpeed();
        }
    }

    private void applySpeed() {
        try {
            // Any exception while reading or setting the params is logged, and the current speed
            // stays.
            PlaybackParams params = mPlayer.getPlaybackParams();
            mPlayer.setPlaybackParams(params.setSpeed(mSpeed));
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    public void setCacheAsset(boolean cacheAsset) {
        mCacheAsset = cacheAsset;
    }

    public boolean isCacheAsset() {
        return mCacheAsset;
    }

    public String getToken() {
        return mToken;
    }

    public int getAudioType() {
        return mAudioType;
    }

    public int getMediaState() {
        return mMediaState;
    }

    public int getState() {
        return mState;
    }

    public boolean isPlaying() {
        return mMediaState == MEDIA_STARTED;
    }

    public boolean isLoading() {
        return mMediaState == MEDIA_PREPARING;
    }
}
