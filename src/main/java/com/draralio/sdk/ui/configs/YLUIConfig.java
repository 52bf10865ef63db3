/*
 * Singleton that holds the colour resource ids for the CP page's author and description text. The
 * defaults match the ids FeedConfig returns for author and source text, and setCpColors replaces
 * both in one call.
 */
package com.draralio.sdk.ui.configs;

import com.draralio.sdk.ui.R;

/**
 * CP 页的颜色(颜色资源 id)
 */
public class YLUIConfig {
    private static final YLUIConfig INSTANCE = new YLUIConfig();
    private int cpAuthorColor = R.color.yl_color_3;
    private int cpDescColor = R.color.yl_color_9;

    public static YLUIConfig getInstance() {
        return INSTANCE;
    }

    public int getCpAuthorColor() {
        return cpAuthorColor;
    }

    public int getCpDescColor() {
        return cpDescColor;
    }

    public YLUIConfig setCpColors(int authorColor, int descColor) {
        cpAuthorColor = authorColor;
        cpDescColor = descColor;
        return this;
    }
}
