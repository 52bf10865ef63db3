/*
 * Carries one channel move (the fragment, whether it started in the "my channels" grid, its
 * position and the channel) from the end of its animation to MoveFinishRunnable, which receives
 * this listener.
 */
package com.torbedor.iReader.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.torbedor.iReader.bookLibrary.model.Channel;

/**
 * 频道在“我的频道”和“更多频道”之间移动的动画结束后，交给 MoveFinishRunnable 更新两边的列表。
 */
public class MoveAnimatorListener extends AnimatorListenerAdapter {
    public final ChannelManagerFragment fragment;
    public final boolean fromMyGrid;
    public final int position;
    public final Channel channel;

    public MoveAnimatorListener(ChannelManagerFragment fragment, boolean fromMyGrid, int position, Channel channel) {
        this.fragment = fragment;
        this.fromMyGrid = fromMyGrid;
        this.position = position;
        this.channel = channel;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Posting to the grid runs the list update on a later pass of the main loop instead of
        // inside the animator callback.
        ChannelManagerFragment.getMyChannelGrid(fragment).post(new MoveFinishRunnable(this));
    }
}
