/*
 * Shows a full-screen transparent overlay that plays a looping wave transition while free mode is
 * switched on. launch opens it through the plugin launcher with no window animation; a local
 * broadcast with "intentFreeMode" equal to 1 asks it to close. dismiss and the loop callback
 * together let the current wave run on until the view plays its finish, and the view's end
 * callback closes the fragment. A global flag marks the animation as showing between onResume and
 * onDestroy.
 */
package com.torbedor.iReader.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.FreeModeTransitionView;

import app.plugin2.PluginLauncher;

public class SwitchFreeModeAnimFragment extends BaseFragment implements FreeModeTransitionView.TransitionListener{
    public FrameLayout container;
    public FreeModeTransitionView transitionView;
    public LocalBroadcastManager broadcastManager;
    /**
     * Set by dismiss and cleared once the finish animation is started from the loop callback.
     */
    public boolean dismissRequested = false;

    @Override
    public int onCreateAnimation(boolean enter) {
        // Returning -1 here is meant to suppress the fragment's own enter and exit animation.
        return -1;
    }

    @Override
    public boolean enableScrollRight() {
        return false;
    }

    private void registerFreeModeReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.torbedor.iReader.free.FreeModeBroadCast");
        // A local broadcast manager keeps the signal inside this app's process; the receiver is
        // registered when the view is created.
        broadcastManager = LocalBroadcastManager.getInstance(APP.getAppContext());
        broadcastManager.registerReceiver(freeModeReceiver, intentFilter);
    }

    public static void launch() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isShowFinishAnim", false);
        bundle.putBoolean("isFullScreenContent", false);

        // Opens the fragment on the current activity with both the finish animation and
        // full-screen content turned off, then overrides the activity transition with 0, 0 so no
        // transition plays.
        PluginLauncher.startPlugin(false, APP.getCurrActivity(), PluginLauncher.resolveFragment("SwitchFreeModeAnimFragment"), bundle, -1, true);
        Util.overridePendingTransition(APP.getCurrActivity(), 0, 0);
    }

    @Override
    public boolean onBackPress() {
        // Always reports back presses as handled, so the user cannot leave while the transition
        // runs.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        registerFreeModeReceiver();
        this.container = new FrameLayout(getActivity());
        this.container.setBackgroundColor(getResources().getColor(R.color.transparent));
        this.container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.transitionView = new FreeModeTransitionView(getActivity());
        this.transitionView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.container.addView(this.transitionView);
        return this.container;
    }

    private void removeTransitionView() {
        if (this.transitionView != null) {
            this.transitionView.playFinish();
        }
    }

    private void unregisterFreeModeReceiver() {
        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(freeModeReceiver);
        }
    }

    @Override
    public void onDestroy() {
        unregisterFreeModeReceiver();
        GlobalFieldRely.isShowingFreeModeAnimation = false;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the wave each time the fragment resumes; transitionView is created in
        // onCreateView, which runs before onResume.
        transitionView.playWave();
        GlobalFieldRely.isShowingFreeModeAnimation = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.transitionView.setListener(this);
    }

    @Override
    public void onTransitionEnd() {
        // The view finished its closing animation, so the fragment closes without a further
        // animation.
        finishWithoutAnimation();
    }

    @Override
    public void onTransitionLoop() {
        LOG.D("LM10", "transitionAnimationCompleted");

        // A dismiss that arrived while the wave was not active is carried out here, at the end of
        // a loop.
        if (dismissRequested) {
            LOG.D("LM10", "transitionAnimationCompleted --> finishWithoutAnimation");
            removeTransitionView();
            dismissRequested = false;
        }
    }

    /**
     * If the wave is active the finish animation starts at once; otherwise the flag defers it to
     * the next loop end.
     */
    public void dismiss() {
        LOG.D("LM10", "dismiss");
        dismissRequested = true;
        if (transitionView != null && transitionView.isWaveActive()) {
            removeTransitionView();
        }
    }

    public BroadcastReceiver freeModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only an "intentFreeMode" extra of 1 triggers dismiss; a missing extra reads as 0 and
            // is ignored.
            if (intent.getAction() != null && intent.getAction().equals("com.torbedor.iReader.free.FreeModeBroadCast")) {
                int switchFreeModeFlag = intent.getIntExtra("intentFreeMode", 0);
                if (switchFreeModeFlag == 1) {
                    SwitchFreeModeAnimFragment.this.dismiss();
                }
            }
        }
    };
}
