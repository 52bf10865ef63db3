/*
 * Posted by BatchFeeCallback when no task exists. It resets listeners for the chapter that is
 * current when it runs, not when it was posted.
 */
package app.stats;

public class RetryPlayRunnable implements Runnable {
    private final BatchFeeCallback callback;

    public RetryPlayRunnable(BatchFeeCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        VoicePlayer voicePlayer = callback.voicePlayer;
        voicePlayer.resetAndNotify(voicePlayer.currentBookId, voicePlayer.currentChapterId);
    }
}
