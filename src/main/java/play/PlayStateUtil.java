/*
 * Reads the shared voice player's current state to tell whether audio is playing now and whether
 * the player is idle enough for the bookshelf to show a guide.
 */
package play;

import app.stats.VoicePlayer;

/**
 * 听书播放状态查询
 */
public class PlayStateUtil {

    public static boolean isPlaying() {
        return VoicePlayer.INSTANCE.getState() == VoicePlayer.STATE_PLAYING;
    }

    /**
     * 播放器空闲（停止、暂停或出错）时才允许书架弹出引导，避免盖住正在准备或播放的听书
     */
    public static boolean isEnabled() {
        int state = VoicePlayer.INSTANCE.getState();
        // Idle is decided by exclusion, so any state other than playing, preparing or buffering
        // counts as idle.
        return state != VoicePlayer.STATE_PLAYING && state != VoicePlayer.STATE_PREPARING
                && state != VoicePlayer.STATE_BUFFERING;
    }
}
