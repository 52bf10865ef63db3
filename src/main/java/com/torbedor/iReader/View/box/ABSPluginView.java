/*
 * Base class for plugin views that reads a background resource and a subject colour from the
 * plugin_attr attributes when the view is inflated. The one-argument constructor passes null
 * attrs, so those fields stay 0. The colour setters only store their values.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.chaozh.iReaderFree.R;

/**
 * 菜单/设置插件视图的基类：从 plugin_attr 读出背景与文字颜色，子类在 init 里加载自己的布局。
 * 颜色 0 表示未设置。
 */
public abstract class ABSPluginView extends LinearLayout {
    public int mBackgroundId;
    public int mSubjectColor;
    public int mValueColor;

    public ABSPluginView(Context context) {
        this(context, null);
    }

    public ABSPluginView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public void init(Context context, AttributeSet attrs, int defStyle) {
        // Views built in code have no attrs, so the background and colours are not set.
        if (attrs == null) {
            return;
        }
        // defStyle is always 0 from the constructors shown.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.plugin_attr, defStyle, 0);
        mBackgroundId = ta.getResourceId(R.styleable.plugin_attr_ireader_v1_plugin_background, 0);
        mSubjectColor = ta.getColor(R.styleable.plugin_attr_ireader_v1_plugin_color_Subject, 0);
        ta.recycle();
        // A background is applied only when the attribute names a resource. Without one, the view
        // keeps its existing background.
        if (mBackgroundId != 0) {
            setBackgroundResource(mBackgroundId);
        }
    }

    public void setSubjectColor(int color) {
        mSubjectColor = color;
    }

    public void setValueColor(int color) {
        mValueColor = color;
    }
}
