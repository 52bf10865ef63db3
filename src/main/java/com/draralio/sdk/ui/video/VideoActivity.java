/*
 * Hosts a single YLVideoFragment for the video detail page. The start methods put the video into
 * the intent and launch with SINGLE_TOP. Opening another video while this page is on top therefore
 * reaches onNewIntent instead of stacking a new page. There, a full MediaInfo is handed to the
 * current fragment, while an intent carrying only an id replaces the fragment with a fresh one.
 * Back presses go to the fragment first.
 */
package com.draralio.sdk.ui.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.draralio.sdk.data.entity.MediaInfo;
import com.draralio.sdk.ui.R;

/**
 * 视频详情页的容器: 放一个 YLVideoFragment; 已打开时再次打开则就地换视频
 */
public class VideoActivity extends FragmentActivity {
    static final String EXTRA_MEDIA = "media";
    static final String EXTRA_VIDEO_ID = "video_id";
    static final String EXTRA_TO_COMMENT = "to_comment";

    private YLVideoFragment mFragment;

    public static void start(Context context, String videoId) {
        Intent intent = new Intent(context, VideoActivity.class);
        intent.putExtra(EXTRA_VIDEO_ID, videoId);
        launch(context, intent);
    }

    public static void start(Context context, MediaInfo info, boolean toComment) {
        Intent intent = new Intent(context, VideoActivity.class);
        intent.putExtra(EXTRA_MEDIA, info);
        // The id is also stored on its own, so code that only reads EXTRA_VIDEO_ID works for both
        // start variants.
        intent.putExtra(EXTRA_VIDEO_ID, info.getVideo_id());
        intent.putExtra(EXTRA_TO_COMMENT, toComment);
        launch(context, intent);
    }

    private static void launch(Context context, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Starting an activity from a non-Activity context, such as the application context,
        // requires NEW_TASK.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yl_activity_video);
        // After recreation the fragment manager restores the previous fragment. Reusing it avoids
        // adding a second one.
        Fragment existing = getSupportFragmentManager().findFragmentById(R.id.video_container);
        if (existing instanceof YLVideoFragment) {
            mFragment = (YLVideoFragment) existing;
        } else {
            mFragment = YLVideoFragment.newInstance();
            // commitNow attaches the fragment before onCreate returns, so mFragment is usable at
            // once in onNewIntent and onBackPressed.
            getSupportFragmentManager().beginTransaction().replace(R.id.video_container, mFragment).commitNow();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new fragment's presenter reads activity.getIntent(). Without this call, that presenter
        // would load the previous video.
        setIntent(intent);
        MediaInfo info = (MediaInfo) intent.getSerializableExtra(EXTRA_MEDIA);
        if (info != null) {
            mFragment.onNewIntent(info);
        } else {
            // An id-only intent gets a fresh fragment. Its presenter then finds the id in the
            // updated intent and fetches the detail.
            mFragment = YLVideoFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.video_container, mFragment).commitNow();
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment may consume the press. If it does not, the activity closes as usual.
        if (mFragment != null && mFragment.onBackPressed()) return;
        super.onBackPressed();
    }
}
