package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.chaozh.iReaderFree.R;

public class ThemeRelativeLayout extends RelativeLayout
{
    /**
     * Theme background resource id. It is 0 when neither XML nor setBackgroundID supplied one.
     */
    public int backgroundId;

    public void setBackgroundID(int resid)
    {
        this.backgroundId = resid;
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyle)
    {
        // Views built in code have no attributes, so backgroundId keeps its current value.
        if (attrs == null)
        {
            return;
        }

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.themeBackGround, defStyle, 0);
        backgroundId = a.getResourceId(R.styleable.themeBackGround_ireader_v1_themebackground, 0);
        // Returns the TypedArray to the pool, so read all values before this.
        a.recycle();
    }

    public ThemeRelativeLayout(Context context)
    {
        this(context, null);
    }

    public ThemeRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public ThemeRelativeLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle);
    }
}
