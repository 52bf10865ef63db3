/*
 * Builds the bookshelf header: a DigestLayout panel, plus an optional centered decoration view
 * when the theme resource flag allows it. Both views move down in proportion to a pull fraction
 * given to setTranslation. headHeight is computed once at construction and sets the travel
 * distance. A status value and an interceptTouch flag are kept for a parent to read and set; while
 * interceptTouch is true, every touch stops here.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.sign.DigestLayout;
import com.torbedor.iReader.tools.Util;

public class ViewHeadLayout extends FrameLayout {
    public View                decorationView;
    public int                 decorationTop;
    public DigestLayout        digestLayout;
    public HeadStatus          status = HeadStatus.STATUS_BOOK;
    public int                 headHeight;
    public boolean             interceptTouch;

    public enum HeadStatus {
        STATUS_DEFAULT, STATUS_BOOK
    }

    public ViewHeadLayout(Context context, AttributeSet attrs) {
         super(context, attrs);
        initView(context);
    }

    public ViewHeadLayout(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Recreates the view only when none is attached, so repeated calls only refresh the
     * background; when the flag is off, the attached view is removed and dropped.
     */
    public void updateDecoration() {
        if (APP.getResources().getBoolean(R.bool.has_shelf_header_decoration)) {
            if (decorationView == null || decorationView.getParent() == null) {
                decorationView = new View(getContext());
                decorationTop = APP.getResources().getDimensionPixelSize(R.dimen.theme_shelf_decoration_top);
                LayoutParams param = new LayoutParams(APP.getResources().getDimensionPixelSize(R.dimen.theme_shelf_decoration_width),
                        APP.getResources().getDimensionPixelSize(R.dimen.theme_shelf_decoration_height));
                param.gravity=Gravity.CENTER_HORIZONTAL;

                addView(decorationView, param);
                // Starts at the fully pulled spot, the same position setTranslation(1) gives:
                // headHeight*1 - decorationTop.
                decorationView.setTranslationY(headHeight - decorationTop);
            }
            decorationView.setBackgroundDrawable(APP.getResources().getDrawable(R.drawable.theme_shelf_header_decoration));
        } else {
            if (decorationView != null && decorationView.getParent() != null) {
                removeView(decorationView);
                decorationView = null;
            }
        }
    }

    private void initView(Context context) {
        boolean mTransparentStatusBar = false;
        // The hosting activity is checked first; the current fragment is the fallback. Either one
        // adds the status bar height to the travel distance.
        if (context instanceof ActivityBase && ((ActivityBase) context).isTransparentStatusBarAble()) {
            mTransparentStatusBar = true;
        } else if ((APP.getCurrFragment() != null && APP.getCurrFragment().isTransparentStatusBarAble()))
            mTransparentStatusBar = true;
        if (mTransparentStatusBar) {
            headHeight = getResources().getDimensionPixelSize(R.dimen.bookshelf_titlebar_height)
                    + getResources().getDimensionPixelOffset(R.dimen.bookshelf_default_top_padding) + Util.getStatusBarHeight();
        } else
            headHeight = getResources().getDimensionPixelSize(R.dimen.bookshelf_titlebar_height)
                    + getResources().getDimensionPixelOffset(R.dimen.bookshelf_default_top_padding);
        digestLayout = new DigestLayout(context);
        // The height is reduced by the same 20dp used as the bottom margin. Side margins are
        // uneven (11dp left, 19dp right).
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, BookSHUtil.getHeadLayoutHeight()-Util.dipToPixel(getContext(),20));
        lp.leftMargin = Util.dipToPixel(getContext(), 11);
        lp.rightMargin = Util.dipToPixel(getContext(), 19);
        lp.bottomMargin = Util.dipToPixel(getContext(),20);
        digestLayout.setId(R.id.bookshelf_sign);

        addView(digestLayout, lp);
    }

    private void setDefaultStatus() {
        status = HeadStatus.STATUS_DEFAULT;
    }

    public void setBookStatus() {
        status = HeadStatus.STATUS_BOOK;
    }

    public void onProgress(float tranlationRate) {
    }

    public void onComplete() {
    }

    /**
     * The fraction is capped at 1 but not floored. With headHeight 300 and 0.5, the digest sits
     * 150px down and the decoration sits at 150 - decorationTop.
     */
    public void setTranslation(float translationY) {
        if (translationY > 1) {
            translationY = 1;
        }
        digestLayout.setTranslationY((int) ((headHeight * translationY)));
        if (decorationView != null) {
            decorationView.setTranslationY((int) (headHeight * translationY) - decorationTop);
        }
    }

    public HeadStatus getStatus() {
        return status;
    }

    public void setInterceptTouch(boolean interceptTouch) {
        this.interceptTouch = interceptTouch;
    }

    /**
     * Returning true takes the whole gesture away from the children; setHeadDimmed in the parent
     * turns this on.
     */
    @Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (interceptTouch) {
            return true;
        } else
            return super.onInterceptTouchEvent(ev);
    }
}
