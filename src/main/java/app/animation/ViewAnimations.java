/*
 * Static helpers that animate a View. The tween helpers build an android.view.animation object,
 * set duration, fill and listener, and start it at once with startAnimation. The AnimatorSet
 * helpers drive view properties through ObjectAnimator and return the set. Of those two, one
 * starts the set and one leaves starting to the caller. No state is kept between calls.
 */
package app.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import app.effect.CustomAnimation;

public class ViewAnimations {

    public static void animateTranslate(View view,
                                        int origin_x, float origin_x_x,
                                        int dest_x, float dest_x_x,
                                        int origin_y, float origin_y_y,
                                        int dest_y, float dest_y_y,
                                        long duration,
                                        Animation.AnimationListener listener) {
        // Each int is a TranslateAnimation type constant (ABSOLUTE, RELATIVE_TO_SELF or
        // RELATIVE_TO_PARENT) and the float after it is its value, passed in the constructor's
        // order. Fill-after is not set here, so the view is drawn at its start position again once
        // the animation ends.
        TranslateAnimation anim = new TranslateAnimation(origin_x, origin_x_x, dest_x, dest_x_x, origin_y, origin_y_y, dest_y, dest_y_y);
        anim.setDuration(duration);
        anim.setAnimationListener(listener);
        view.startAnimation(anim);
    }

    public static void animateTranslateWithFill(View view, float origin_x,
                                        float dest_x,
                                        float origin_y,
                                        float dest_y,
                                        long duration,
                                        Boolean fill,
                                        Animation.AnimationListener listener) {
        // This constructor takes absolute pixel offsets from the view's laid-out position.
        TranslateAnimation anim = new TranslateAnimation(origin_x, dest_x, origin_y, dest_y);
        anim.setDuration(duration);
        // fill is unboxed to a primitive boolean, so a null Boolean throws NullPointerException in
        // every helper that takes it.
        anim.setFillAfter(fill);
        anim.setAnimationListener(listener);
        view.startAnimation(anim);
    }

    public static void animateScale(View view,
                                    float origin_x, float dest_x,
                                    float origin_y, float dest_y,
                                    long duration,
                                    Boolean fill,
                                    Animation.AnimationListener listener) {
        // Pivots at 0.5 relative to self scale around the view's center: scaling 1 to 0 shrinks
        // the view toward its middle.
        ScaleAnimation anim = new ScaleAnimation(origin_x, dest_x, origin_y, dest_y, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(duration);
        anim.setFillAfter(fill);
        anim.setAnimationListener(listener);
        view.startAnimation(anim);
    }

    public static void animateAlpha(View view, float origin_a, float dest_a, long duration, Boolean fill, Animation.AnimationListener listener) {
        // Alpha runs from 0 (transparent) to 1 (opaque).
        AlphaAnimation anim = new AlphaAnimation(origin_a, dest_a);
        anim.setDuration(duration);
        anim.setFillAfter(fill);
        anim.setAnimationListener(listener);
        view.startAnimation(anim);
    }

    /**
     * Builds, without starting it, a set moving the view along X and Y.
     */
    public static AnimatorSet animateTranslationXY(View view,
                                                   float origin_x_x, float dest_x_x,
                                                   float origin_y_y, float dest_y_y,
                                                   Boolean fill) {
        // ObjectAnimator calls setTranslationX and setTranslationY, which are pixel offsets from
        // layout. Unlike tween animations, the end values stay set on the view.
        ObjectAnimator animaX = ObjectAnimator.ofFloat(view, "translationX", origin_x_x, dest_x_x);
        ObjectAnimator animaY = ObjectAnimator.ofFloat(view, "translationY", origin_y_y, dest_y_y);
        // No duration or listener is set and start is not called, so the caller must configure and
        // start the returned set.
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animaX, animaY);
        return set;
    }

    public static AnimatorSet animateAlphaTranslationY(View view, float origin_alpha, float dest_alpha,
                                                   float origin_y_y, float dest_y_y,
                                                   long duration,
                                                   Animator.AnimatorListener listener) {
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", origin_alpha, dest_alpha);
        ObjectAnimator aniTranslationY = ObjectAnimator.ofFloat(view, "translationY", origin_y_y, dest_y_y);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(alpha, aniTranslationY);
        // Duration set on the AnimatorSet overrides the durations of both child animators.
        animatorSet.setDuration(duration);
        if (listener != null) {
            animatorSet.addListener(listener);
        }
        // Starts at once and returns the running set so the caller can cancel or end it.
        animatorSet.start();
        return animatorSet;
    }


    /**
     * Runs the custom animation on the view.
     */
    public static void animateCustom(View view, float origin_angle, float dest_angle, long duration,Boolean fill, Animation.AnimationListener listener) {
        // CustomAnimation gets the view and both angles, then runs as a tween with the given
        // duration, fill and listener.
        Animation animation = new CustomAnimation(view, origin_angle, dest_angle);
        animation.setDuration(duration);
        animation.setFillAfter(fill);
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }

}
