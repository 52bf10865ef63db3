/*
 * Builds, in code, a horizontal bar of four small single-line text views. The page text stretches
 * over the free width, and status, time and battery are sized to their content. Callers push text
 * through the setters; time and battery change only when updateTime or updateBattery is called.
 */
package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 阅读页底部信息条：章节名与页码、网络状态（或"离线阅读"）、时间、电量。
 */
public class CartoonInfoView extends LinearLayout {

    public TextView pageText;
    public TextView statusText;
    public TextView timeText;
    public TextView batteryText;

    public CartoonInfoView(Context context) {
        this(context, null);
    }

    public CartoonInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Weight 1 gives the page text width 0 plus all leftover space, so a long chapter name is
        // clipped instead of pushing the other fields off.
        pageText = addText(1);
        statusText = addText(0);
        timeText = addText(0);
        batteryText = addText(0);
        // Fills in the time once at construction; it does not tick on its own.
        updateTime();
    }

    private TextView addText(float weight) {
        TextView tv = new TextView(getContext());
        tv.setTextSize(10);
        tv.setSingleLine(true);
        tv.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
        tv.setPadding(8, 0, 8, 0);
        addView(tv, new LayoutParams(weight > 0 ? 0 : LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, weight));
        return tv;
    }

    public void setPageText(String text) {
        pageText.setText(text);
    }

    public void setStatusText(String text) {
        statusText.setText(text);
    }

    public void updateTime() {
        timeText.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()));
    }

    /** level/scale 换成百分比，例如 45/100 显示 45% */
    public void updateBattery(int level, int scale) {
        // Integer math clamped to 0..100: level 150 of scale 200 gives 75, a level above its scale
        // gives 100, and a scale of 0 or less shows 0% instead of dividing by zero.
        int percent = scale <= 0 ? 0 : Math.max(0, Math.min(100, level * 100 / scale));
        batteryText.setText(percent + "%");
    }
}
