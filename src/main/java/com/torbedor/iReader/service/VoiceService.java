/*
 * Voice playback service that uses the shared notification logic and also takes player commands.
 * Each intent first goes through the switch, which hands play, pause, stop, speed and seek
 * commands to the VoicePlayer singleton. It then goes to the base class, which handles this type's
 * show, update, clear and foreground actions.
 */
package com.torbedor.iReader.service;

import android.content.Intent;

import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.voice.entity.ChapterBean;

import java.util.ArrayList;

import app.stats.VoicePlayer;

public class VoiceService extends AudioNotificationServiceBase {

    public static final String SHOW_ACTION = "com.torbedor.ireader.voice.shownotification";
    public static final String UPDATE_ACTION = "com.torbedor.ireader.voice.updatenotification";
    public static final String CLEAR_ACTION = "com.torbedor.ireader.voice.clearnotification";
    public static final String STOP_FOREGROUND_ACTION = "com.torbedor.ireader.voice.stopforground";
    /**
     * Unlike the subscription service, this type defines start and stop foreground actions, which
     * reacquire or release the locks and the foreground state without rebuilding the notification.
     */
    public static final String START_FOREGROUND_ACTION = "com.torbedor.ireader.voice.startforground";

    /**
     * Type 2: showing this service's notification takes ownership from the subscription service
     * (type 1) and sends it its clear action.
     */
    public static final int SERVICE_TYPE = 2;

    @Override
    public int getServiceType() {
        return SERVICE_TYPE;
    }

    @Override
    public String getStartForegroundAction() {
        return START_FOREGROUND_ACTION;
    }

    @Override
    public String getStopForegroundAction() {
        return STOP_FOREGROUND_ACTION;
    }

    @Override
    public String getClearAction() {
        return CLEAR_ACTION;
    }

    @Override
    public String getShowAction() {
        return SHOW_ACTION;
    }

    @Override
    public String getUpdateAction() {
        return UPDATE_ACTION;
    }

    @Override
    public Class getActivityClass() {
        return ClubPlayerActivity.class;
    }

    @Override
    public String getExitAction() {
        return "com.torbedor.iReader.voice.media.exit";
    }

    @Override
    public String getPlayAction() {
        return "com.torbedor.iReader.voice.media.play";
    }



    /**
     * Player command actions, read by this class's own switch; they do not match any base-class
     * action, so the base dispatch ignores them.
     */
    public static final String PLAY_ACTION = "com.torbedor.ireader.voice.play";
    public static final String PAUSE_ACTION = "com.torbedor.ireader.voice.pause";
    public static final String STOP_ACTION = "com.torbedor.ireader.voice.stop";
    public static final String SPEED_ACTION = "com.torbedor.ireader.voice.speed";
    public static final String SEEK_BY_ACTION = "com.torbedor.ireader.voice.seekby";
    public static final String SET_PLAYLIST_ACTION = "com.torbedor.ireader.voice.setplaylist";

    private void handlePlay(Intent intent) {
        // The "task" extra must hold a serialized ChapterBean. The "showDialog" flag defaults to
        // true when absent and is stored on the player before playback starts.
        ChapterBean task = (ChapterBean) intent.getSerializableExtra("task");
        VoicePlayer.getInstance().wifiPromptShown = intent.getBooleanExtra("showDialog", true);
        VoicePlayer.getInstance().playChapter(task);

    }

    private void handlePause(Intent intent) {
        VoicePlayer.getInstance().pause();
    }

    private void handleStop(Intent intent) {
        VoicePlayer.getInstance().stop();
    }

    private void handleSpeed(Intent intent) {
        // A missing "speed" extra gives 1.0f, the normal rate.
        float speed = intent.getFloatExtra("speed", 1.0f);
        VoicePlayer.getInstance().setSpeed(speed);

    }

    private void handleSeekBy(Intent intent) {
        // Sends the ChapterBean from the "task" extra to seekOrPlay on the player.
        ChapterBean task = (ChapterBean) intent.getSerializableExtra("task");
        VoicePlayer.getInstance().seekOrPlay(task);
    }

    private void handleSetPlaylist(Intent intent) {
        ArrayList<ChapterBean> list = (ArrayList<ChapterBean>) intent.getSerializableExtra("list");
        String name = intent.getStringExtra("name");
        VoicePlayer.getInstance().setChapters(list,name);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Actions not listed here fall through to the base class, which runs for every intent
            // once the switch is done.
            switch (action){
                case PLAY_ACTION:
                    handlePlay(intent);
                    break;
                case PAUSE_ACTION:
                    handlePause(intent);
                    break;
                case STOP_ACTION:
                    handleStop(intent);
                    break;
                case SPEED_ACTION:
                    handleSpeed(intent);
                    break;
                case SEEK_BY_ACTION:
                    handleSeekBy(intent);
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
