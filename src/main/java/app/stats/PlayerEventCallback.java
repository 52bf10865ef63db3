package app.stats;

/**
 * AudioEngine 报给 VoicePlayer 的事件, 都在主线程。percent 为 0..100, position/duration 为毫秒。
 */
public interface PlayerEventCallback {
    void onError(Exception e);

    void onPrepared(int duration);

    void onStateChanged(int state);

    void onBufferingUpdate(int percent);

    void onPositionChanged(int percent, int position, int duration);

    void onCompletion();
}
