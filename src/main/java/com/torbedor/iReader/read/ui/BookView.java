package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.torbedor.iReader.read.Config.ConfigMgr;

import app.book.BaseBook;

/**
 * 书页: 先铺当前主题的底色, 再让书(排版引擎)在这块画布上画当前页.
 * 点左边三分之一翻上一页, 右边三分之一翻下一页, 中间交给 setOnClickListener(呼出菜单).
 */
public class BookView extends View {
    public BaseBook mBook;

    public BookView(Context context) {
        super(context);
        setClickable(true);
    }

    public void setBook(BaseBook book) {
        mBook = book;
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
        if (event.getAction() == MotionEvent.ACTION_UP && mBook != null && mBook.isBookOpened() && getWidth() > 0) {
            float x = event.getX();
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
}
