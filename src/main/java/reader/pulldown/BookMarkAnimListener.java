/*
 * Relays the end of a bookmark pull-down animation to the bookmark toggle step. It remembers the
 * book view's offset at release and, when the animation ends, posts a BookMarkToggleTask to the
 * activity's handler.
 */
package reader.pulldown;

import android.view.animation.Animation;

import static reader.pulldown.ReadPullController.getActivity;

public class BookMarkAnimListener implements Animation.AnimationListener {

    /**
     * Controller whose activity, engine, highlighter and model the posted tasks read through its
     * static accessors.
     */
    public final ReadPullController readPullController;
    /**
     * Book view translation at the moment the drag was released; BookMarkToggleTask compares it
     * against bookMarkDistance to decide whether to toggle.
     */
    public final float translationY;

    public BookMarkAnimListener(ReadPullController readPullController, float bottomLayoutOffset) {
        this.readPullController = readPullController;
        this.translationY = bottomLayoutOffset;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Posting defers the toggle to a later handler message instead of running it inside the
        // animation callback.
        getActivity(readPullController).mHandler.post(new BookMarkToggleTask(this));
    }
}
