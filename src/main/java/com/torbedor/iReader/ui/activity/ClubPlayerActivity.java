/*
 * Keeps a player screen in step with the shared VoicePlayer singleton. onCreate wires the views
 * and buttons, registers a listener, then loads the album's chapters through EventLogger using
 * cache-else-network mode. Every player callback re-renders the labels and play button through
 * refresh, and state changes also forward a notification update. Controls treat the album as
 * current only when the player's chapter has the same book id and request type; otherwise play
 * starts this album from a chosen chapter. The listener is removed in onDestroy.
 */
package com.torbedor.iReader.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.service.VoiceService;
import com.torbedor.iReader.voice.entity.ChapterBean;

import java.util.ArrayList;
import java.util.List;

import app.album.EventLogger;
import app.http.HttpRequest;
import app.stats.AudioPlayerBase;
import app.stats.VoicePlayer;
import app.voice.PlayConstants;

/**
 * 有声书/知识付费节目的播放页: 启动参数 reqType(26/27)、albumId、isPlay(进入即播放)、audioId(指定节目)。
 * 显示专辑、正在播放的节目和播放状态, 列出节目表; 播放控制都交给 VoicePlayer。
 * 关闭时以 RESULT_OK 返回 albumId 与 reqType。
 */
public class ClubPlayerActivity extends ActivityBase {
    /**
     * Defaults to 26 when the extra is absent; together with mAlbumId it decides whether the
     * player's current chapter belongs to this screen.
     */
    private int mReqType;
    private int mAlbumId;
    private String mAlbumName;
    /**
     * Holds the chapters from the last successful load, in the same order as the adapter rows, so
     * a list position indexes straight into it.
     */
    private final List<ChapterBean> mChapters = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private TextView mAlbumView;
    private TextView mChapterView;
    private TextView mStateView;
    private Button mPlayButton;

