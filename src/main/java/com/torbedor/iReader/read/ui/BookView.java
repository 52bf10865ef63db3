/*
 * Draws the reading page and turns touches into page turns or a pull gesture. setBook and
 * onSizeChanged keep the book's page size equal to the view's size. onDraw fills the theme
 * background, then has an opened book draw its page at the origin. onTouchEvent first offers each
 * event to onPull when a pull controller is set. Only if the pull declines does it check an
 * ACTION_UP for a tap in the left or right third. Anything else goes to View's default handling,
 * which fires the click listener.
 */
package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.torbedor.iReader.read.Config.ConfigMgr;

import reader.pulldown.ReadPullController;

import app.book.BaseBook;

/**
 * 书页: 先铺当前主题的底色, 再让书(排版引擎)在这块画布上画当前页.
 * 点左边三分之一翻上一页, 右边三分之一翻下一页, 中间交给 setOnClickListener(呼出菜单).
 * 下拉书页交给 ReadPullController(松开时加/删书签).
 */
public class BookView extends View {
    /**
     * Nothing is drawn over the background or turned until a book is set and reports itself
     * opened.
     */
    public BaseBook mBook;
    public ReadPullController mPullController;
    /**
     * mDownY and mLastY hold the raw screen Y at the pull's start and at the previous move event.
     */
    public float mDownX, mDownY, mLastY;

    public BookView(Context context) {
        super(context);
        setClickable(true);
    }

    public void setBook(BaseBook book) {
        mBook = book;
        // Before the first layout the width is still 0, so the size is passed later by
        // onSizeChanged instead.
        if (book != null && getWidth() > 0) {
            book.setPageSize(getWidth(), getHeight());
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mBook != null && w > 0 && h > 0) {
            mBook.setPageSize(w, h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(ConfigMgr.getInstance().getReadConfig().mRead_Theme.bgColor);
        if (mBook != null && mBook.isBookOpened()) {
            mBook.drawPage(canvas, 0, 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX(); // 长按选字的位置
        }
        // Once a pull has moved the page it consumes the events, so releasing a pull never also
        // turns a page.
        if (mPullController != null && onPull(event)) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP && mBook != null && mBook.isBookOpened() && getWidth() > 0) {
            float x = event.getX();
            // Example: on a 1080 px wide view, x below 360 turns back, x above 720 turns forward,
            // and 360 to 720 falls through to the click listener.
            if (x < getWidth() / 3f) {
                mBook.prevPage((int) x, (int) event.getY());
                invalidate();
                return true;
            }
            if (x > getWidth() * 2 / 3f) {
                mBook.nextPage((int) x, (int) event.getY());
                invalidate();
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    /** 下拉: 拖动中书页跟着移, 松开时由 ReadPullController 定加/删书签; 返回是否是下拉手势 */
    private boolean onPull(MotionEvent event) {
        // Raw Y is used because the view itself is translated during the pull, so view-relative Y
        // would shift with it.
        float y = event.getRawY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = mLastY = y;
                return false;
            case MotionEvent.ACTION_MOVE:
                mPullController.onDragMove((int) (y - mDownY), (int) (y - mLastY), y - mDownY);
                mLastY = y;
                return getTranslationY() != 0;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (getTranslationY() != 0) {
                    mPullController.onDragRelease((int) (y - mDownY));
                    return true;
                }
                return false;
            default:
                return false;
        }
    }
}
