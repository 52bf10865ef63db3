/*
 * Mutable holder for font, colour, background, spacing, indent, info-bar, padding and margin
 * values. Each setter overwrites one field and each getter returns it, with no validation and no
 * derived state. Fields keep Java defaults (0, false, null) until set. BookBrowserFragment reads
 * the background and font colours from it when it paints the fee overlay.
 */
package com.torbedor.iReader.read.Core;

/**
 * Working copy of the render settings handed to the layout core. Built from the stored read
 * config by Config_Read.buildRenderConfig; changing it does not touch the stored config.
 */
public class RenderConfig {
    /**
     * Stored as given: zero or negative sizes are not rejected.
     */
    private int mFontSize;
    /**
     * Two independent family names; either stays null until its setter runs.
     */
    private String mFontFamily;
    private String mFontEnFamily;
    /**
     * Android colour ints. BookBrowserFragment passes mBgColor and mFontColor straight to the fee
     * TextView.
     */
    private int mFontColor;
    private int mBgColor;
    /**
     * The path and the flag below are separate fields: setting a path does not turn the flag on,
     * and clearing the flag keeps the path.
     */
    private String mBgImgPath;
    private boolean mUseBgImgPath;
    /**
     * Spacing and indent are floats, unlike the int paddings and margins, so fractional values
     * pass through unchanged.
     */
    private float mLineSpace;
    private float mSectSpace;
    private float mIndentWidth;
    private boolean mEnableIndent;
    private boolean mRealBookMode;
    private boolean mEnableShowTopInfoBar;
    private boolean mEnableShowBottomInfoBar;
    /**
     * Paddings and margins are plain ints with no range check; negative values are kept as given.
     */
    private int mPaddingLeft;
    private int mPaddingTop;
    private int mPaddingRight;
    private int mPaddingBottom;
    private int mMarginLeft;
    private int mMarginTop;
    private int mMarginRight;
    private int mMarginBottom;

    public int getFontSize() {
        return mFontSize;
    }

    public void setFontSize(int size) {
        mFontSize = size;
    }

    public String getFontFamily() {
        return mFontFamily;
    }

    public void setFontFamily(String family) {
        mFontFamily = family;
    }

    public String getFontEnFamily() {
        return mFontEnFamily;
    }

    public void setFontEnFamily(String family) {
        mFontEnFamily = family;
    }

    public int getFontColor() {
        return mFontColor;
    }

    public void setFontColor(int color) {
        mFontColor = color;
    }

    public int getBgColor() {
        return mBgColor;
    }

    public void setBgColor(int color) {
        mBgColor = color;
    }

    public String getBgImgPath() {
        return mBgImgPath;
    }

    public void setBgImgPath(String path) {
        mBgImgPath = path;
    }

    public boolean isUseBgImgPath() {
        return mUseBgImgPath;
    }

    /**
     * This is the setter: this overload takes a boolean and writes mUseBgImgPath, while the
     * no-argument overload above reads it.
     */
    public void isUseBgImgPath(boolean use) {
        mUseBgImgPath = use;
    }

    public float getLineSpace() {
        return mLineSpace;
    }

    public void setLineSpace(float space) {
        mLineSpace = space;
    }

    public float getSectSpace() {
        return mSectSpace;
    }

    /**
     * Writes mSectSpace, which getSectSpace reads back.
     */
    public void setSectSapce(float space) {
        mSectSpace = space;
    }

    public float getIndentWidth() {
        return mIndentWidth;
    }

    public void setIndentWidth(float width) {
        mIndentWidth = width;
    }

    public boolean isEnableIndent() {
        return mEnableIndent;
    }

    public void setEnableIndent(boolean enable) {
        mEnableIndent = enable;
    }

    public boolean IsRealBookMode() {
        return mRealBookMode;
    }

    /**
     * Setter overload for mRealBookMode; the no-argument IsRealBookMode above is its getter.
     */
    public void IsRealBookMode(boolean realBook) {
        mRealBookMode = realBook;
    }

    public boolean isEnableShowTopInfoBar() {
        return mEnableShowTopInfoBar;
    }

    public void setEnableShowTopInfoBar(boolean enable) {
        mEnableShowTopInfoBar = enable;
    }

    public boolean isEnableShowBottomInfoBar() {
        return mEnableShowBottomInfoBar;
    }

    public void setEnableShowBottomInfoBar(boolean enable) {
        mEnableShowBottomInfoBar = enable;
    }

    public int getPaddingLeft() {
        return mPaddingLeft;
    }

    public void setPaddingLeft(int padding) {
        mPaddingLeft = padding;
    }

    public int getPaddingTop() {
        return mPaddingTop;
    }

    public void setPaddingTop(int padding) {
        mPaddingTop = padding;
    }

    public int getPaddingRight() {
        return mPaddingRight;
    }

    public void setPaddingRight(int padding) {
        mPaddingRight = padding;
    }

    public int getPaddingBottom() {
        return mPaddingBottom;
    }

    public void setPaddingBottom(int padding) {
        mPaddingBottom = padding;
    }

    public void setMarginLeft(int margin) {
        mMarginLeft = margin;
    }

    public void setMarginTop(int margin) {
        mMarginTop = margin;
    }

    public void setMarginRight(int margin) {
        mMarginRight = margin;
    }

    public void setMarginBottom(int margin) {
        mMarginBottom = margin;
    }
}
