/*
 * Robolectric test for CommentDialog on one video. Tapping the add-comment area while logged out
 * only shows a login toast. Logged in, it opens AddCommentFragment, where sending empty text shows
 * a toast and stores nothing. Sending real text is saved on the server, and the dialog's list then
 * loads it again and shows the new comment. YLUser is shared state, so the test sets it explicitly
 * before each stage, and VideoBackend.COMMENTS is cleared for the video first so the first saved
 * entry is this test's comment.
 */
package com.draralio.sdk.ui.comment.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import backend.StandInServer;
import backend.VideoBackend;

import com.draralio.sdk.data.user.YLUser;
import com.draralio.sdk.ui.R;
import com.draralio.sdk.ui.comment.add.AddCommentFragment;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** 评论弹层: 拉取评论; 登录用户写评论, 空内容被拦下; 关掉输入层后列表重新拉取 */
@RunWith(RobolectricTestRunner.class)
public class CommentDialogTest {

    @Test
    public void loggedInUserAddsACommentThatTheListThenShows() throws Exception {
        StandInServer.start();
        // Clears any user left over from other tests so the first tap sees a logged-out state.
        YLUser.getInstance().setUser(null);
        String videoId = VideoBackend.VIDEOS.get(VideoBackend.VIDEOS.size() - 1).id;
        // Removing the video's entry makes containsKey a reliable sign that a comment was saved.
        VideoBackend.COMMENTS.remove(videoId);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CommentDialog dialog = CommentDialog.newInstance(videoId, 2, 0);
        dialog.show(activity.getSupportFragmentManager(), "comments");
        idle();
        View root = dialog.getView();
        RecyclerView list = root.findViewById(R.id.rv_video);

        // 未登录: 只提示
        root.findViewById(R.id.layout_add_comment).performClick();
        idle();
        assertEquals(activity.getString(R.string.yl_like_comment_must_login), ShadowToast.getTextOfLatestToast());
        // The input fragment is looked up by its simple class name; null means it was never
        // opened.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(AddCommentFragment.class.getSimpleName()) == null);

        YLUser.getInstance().setUser(new YLUser.User("commenter77", "yltoken", "mhash"));
        root.findViewById(R.id.layout_add_comment).performClick();
        idle();
        AddCommentFragment add = (AddCommentFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(AddCommentFragment.class.getSimpleName());
        assertNotNull(add);
        EditText input = add.getView().findViewById(R.id.et_comment);
        View send = add.getView().findViewById(R.id.tv_send);

        send.performClick();
        idle();
        assertEquals(activity.getString(R.string.yl_comment_empty), ShadowToast.getTextOfLatestToast());
        // An empty send never reaches the server, so the video still has no comments entry.
        assertTrue(!VideoBackend.COMMENTS.containsKey(videoId));

        input.setText("这个做法真不错");
        send.performClick();
        // Sending goes to the server in the background, so the test waits until the comment is
        // stored.
        waitUntil(() -> VideoBackend.COMMENTS.containsKey(videoId));
        List<java.util.Map<String, Object>> saved = VideoBackend.COMMENTS.get(videoId);
        assertEquals("这个做法真不错", saved.get(0).get("content"));
        // The server makes the nickname from the account name, so commenter77 becomes 用户er77. The
        // list row below shows the same value.
        assertEquals("用户er77", saved.get(0).get("nickname"));

        // 输入层关闭后评论列表重新拉取, 显示新评论
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        // measure(0, 0) measures without size limits; the fixed layout afterwards is what creates
        // the row holder.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1200);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("这个做法真不错", ((TextView) row.findViewById(R.id.tv_comment_content)).getText().toString());
        assertEquals("用户er77", ((TextView) row.findViewById(R.id.tv_comment_user)).getText().toString());
    }

    /**
     * Ten passes of idling the main looper and sleeping 20 ms give background work about 200 ms to
     * post its results and let them run.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Polls every 20 ms and idles the main looper on each pass; it throws AssertionError after 10
     * s.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
