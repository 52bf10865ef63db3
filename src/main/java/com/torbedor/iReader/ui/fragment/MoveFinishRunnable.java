/*
 * Finishes a channel move after its animation ends. It moves the channel from one adapter to the
 * other, following the listener's fromMyGrid direction, refreshes both grids, re-enables dragging
 * in my grid, and then hands itself and the view tree observer to a pre-draw listener.
 */
package com.torbedor.iReader.ui.fragment;

import android.view.ViewTreeObserver;

public class MoveFinishRunnable implements Runnable {
    public final MoveAnimatorListener listener;
    public MoveFinishRunnable(MoveAnimatorListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // The item is removed by its position in the source grid and appended to the end of the
        // target grid. Both adapters are refreshed whichever way it moved.
        if (listener.fromMyGrid) {
            ChannelManagerFragment.getMyChannelAdapter(listener.fragment).removeItem(listener.position);
            ChannelManagerFragment.getMoreChannelAdapter(listener.fragment).addItem(listener.channel);
        } else {
            ChannelManagerFragment.getMoreChannelAdapter(listener.fragment).removeItem(listener.position);
            ChannelManagerFragment.getMyChannelAdapter(listener.fragment).addItem(listener.channel);
        }
        ChannelManagerFragment.getMyChannelAdapter(listener.fragment).notifyDataSetChanged();
        ChannelManagerFragment.getMoreChannelAdapter(listener.fragment).notifyDataSetChanged();
        ChannelManagerFragment.getMyChannelGrid(listener.fragment).setDragDisabled(false);


        ViewTreeObserver viewTreeObserver = ChannelManagerFragment.getMyChannelGrid(listener.fragment).getViewTreeObserver();
        viewTreeObserver.addOnPreDrawListener(new MoveFinishPreDrawListener(this, viewTreeObserver));

    }

}
