/*
 * Lazily created singleton that plays the gold sound effect. Playback goes either through a
 * SoundPool that loads the clip at construction, or through a MediaPlayer that is recreated on
 * each call. Each getInstance call refreshes the static context from the application.
 */
package com.seltalia.fairyland.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.seltalia.fairyland.MintsApplication;
import com.seltalia.fairyland.R;

/**
 * 音效封装类
 */
public class SoundPoolUtil {
    private static SoundPoolUtil soundPoolUtil = null;
    private static Context context;
    private SoundPool soundPool = new SoundPool.Builder().build();
    private MediaPlayer player;

    public static SoundPoolUtil getInstance() {
        context = MintsApplication.getContext();
        if (soundPoolUtil == null) {
            soundPoolUtil = new SoundPoolUtil(context);
        }
        return soundPoolUtil;
    }

    /**
     * The sound ID that load returns is not kept, so callers of play must supply an ID themselves.
     */
    private SoundPoolUtil(Context context) {
        soundPool.load(context, R.raw.goldvoice1, 1);
    }

    //声音一
    public void play(int number) {
        // Plays the given sound ID at full left and right volume, priority 0, with no loop and at
        // normal rate.
        soundPool.play(number, 1, 1, 0, 0, 1);
    }


    //获取金币
    public void getGoldVoice() {
        // Each call releases the previous player before creating a new one.
        destoryGoldVoice();
        player = MediaPlayer.create(context, R.raw.goldvoice1);
        // MediaPlayer.create returns null when the player cannot be built, so start is skipped in
        // that case.
        if (player != null) {
            player.start();
        }
    }

    /**
     * 销毁对象
     */
    public void destoryGoldVoice() {
        if (player != null) {
            player.stop();
            player.release();
            // Clearing the field makes a second call a no-op.
            player = null;
        }
    }

}
