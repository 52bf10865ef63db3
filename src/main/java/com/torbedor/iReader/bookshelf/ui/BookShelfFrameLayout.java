/*
 * Frame layout that turns a touch outside a folder's name row into a callback. While intercepting
 * is true, dispatchTouchEvent checks each ACTION_DOWN against the name row's bounds before any
 * child sees it. A press outside the row fires touchOutsideListener and consumes the event.
 * Separately, onTouchEvent fires the same callback for any ACTION_DOWN that no child consumed.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.chaozh.iReaderFree.R;

import reader.callback.ViewActionListener;

public class BookShelfFrameLayout extends FrameLayout {

    /**
     * May be null. dispatchTouchEvent then passes every event through, but onTouchEvent still
     * consumes unhandled downs.
     */
    public ViewActionListener touchOutsideListener;

    public boolean intercepting = false;

    public BookShelfFrameLayout(Context context) {
        super(context);
    }

    public void setTouchOutsideListener(ViewActionListener touchOutsideListener) {
        this.touchOutsideListener = touchOutsideListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && intercepting) {
            float x = ev.getX();
            float y = ev.getY();
            // The name row's bounds are relative to its own parent, so its vertical bounds are
            // shifted by the folder container's top and its horizontal ones are not. Both views
            // must exist in this hierarchy while intercepting is on. Example: with folderTop 300,
            // row top 0 and row bottom 50, y in (300, 350] counts as on the name.
            int folderTop = findViewById(R.id.bookshelf_folder_ll).getTop();
            View folderNameLayout = findViewById(R.id.ll_folder_name);
            int top = folderNameLayout.getTop();
            int bottom = folderNameLayout.getBottom();
            int left = folderNameLayout.getLeft();
            int right = folderNameLayout.getRight();
            boolean touchFolderName = x >= left && x <= right && y > folderTop + top && y <= folderTop + bottom;
            if (!touchFolderName && touchOutsideListener != null) {
                touchOutsideListener.onViewAction(this);
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_DOWN)
            return super.onTouchEvent(event);
        // Returning true for the down claims the rest of the gesture, and its later events go to
        // the superclass branch above.
        if (touchOutsideListener != null)
            touchOutsideListener.onViewAction(this);
        return true;
    }

    public BookShelfFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookShelfFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setIntercepting(boolean intercepting) {
        this.intercepting = intercepting;
    }

    public boolean getIntercepting() {
        return intercepting;
    }
}
