/*
 * Shows this week's reading minutes as a large number in a color matched to the current reader
 * skin. initView inflates bookshelf_readtime_layout, tries to load the Number.ttf typeface, finds
 * the views and picks the color. setReadMinutes then renders the number into timeContainer, while
 * showError swaps it for an error string.
 */
package com.torbedor.iReader.sign;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;

public class ReadTimeLayout extends LinearLayout
{

    public TextView weekView;
    public TextView minuteView;
    /**
     * Last value passed to setReadMinutes; showError leaves it unchanged.
     */
    public int readMinutes;
    public LinearLayout timeContainer;
    /**
     * Null when Number.ttf could not be loaded, in which case the digits use the default font.
     */
    public Typeface typeface;
    /**
     * Resolved once at construction, so a later skin change is not reflected by an existing
     * instance.
     */
    public int readerColor;

    public ReadTimeLayout(Context context)
    {
        super(context);
        initView(context);
    }


    public ReadTimeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView(context);
    }

    public ReadTimeLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void findViews()
    {
        weekView = findViewById(R.id.read_time_week);
        minuteView = findViewById(R.id.read_time_minute);
        timeContainer = findViewById(R.id.time_container);
    }

    /**
     * 设置阅读时长
     *
     * @param minute min
     */
    public void setReadMinutes(int minute)
    {
        readMinutes = minute;
        addMinuteView(minute);
    }

    private void addMinuteView(int minute)
    {
        // Clearing first keeps repeated calls from stacking numbers; minuteView is shown again
        // because showError may have hidden it.
        timeContainer.removeAllViews();
        minuteView.setVisibility(VISIBLE);
        weekView.setText(R.string.shelf_digest_readtime_week);
        TextView digitalView = new TextView(getContext());
        if (typeface != null)
        {
            digitalView.setTypeface(typeface);
        }
        // A fresh TextView is built on every call, in the skin color and optional typeface; e.g.
        // 45 shows as "45".
        digitalView.setText(String.valueOf(minute));
        digitalView.setTextColor(readerColor);
        // setTextSize with a plain float uses sp, so the digits are 22sp.
        digitalView.setTextSize(22);
        timeContainer.addView(digitalView);
    }

    public void showError()
    {
        weekView.setText(APP.getString(R.string.shelf_digest_readtime_error));
        timeContainer.removeAllViews();
        minuteView.setVisibility(GONE);
    }

    private void initView(Context context)
    {
        inflate(context, R.layout.bookshelf_readtime_layout, this);
        try
        {
            // A failure to load the asset is swallowed so the view still builds, leaving typeface
            // null.
            typeface = Typeface.createFromAsset(context.getAssets(), "Number.ttf");
        } catch (Exception ignored)
        {
        }
        // findViews must run before applyReaderSkinColor, which colors weekView and minuteView.
        findViews();
        applyReaderSkinColor();
    }

    private void applyReaderSkinColor()
    {
        String readerSkin = ConfigMgr.getInstance().getGeneralConfig().mReaderSkin;
        // Nine skin names have their own color; any other name falls back to the same color as the
        // first case.
        switch (readerSkin)
        {
            case "经典白":
                readerColor = APP.getResources().getColor(R.color.time_color_jingdianbai);
                break;
            case "新春":
                readerColor = APP.getResources().getColor(R.color.time_color_xinchun);
                break;
            case "艾绿":
                readerColor = APP.getResources().getColor(R.color.time_color_ailv);
                break;
            case "鹅卵灰":
                readerColor = APP.getResources().getColor(R.color.time_color_eluanhui);
                break;
            case "银灰":
                readerColor = APP.getResources().getColor(R.color.time_color_yinhui);
                break;
            case "经典木纹":
                readerColor = APP.getResources().getColor(R.color.time_color_jingdianmuwen);
                break;
            case "缤纷粉":
                readerColor = APP.getResources().getColor(R.color.time_color_binfencai);
                break;
            case "青蓝":
                readerColor = APP.getResources().getColor(R.color.time_color_qinglan);
                break;
            case "原木简约":
                readerColor = APP.getResources().getColor(R.color.time_color_yuanmujianyue);
                break;
            default:
                readerColor = APP.getResources().getColor(R.color.time_color_jingdianbai);
                break;
        }
        // Only the label views are colored here; the digit view takes readerColor when
        // addMinuteView creates it.
        weekView.setTextColor(readerColor);
        minuteView.setTextColor(readerColor);

    }
}