    /**
     * Added in onCreate and removed in onDestroy, so the singleton stops calling into this screen
     * once it is destroyed.
     */
    private final AudioPlayerBase mPlayListener = new AudioPlayerBase() {
        @Override
        public void onPlayerStateChanged(ChapterBean chapter, String bookName, int state) {
            // refresh runs first because notifyBar copies its title and message from the album and
            // chapter views that refresh has just filled.
            refresh();
            notifyBar(state);
        }

        @Override
        public void loadPlayTaskerFinish(ChapterBean chapter, String bookName) {
            refresh();
        }

        @Override
        public void onMediaError(int bookId, int chapterId, Exception e) {
            refresh();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.club_player_activity);
        Intent intent = getIntent();
        mReqType = intent.getIntExtra(PlayConstants.KEY_REQ_TYPE, 26);
        mAlbumId = intent.getIntExtra(PlayConstants.KEY_ALBUM_ID, 0);
        mAlbumView = findViewById(R.id.club_player_album);
        mChapterView = findViewById(R.id.club_player_chapter);
        mStateView = findViewById(R.id.club_player_state);
        mPlayButton = findViewById(R.id.club_player_play);
        ListView listView = findViewById(R.id.club_player_list);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position matches mChapters because the adapter is refilled from mChapters in
                // the same order on each load.
                play(mChapters.get(position).mChapterId);
            }
        });
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlay();
            }
        });
        findViewById(R.id.club_player_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Previous and next only act while this album is the one loaded in the player;
                // otherwise the tap does nothing.
                if (isPlayingThisAlbum()) {
                    VoicePlayer.getInstance().playPrevious();
                }
            }
        });
        findViewById(R.id.club_player_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPlayingThisAlbum()) {
                    VoicePlayer.getInstance().playNext();
                }
            }
        });
        VoicePlayer.getInstance().addListener(mPlayListener);
        // The first render shows whatever the player is already doing for this album before the
        // chapter list arrives.
        refresh();
        loadChapters(intent.getBooleanExtra(PlayConstants.KEY_IS_PLAY, false),
                intent.getIntExtra(PlayConstants.KEY_AUDIO_ID, 0));
    }

    @Override
    public void onDestroy() {
        VoicePlayer.getInstance().removeListener(mPlayListener);
        super.onDestroy();
    }

    @Override
    public void finish() {
        // The result is set on every finish, including back presses, so the caller always receives
        // the album id and type with RESULT_OK.
        Intent data = new Intent();
        data.putExtra(PlayConstants.KEY_ALBUM_ID, mAlbumId);
        data.putExtra(PlayConstants.KEY_REQ_TYPE, mReqType);
        setResult(RESULT_OK, data);
        super.finish();
        overridePendingTransition(0, R.anim.push_bottom_out);
    }

    private void loadChapters(final boolean autoPlay, final int audioId) {
        mStateView.setText(R.string.player_state_loading);
        EventLogger.loadChapters(mReqType, mAlbumId, -1, 0, new PluginRely.OnChapterLoadListener() {
            @Override
            public void onFinish(int requestType, int channelId, String bookName, List list) {
                // The load may finish after the screen began closing; views are left alone in that
                // case.
                if (isFinishing()) {
                    return;
                }
                mChapters.clear();
                // Raw items are cast to ChapterBean, so a list holding any other type throws
                // ClassCastException here.
                for (Object item : list) {
                    mChapters.add((ChapterBean) item);
                }
                mAlbumName = bookName;
                mAdapter.clear();
                for (ChapterBean chapter : mChapters) {
                    mAdapter.add(chapter.mChapterName);
                }
                mAdapter.notifyDataSetChanged();
                refresh();
                // Auto-play runs only when requested and this album is not already current, so a
                // chapter that is already playing is not restarted. A positive audioId wins; for
                // example, audioId 0 falls back to savedChapterId.
                if (autoPlay && !isPlayingThisAlbum()) {
                    play(audioId > 0 ? audioId : savedChapterId());
                }
            }

            @Override
            public void onError(Exception e) {
                if (!isFinishing()) {
                    mStateView.setText(R.string.player_load_fail);
                }
            }
        }, HttpRequest.CacheMode.CACHE_ELSE_NET.getValue());
    }

    /**
     * 上次听到的节目, 没有时为第一个节目
     */
    private int savedChapterId() {
        ChapterBean last = VoicePlayer.getInstance().loadChapter(mAlbumId);
        if (last != null && last.mChapterId > 0) {
            return last.mChapterId;
        }
        // Returns 0 when nothing is saved and no chapters are loaded, which play treats as nothing
        // to do.
        return mChapters.isEmpty() ? 0 : mChapters.get(0).mChapterId;
    }

    private void play(int chapterId) {
        // Ids of 0 or less, such as the fallback from savedChapterId with an empty list, are
        // ignored.
        if (chapterId <= 0) {
            return;
        }
        VoicePlayer player = VoicePlayer.getInstance();
        // The player gets a copy of the list, so clearing mChapters on a later reload leaves its
        // playlist intact. Before the first load it keeps whatever list it already had.
        if (!mChapters.isEmpty()) {
            player.setChapters(new ArrayList<>(mChapters), mAlbumName);
        }
        player.playBookChapter(mAlbumId, chapterId, mReqType);
        refresh();
    }

    private void togglePlay() {
        VoicePlayer player = VoicePlayer.getInstance();
        if (isPlayingThisAlbum()) {
            ChapterBean current = player.getCurrentChapter();
            if (player.getState() == VoicePlayer.STATE_PLAYING) {
                player.pause();
            } else {
                // Resuming uses the current chapter's own ids, which isPlayingThisAlbum has just
                // shown to match this album.
                player.playBookChapter(current.mBookId, current.mChapterId, current.mType);
            }
        } else {
            // Another album, or nothing, is current: start this album from the saved or first
            // chapter.
            play(savedChapterId());
        }
    }

    private boolean isPlayingThisAlbum() {
        ChapterBean current = VoicePlayer.getInstance().getCurrentChapter();
        return current != null && current.mBookId == mAlbumId && current.mType == mReqType;
    }

    /**
     * 通知栏经宿主接口跟着本专辑: 开始播放时显示(专辑名、节目名, 点开回到本专辑), 其余状态只更新按键
     */
    private void notifyBar(int state) {
        // Updates for another album's playback are dropped so they don't overwrite that album's
        // notification.
        if (!isPlayingThisAlbum()) {
            return;
        }
        Bundle data = new Bundle();
        data.putString(VoiceService.EXTRA_TITLE, mAlbumView.getText().toString());
        data.putString(VoiceService.EXTRA_MESSAGE, mChapterView.getText().toString());
        data.putInt(VoiceService.EXTRA_STATUS, state);
        data.putInt(PlayConstants.KEY_REQ_TYPE, mReqType);
        data.putInt(PlayConstants.KEY_ALBUM_ID, mAlbumId);
        PluginRely.startService(PluginRely.SERVICE_FLAG_VOICE, this, data,
                state == VoicePlayer.STATE_PLAYING ? VoiceService.SHOW_ACTION : VoiceService.UPDATE_ACTION);
    }

    private void refresh() {
        VoicePlayer player = VoicePlayer.getInstance();
        ChapterBean current = player.getCurrentChapter();
        boolean mine = isPlayingThisAlbum();
        String albumName = mAlbumName;
        // The name from the loaded list is preferred; before it arrives, the current chapter's
        // book name is used if this album is playing.
        if ((albumName == null || albumName.length() == 0) && mine) {
            albumName = current.mBookName;
        }
        mAlbumView.setText(albumName == null ? "" : albumName);
        mChapterView.setText(mine && current.mChapterName != null ? current.mChapterName : "");
        // When another album is playing, this screen shows stopped and its button offers play.
        int state = mine ? player.getState() : VoicePlayer.STATE_STOPPED;
        int stateText;
        switch (state) {
            case VoicePlayer.STATE_PREPARING:
            case VoicePlayer.STATE_BUFFERING:
                stateText = R.string.player_state_loading;
                break;
            case VoicePlayer.STATE_PLAYING:
                stateText = R.string.player_state_playing;
                break;
            case VoicePlayer.STATE_PAUSED:
                stateText = R.string.player_state_paused;
                break;
            default:
                stateText = R.string.player_state_stopped;
                break;
        }
        mStateView.setText(APP.getString(stateText));
        mPlayButton.setText(state == VoicePlayer.STATE_PLAYING ? R.string.player_pause : R.string.player_play);
    }
}
