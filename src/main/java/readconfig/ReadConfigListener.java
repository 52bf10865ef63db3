/*
 * Callback contract through which reading settings are pushed to the open book. Each method
 * carries one setting's new value, and none returns a result. The layout and padding methods also
 * take the full-screen flag, so an implementation can apply a value to the matching screen mode.
 */
package readconfig;

/**
 * Changes to the reading settings (font, layout, theme, brightness...) applied to the open book.
 */
public interface ReadConfigListener {
    void sizeIn();
    void sizeOut();
    void sizeTo(int size);
    void styleTo(String style);
    /**
     * Carries the layout name together with an index and a jump flag. Callers pass all four values
     * on every change.
     */
    void layoutTo(String layout, int index, boolean isJump, boolean isFullScreen);
    void paddingTopTo(int padding, boolean isFullScreen);
    void paddingBottomTo(int padding, boolean isFullScreen);
    void paddingLRTo(int padding, boolean isFullScreen);
    void lineSpaceTo(float space);
    void sectSpaceTo(float space);
    void themeTo(String theme);
    void useBgImg(boolean value);
    void bgImgTo(String file);
    void bgColorTo(int color);
    void enableNeightAutoBrightness(boolean value);
    void brightnessTo(float value);
    void neightBrightnessTo(float value);
    void enableAutoBrightness(boolean value);
    /**
     * Sets the size by level, alongside sizeTo, which takes a raw size value.
     */
    void sizeToLevel(int level);
    void indentCharTo(float number);
    void fontColorTo(int color);
    void fontFamilyTo(String fontName, int type);
    void enableRealBook(boolean value);
    void enableShowSysBar(boolean value);
    void enableShowInfoBar(boolean value);
}
