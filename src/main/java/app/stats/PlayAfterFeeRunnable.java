/*
 * Posted by FeeActionCallback.onFeeResult for free-play chapters; when run, it resets the player
 * and notifies listeners for that chapter.
 */
package app.stats;

public class PlayAfterFeeRunnable implements Runnable {
    private final FeeActionCallback callback;

    public PlayAfterFeeRunnable(FeeActionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        FeeActionCallback cb = callback;
        VoicePlayer voicePlayer = cb.voicePlayer;
        voicePlayer.resetAndNotify(cb.chapter.mBookId, cb.chapter.mChapterId);
    }
}
