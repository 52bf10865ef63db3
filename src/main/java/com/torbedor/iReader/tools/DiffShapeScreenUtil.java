package com.torbedor.iReader.tools;

import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

/**
 * 异形屏 (notch / cutout screen) support. The cutout is read from the window insets of the
 * shelf's root view (checkIfLeftNotchScreen); until then the screen counts as a normal one.
 */
public class DiffShapeScreenUtil {

    /** the screen has a cutout */
    public static boolean mIsDiffScreen;
    /** cutout depth in px (the largest safe inset) */
    public static int mDefaultPadding;
    /** left, top, right, bottom padding the current orientation needs */
    private static final int[] mPaddingArray = new int[4];

    public static int[] getPaddingArray() {
        return mPaddingArray;
    }

    public static int getLeftPadding() {
        return mPaddingArray[0];
    }

    public static boolean isNeedLeftPadding() {
        return mIsDiffScreen && mPaddingArray[0] > 0;
    }

    public static boolean isNeedTopPadding() {
        return mIsDiffScreen && mPaddingArray[1] > 0;
    }

    /** Lets the window content extend into the cutout on the short edges. */
    public static void setDisplayCutoutShortEdges(Window window) {
        if (window == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return;
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(lp);
    }

    /**
     * Reads the cutout from the root view's insets once they are dispatched and records
     * mIsDiffScreen, mDefaultPadding and the padding array.
     */
    public static void checkIfLeftNotchScreen(Window window, final View rootView) {
        if (window == null || rootView == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return;
        rootView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                update(insets.getDisplayCutout());
                return v.onApplyWindowInsets(insets);
            }
        });
        WindowInsets insets = rootView.getRootWindowInsets();
        if (insets != null) {
            update(insets.getDisplayCutout());
        }
    }

    private static void update(DisplayCutout cutout) {
        if (cutout == null) {
            mIsDiffScreen = false;
            mDefaultPadding = 0;
            mPaddingArray[0] = mPaddingArray[1] = mPaddingArray[2] = mPaddingArray[3] = 0;
            return;
        }
        mPaddingArray[0] = cutout.getSafeInsetLeft();
        mPaddingArray[1] = cutout.getSafeInsetTop();
        mPaddingArray[2] = cutout.getSafeInsetRight();
        mPaddingArray[3] = cutout.getSafeInsetBottom();
        int max = 0;
        for (int p : mPaddingArray) {
            max = Math.max(max, p);
        }
        mDefaultPadding = max;
        mIsDiffScreen = max > 0;
    }
}
