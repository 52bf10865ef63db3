/*
 * Shows a caller-supplied body view in a window at a position chosen by a Gravity value, and plays
 * slide animations for top and bottom placements. setBodyView and setBodyGravity must be called
 * before build, which attaches the view. Start and close animations can be replaced through the
 * setters; otherwise a default is loaded from resources on each call.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.chaozh.iReaderFree.R;

public class WindowGravity extends WindowBase {
    private Animation startAnimation;
    private Animation closeAnimation;
    private int bodyGravity;
    public View mBodyView;

    public WindowGravity(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowGravity(Context context) {
        super(context);
    }

    @Override
    public void build(int type) {
        super.build(type);
        enableAnimation();
        RelativeLayout.LayoutParams rlp;
        // Only the five listed gravity values attach the body; any other value leaves it
        // unattached. Left placement needs only CENTER_VERTICAL because RelativeLayout aligns
        // children to the left by default. TOP and BOTTOM hand the body to the title-bar and
        // bottom containers instead of the root.
        switch (bodyGravity) {
            case Gravity.CENTER:
                rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
                mBodyView.setLayoutParams(rlp);
                addRoot(mBodyView);
                break;
            case Gravity.CENTER_VERTICAL | Gravity.LEFT:
                rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rlp.addRule(RelativeLayout.CENTER_VERTICAL);
                mBodyView.setLayoutParams(rlp);
                addRoot(mBodyView);
                break;
            case Gravity.CENTER_VERTICAL | Gravity.RIGHT:
                rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rlp.addRule(RelativeLayout.CENTER_VERTICAL);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                mBodyView.setLayoutParams(rlp);
                addRoot(mBodyView);
                break;
            case Gravity.TOP:
                addTitleBar(mBodyView);
                break;
            case Gravity.BOTTOM:
                addButtom(mBodyView);
                break;
        }
    }

    public View getBodyView() {
        return mBodyView;
    }

    @Override
    public void onCloseAnimation() {
        // Only TOP and BOTTOM bodies animate out; for any other gravity this method does nothing.
        switch (bodyGravity) {
            case Gravity.TOP:
                onCloseTitleAnimation(closeAnimation != null ? closeAnimation : AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_top));
                break;
            case Gravity.BOTTOM:
                onCloseButtomAnimation(closeAnimation != null ? closeAnimation : AnimationUtils.loadAnimation(getContext(), R.anim.options_panel_exit));
                break;
        }
    }

    @Override
    public void onEnterAnimation() {
        // A custom start animation, when set, is used instead of the default for the matching
        // edge; other gravities get no entry animation.
        switch (bodyGravity) {
            case Gravity.TOP:
                onStartTitleAnimation(startAnimation != null ? startAnimation : AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_top));
                break;
            case Gravity.BOTTOM:
                onStartButtomAnimation(startAnimation != null ? startAnimation : AnimationUtils.loadAnimation(getContext(), R.anim.options_panel_enter));
                break;
        }
    }

    public void setBodyGravity(int gravity) {
        bodyGravity = gravity;
    }

    public void setBodyView(View bodyView) {
        mBodyView = bodyView;
    }

    public void setCloseAnimation(Animation closeAnimation) {
        this.closeAnimation = closeAnimation;
    }

    public void setStartAnimation(Animation startAnimation) {
        this.startAnimation = startAnimation;
    }
}
