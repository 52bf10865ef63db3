/*
 * Plays an album's current episode at the top of the screen and hosts AlbumPopFragment below it as
 * the episode list. initView builds a looping player engine and registers for events. onPostCreate
 * reads the current media from the presenter, finishes at once if there is none, then adds the
 * list and starts playback. A chosen episode arrives as an AlbumItemClickEvent on the main thread
 * and replays through play. Pause, resume and destroy are forwarded to the engine, and destroy
 * also unregisters from the event bus.
 */
package com.draralio.sdk.ui.album;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.draralio.sdk.common.event.ThreadMode;
import com.draralio.sdk.common.event.YLEventEngine;
import com.draralio.sdk.common.event.YLSubscribe;
import com.draralio.sdk.common.ui.mvp.YLBaseActivity;
import com.draralio.sdk.data.entity.MediaInfo;
import com.draralio.sdk.player.ylplayer.engine.YLMultiPlayerEngine;
import com.draralio.sdk.player.ylplayer.ui.PGCPlayerUI;
import com.draralio.sdk.ui.R;
import com.draralio.sdk.ui.album.event.AlbumItemClickEvent;

/**
 * 小视频合集播放页: 上方播放当前集, 下方是合集列表(AlbumPopFragment, 与本页共享 AlbumDataModel)
 */
public class LittleAlbumActivity extends YLBaseActivity<LittleAlbumPresenter> {
    private FrameLayout mPlayerContainer;
    private TextView mTitle;
    private YLMultiPlayerEngine mPlayerEngine;

    public static void start(Context context, MediaInfo info) {
        Intent intent = new Intent(context, LittleAlbumActivity.class);
        intent.putExtra("data", info);
        // Starting an activity from a non-Activity context, such as the application, needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void initView() {
        setContentView(R.layout.yl_activity_little_album);
        mPlayerContainer = findViewById(R.id.player_layout);
        mTitle = findViewById(R.id.tv_album_title);
        mPlayerEngine = YLMultiPlayerEngine.getEngineByContainer(mPlayerContainer, 1, "PAGE_ALBUM")
                .videoLoop(true)
                .withController(new PGCPlayerUI().showBackDefault(true));
        // Stays registered until onDestroy so list selections reach onAlbumItemClick for the whole
        // activity lifetime.
        YLEventEngine.getDefault().register(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Read after onCreate has finished. A null result means there is nothing to play, so the
        // page closes before any list is added.
        MediaInfo current = presenter.getCurrentMediaInfo();
        if (current == null) {
            finish();
            return;
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.album_frag_content, AlbumPopFragment.newInstance(AlbumItemHolder.STYLE_UGC, current))
                .commitAllowingStateLoss();
        play(current);
    }

    private void play(MediaInfo info) {
        mTitle.setText(info.getTitle());
        mPlayerEngine.play(info, mPlayerContainer, R.id.iv_media_cover);
    }

    @YLSubscribe(threadMode = ThreadMode.MAIN)
    public void onAlbumItemClick(AlbumItemClickEvent event) {
        // An event with null media is ignored, so current playback continues.
        if (event.getMediaInfo() != null) play(event.getMediaInfo());
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPlayerEngine.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPlayerEngine.resume();
    }

    @Override
    protected void onDestroy() {
        YLEventEngine.getDefault().unregister(this);
        // Called after unregistering, so no later event can call play on a released engine.
        mPlayerEngine.release();
        super.onDestroy();
    }
}
