package com.seltalia.fairyland.ui.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltalia.fairyland.mvp.model.SignViewBean;

import java.util.List;

/**
 * 七日签到条：每天一格，上面是金币数，下面是“第N天 / 已签 / 今天”。点一格回调 clickDays(第几天)。
 */
public class SignView extends LinearLayout {

    public interface SignViewListener {
        void clickDays(int day);
    }

    private static final int DAYS = 7;
    private static final int COLOR_NORMAL = Color.parseColor("#999999");
    private static final int COLOR_SIGNED = Color.parseColor("#FF8A00");
    private static final int COLOR_TODAY = Color.parseColor("#FF5A4B");

    private final TextView[] mGoldViews = new TextView[DAYS];
    private final TextView[] mDayViews = new TextView[DAYS];
    private SignViewListener mListener;

    public SignView(Context context) {
        this(context, null);
    }

    public SignView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < DAYS; i++) {
            final int day = i + 1;
            LinearLayout cell = new LinearLayout(context);
            cell.setOrientation(VERTICAL);
            cell.setGravity(Gravity.CENTER);
            mGoldViews[i] = newText(context, 14);
            mDayViews[i] = newText(context, 12);
            mDayViews[i].setText("第" + day + "天");
            cell.addView(mGoldViews[i]);
            cell.addView(mDayViews[i]);
            cell.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.clickDays(day);
                }
            });
            addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    private static TextView newText(Context context, int sp) {
        TextView tv = new TextView(context);
        tv.setTextSize(sp);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(COLOR_NORMAL);
        return tv;
    }

    /** 每天对应的金币数，按第 1 天起的顺序 */
    public void initSignViewGoldLayout(List<Integer> golds) {
        for (int i = 0; i < DAYS; i++) {
            mGoldViews[i].setText(golds != null && i < golds.size() ? "+" + golds.get(i) : "");
        }
    }

    /** 每天的签到状态：1 已签 */
    public void setSignViewLayout(SignViewBean bean) {
        for (int i = 0; i < DAYS; i++) {
            boolean signed = bean != null && bean.getStatus(i + 1) == 1;
            mDayViews[i].setText(signed ? "已签" : "第" + (i + 1) + "天");
            mDayViews[i].setTextColor(signed ? COLOR_SIGNED : COLOR_NORMAL);
            mGoldViews[i].setTextColor(signed ? COLOR_SIGNED : COLOR_NORMAL);
            mGoldViews[i].setTypeface(Typeface.DEFAULT);
        }
    }

    /** 突出今天这一格：未签显示“今天”，已签显示“已签” */
    public void setCurDaysSignViewLayout(int nowDate, int signStatus) {
        if (nowDate < 1 || nowDate > DAYS) {
            return;
        }
        int i = nowDate - 1;
        mDayViews[i].setText(signStatus == 1 ? "已签" : "今天");
        mDayViews[i].setTextColor(COLOR_TODAY);
        mGoldViews[i].setTextColor(COLOR_TODAY);
        mGoldViews[i].setTypeface(Typeface.DEFAULT_BOLD);
    }

    public void setSignViewListener(SignViewListener listener) {
        mListener = listener;
    }

    public void onDestory() {
        mListener = null;
    }
}
