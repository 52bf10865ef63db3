/*
 * Static helpers that work on their own: drawing one line of text inside a rectangle, a
 * pressed-state drawable, a centred baseline, and showing or hiding the soft keyboard.
 */
package com.torbedor.iReader.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * 界面常用特效、控件、运算相关工具类
 */
public class UiUtil {

    /**
     * 画一行文字，超出宽度时截断并以"..."结尾
     * @param offsetY 文字绘制点额外上下偏移量
     */
    public static void drawTextLine(Canvas c, String text, RectF rect, int gravity, Paint textPaint, int offsetY) {
        Paint.Align align = textPaint.getTextAlign();
        // Left alignment makes drawX the left edge of the text; the caller's alignment is restored
        // at the end.
        textPaint.setTextAlign(Paint.Align.LEFT);
        // breakText counts how many characters fit the width; if the whole string fits, the loop
        // below is skipped.
        int nChars = textPaint.breakText(text, true, rect.width(), null);
        // Drops one more character each time and appends "..." until the measured width fits.
        // Example: if 10 of 20 characters fit, it tries 9 characters plus "...", then 8, and so
        // on. If nothing fits, it draws an empty string.
        while (nChars < text.length()) {
            nChars--;
            if (nChars <= 0) {
                text = "";
                break;
            }
            String dotText = text.substring(0, nChars);
            dotText += "...";
            if (Float.compare(textPaint.measureText(dotText), rect.width()) <= 0) {
                text = dotText;
                break;
            }
        }
        Rect textRect = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), textRect);

        // ascent is negative, so drawY minus it puts the top of the text at drawY. Example: ascent
        // -20 with drawY 10 gives a baseline at 30.
        float baseline = textPaint.ascent();
        float drawX = rect.left;
        float drawY = rect.top;

        if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
            // textRect.left is subtracted to cancel the first glyph's side bearing, so the visible
            // ink is centred.
            drawX += ((rect.width() - textRect.width()) / 2f) - textRect.left;
        } else if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            drawX = rect.right - textRect.width();
        }

        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL) {
            // Vertical placement uses the text size, not the glyph bounds, so lines of different
            // text line up.
            drawY += (rect.height() - textPaint.getTextSize()) / 2;
        } else if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
            drawY = rect.bottom - textPaint.getTextSize();
        }
        c.drawText(text, drawX, drawY - baseline + offsetY, textPaint);
        textPaint.setTextAlign(align);
    }

    /**
     * @param normal 正常状态的Drawable
     * @param pressed 处于点击状态的Drawable
     * @return 新生成的StateListDrawable
     */
    public static Drawable getPressedStatesDrawable(Drawable normal, Drawable pressed) {
        StateListDrawable bg = new StateListDrawable();
        // The pressed entry goes first, because a StateListDrawable uses the first matching state
        // set and the empty set matches every state.
        bg.addState(new int[]{android.R.attr.state_pressed}, pressed);
        bg.addState(new int[]{}, normal);
        return bg;
    }

    /**
     * 获取垂直居中时基线高度
     */
    public static int getVerticalBaseLineY(View view, Paint paint) {
        Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
        // Centres the font box (bottom minus top) in the measured height, then moves down by -top.
        // Example: height 100, top -30, bottom 10 gives 60.
        int baseLineY = (view.getMeasuredHeight() - fmi.bottom + fmi.top) / 2 - fmi.top;
        return baseLineY;
    }




    /**
     * 隐藏虚拟键盘
     */
    public static void hideVirtualKeyboard(Context context, View views) {
        if (context != null && views != null) {
            InputMethodManager m = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard only when the input method is active, using the window token of
            // the given view.
            if (m.isActive()) {
                m.hideSoftInputFromWindow(views.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }





    /**
     * 请求显示虚拟键盘
     * @param context activity对象
     * @param editText 编辑框
     */
    public static void requestVirtualKeyboard(Context context, EditText editText) {
        if (context != null && editText != null) {
            // Focus comes first, because showSoftInput opens the keyboard for the focused view.
            editText.requestFocus();
            InputMethodManager m = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            m.showSoftInput(editText, 0);
        }
    }


}
