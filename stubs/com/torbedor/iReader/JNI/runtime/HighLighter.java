// Stand-in for the native reading engine's selection/highlight helper (the .so is not rebuilt): plain Java.
// It keeps the selection state and bookmarks the reader sets and asks the engine stand-in which mark
// lies on the current page; it draws nothing.
package com.torbedor.iReader.JNI.runtime;

import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.RectF;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.read.Book.BookMark;

import java.util.ArrayList;

public class HighLighter {
    public enum SelectMode {
        line, rect
    }

    public SelectMode mSelectMode = SelectMode.line;
    public PointF mTouchPoint = new PointF();
    public RectF mTurnPageAreaNext = new RectF();
    public RectF mTurnPageAreaPrev = new RectF();
    public Picture mPicture = new Picture();
    public ArrayList<BookMark> mBookMarks = new ArrayList<>();
    public boolean mBookMarkAniming;
    public core mCore;

    public HighLighter(core core) {
        mCore = core;
    }

    public SelectMode getSelectMode() {
        return mSelectMode;
    }

    public void setSelectMode(SelectMode mode) {
        mSelectMode = mode;
    }

    public PointF getTouchPointF() {
        return mTouchPoint;
    }

    /** The engine's two-point selection; none without it. */
    public Object getTwoPointF() {
        return null;
    }

    public RectF getTurnPageAreaNext() {
        return mTurnPageAreaNext;
    }

    public RectF getTurnPageAreaPrev() {
        return mTurnPageAreaPrev;
    }

    public Picture getPicture() {
        return mPicture;
    }

    public ArrayList<BookMark> getBookMarks() {
        return mBookMarks;
    }

    public void setBookMarks(ArrayList<BookMark> bookMarks) {
        mBookMarks = bookMarks == null ? new ArrayList<BookMark>() : bookMarks;
    }

    public boolean currPageIsHasBookMark() {
        for (BookMark mark : mBookMarks) {
            if (mCore != null && mCore.isPositionInCurPage(mark.mPositon)) {
                return true;
            }
        }
        return false;
    }

    public boolean getBookMarkAniming() {
        return mBookMarkAniming;
    }

    public void setBookMarkAniming(boolean animing) {
        mBookMarkAniming = animing;
    }

    public void drawHand(Canvas canvas) {
    }

    public void drawPicture(Canvas canvas) {
    }

    public void drawTurnPageArea(Canvas canvas) {
    }
}
