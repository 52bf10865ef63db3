/*
 * Holds the reading settings under the "config_read" preferences: Config_Base loads every public
 * value field by name and the nested Theme under "mRead_Theme.*", while the ReadMode enum is read,
 * reset and written here as an ordinal. The change methods set a field, clamp it where a range
 * exists, copy it into an optional RenderConfig so an open page can follow without a rebuild, then
 * save only the keys they touched. buildRenderConfig and getEnableFlag turn the fields into the
 * layout core's input. Theme colours also keep a per-theme record under "theme.<name>.*" keys,
 * written by the colour setters and read back by changeThemeTo.
 */
package com.torbedor.iReader.read.Config;

import android.graphics.Color;

import com.torbedor.iReader.read.Core.RenderConfig;

/**
 * 阅读设置。Every public field is stored (see Config_Base); each change method updates the field,
 * stores it, and where a RenderConfig is passed also updates that working copy.
 */
public class Config_Read extends Config_Base {

    /**
     * Stored by ordinal, so the order of these constants is what the saved int means; load clamps
     * an out-of-range ordinal to the first or last constant.
     */
    public enum ReadMode {
        Read, AutoScroll, TTS
    }

    /**
     * changeThemeTo gives THEME_DEFAULT and the current night style fixed colours, and ConfigMgr
     * registers THEME_USER as the user's custom theme.
     */
    public static final String THEME_DEFAULT = "theme_default";
    public static final String THEME_NIGHT = "theme_night";
    public static final String THEME_USER = "theme_user";
    /**
     * changeFontSizeTo keeps mFontSize within MIN_FONT_SIZE..MAX_FONT_SIZE; a value loaded from
     * storage is not clamped.
     */
    public static final int DEFAULT_FONT_SIZE = 40;
    public static final int MIN_FONT_SIZE = 20;
    public static final int MAX_FONT_SIZE = 100;

    // enable flag bits passed to the layout core
    public static final int FLAG_INDENT = 0x1;
    public static final int FLAG_BG_IMAGE = 0x2;
    public static final int FLAG_TOP_INFOBAR = 0x4;
    public static final int FLAG_BOTTOM_INFOBAR = 0x8;
    public static final int FLAG_FONT_COLOR = 0x10;
    public static final int FLAG_BG_COLOR = 0x20;
    public static final int FLAG_TWO_PAGE = 0x40;
    public static final int FLAG_REAL_BOOK = 0x80;
    public static final int FLAG_NIGHT = 0x100;
    public static final int FLAG_SHOW_LAST_LINE = 0x200;
    public static final int FLAG_ANNOTATION = 0x400;
    public static final int FLAG_SYS_BAR = 0x800;
    public static final int FLAG_POSITION_BY_PAGE = 0x1000;
    public static final int FLAG_BATTERY_NUMBER = 0x2000;

    /** 当前主题的颜色与背景图 */
    public static class Theme implements Config_Item {
        /**
         * Stored by Config_Base as "mRead_Theme.bgColor", "mRead_Theme.fontColor" and so on,
         * because Theme is a Config_Item held in a public field.
         */
        public int bgColor = 0xFFF6F0E3;
        public int fontColor = 0xFF333333;
        public String bgImgPath = "";
        public boolean useBgImg;
    }

    /**
     * The same Theme object is kept for the life of the config: load, reset and the setters all
     * change its fields in place rather than replace it.
     */
    public Theme mRead_Theme = new Theme();
    public String mUseTheme = THEME_DEFAULT;
    /**
     * Name of the night theme; changeThemeTo, isNightMode and Config_General.changeReadStyleRec
     * all compare against it rather than against THEME_NIGHT.
     */
    public String mReadNightStyleFile = THEME_NIGHT;
    public String mUseStyle = "style_2";
    public String mUseLayout = "layout_1";
    /**
     * With index 1 the padding formula in changeLayoutTo gives 36 left and right and 40 top and
     * bottom, the same as the padding defaults below.
     */
    public int mLayoutIndex = 1;
    public int mLayoutMode;

    public int mFontSize = DEFAULT_FONT_SIZE;
    public String mFontFamily = "";
    public String mFontEnFamily = "";
    /**
     * These two defaults equal what changeStyleTo sets for "style_2", the default mUseStyle.
     */
    public float mLineSpace = 0.3f;
    public float mSectSpace = 0.6f;
    public float mIndentWidth = 2f;
    public boolean mEnableIndent = true;
    public int mPaddingLeft = 36;
    public int mPaddingTop = 40;
    public int mPaddingRight = 36;
    public int mPaddingBottom = 40;

    /**
     * An enum field is neither a value type nor a Config_Item, so Config_Base skips it; load,
     * reset and changeReadModeTo handle it here.
     */
    public ReadMode mReadMode = ReadMode.Read;
    public int mBookEffectMode;
    public int mScreenDirection;
    public boolean mIsVLayout;
    public boolean mLanguage;
    public boolean mEnableTwoPage;
    public boolean mEnableRealBook;
    public boolean mEnableShowSysBar;
    public boolean mEnableShowTopInfobar = true;
    public boolean mEnableShowBottomInfobar = true;
    public boolean mEnableShowImmersive = true;
    public boolean mEnableShowLastLine = true;
    public boolean mEnableShowPositionByPage;
    public boolean mEnableShowBatteryNumber;
    public boolean mEnableAnnotation = true;
    public boolean mEnableOpenGL;
    public boolean mEnableChmZoom;
    public boolean mEnableVolumeKey = true;
    public boolean mEnableFullScreenNextPage;
    public boolean mEnableEpubChangeFont;
    public boolean mEnableBitmapEdger = true;
    public boolean mEnableSendIdeaOnlyForself;
    public boolean mEnableAutoCloud = true;
    public boolean mEnableCartoonDanmu = true;

    public float mBrightness = 0.5f;
    public float mBrightnessForNight = 0.2f;
    public boolean mEnableAutoBrightness = true;
    public boolean mEnableAutoBrightnessForNight = true;
    public boolean mEnableCustomLightUp;
    public int mCustomLightUpTime = 5;
    public boolean mEnableRestMind = true;
    public int mRestMindTime = 60;

    public int mAutoScrollSpeed = 50;
    public int mAutoScrollEffect;
    public int mEbk3CacheChapLen = 3;
    public int mReadProgressMode;
    public int mCustomReadProgStyle;
    public int mBookShelfSortMode;

    public int mTTSMode;
    public String mTTSVoiceLocal = "";
    public String mTTSVoiceOnline = "";
    public int mTTSSpeed = 50;
    public int mTTSRestMindTime;
    public int mTTSExitTimeout;

    @Override
    String getPrefsName() {
        return "config_read";
    }

    @Override
    public void load() {
        // super.load runs first, so any restored backup file has been merged into the preferences
        // before the mode key is read.
        super.load();
        // Clamped to a valid ordinal: a stored 7 gives TTS and a stored -1 gives Read, so the
        // index always stays within values().
        mReadMode = ReadMode.values()[Math.max(0, Math.min(ReadMode.values().length - 1,
                getSP().getInt("mReadMode", mReadMode.ordinal())))];
    }

    @Override
    public void reset() {
        // super.reset restores only value fields and the nested Theme, so the enum is set back
        // here.
        super.reset();
        mReadMode = ReadMode.Read;
    }

    /**
     * Builds a fresh RenderConfig from the current fields; the change methods instead patch a
     * RenderConfig the caller already holds.
     */
    public RenderConfig buildRenderConfig() {
        RenderConfig config = new RenderConfig();
        config.setFontSize(mFontSize);
        config.setFontFamily(mFontFamily);
        config.setFontEnFamily(mFontEnFamily);
        config.setFontColor(mRead_Theme.fontColor);
        config.setBgColor(mRead_Theme.bgColor);
        config.setBgImgPath(mRead_Theme.bgImgPath);
        config.isUseBgImgPath(mRead_Theme.useBgImg);
        config.setLineSpace(mLineSpace);
        config.setSectSapce(mSectSpace);
        config.setIndentWidth(mIndentWidth);
        config.setEnableIndent(mEnableIndent);
        config.IsRealBookMode(mEnableRealBook);
        config.setEnableShowTopInfoBar(mEnableShowTopInfobar);
        config.setEnableShowBottomInfoBar(mEnableShowBottomInfobar);
        config.setPaddingLeft(mPaddingLeft);
        config.setPaddingTop(mPaddingTop);
        config.setPaddingRight(mPaddingRight);
        config.setPaddingBottom(mPaddingBottom);
        return config;
    }

    /**
     * Night when the night style is in use, or when no background image is used and the
     * background colour is dark, so picking a dark colour by hand also counts.
     */
    public boolean isNightMode() {
        // The night style counts first, even when a background image is in use.
        if (mReadNightStyleFile != null && mReadNightStyleFile.equals(mUseTheme)) {
            return true;
        }
        // With an image there is no colour to judge, so an image theme other than the night style
        // is always day.
        if (mRead_Theme.useBgImg) {
            return false;
        }
        int c = mRead_Theme.bgColor;
        // perceived brightness, 0..255
        int lum = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
        return lum < 64;
    }

    /**
     * Builds the bit set for the layout core; the two colour bits are always on. With the default
     * fields it yields 0x63D (indent, both infobars, last line, annotation and the colour bits),
     * plus FLAG_NIGHT when isNightMode is true.
     */
    public int getEnableFlag() {
        int flag = FLAG_FONT_COLOR | FLAG_BG_COLOR;
        if (mEnableIndent) flag |= FLAG_INDENT;
        if (mRead_Theme.useBgImg) flag |= FLAG_BG_IMAGE;
        if (mEnableShowTopInfobar) flag |= FLAG_TOP_INFOBAR;
        if (mEnableShowBottomInfobar) flag |= FLAG_BOTTOM_INFOBAR;
        if (mEnableTwoPage) flag |= FLAG_TWO_PAGE;
        if (mEnableRealBook) flag |= FLAG_REAL_BOOK;
        if (isNightMode()) flag |= FLAG_NIGHT;
        if (mEnableShowLastLine) flag |= FLAG_SHOW_LAST_LINE;
        if (mEnableAnnotation) flag |= FLAG_ANNOTATION;
        if (mEnableShowSysBar) flag |= FLAG_SYS_BAR;
        if (mEnableShowPositionByPage) flag |= FLAG_POSITION_BY_PAGE;
        if (mEnableShowBatteryNumber) flag |= FLAG_BATTERY_NUMBER;
        return flag;
    }

    public void changeFontSizeTo(int size, RenderConfig config) {
        // Clamped before anything else, so the RenderConfig and storage get the same value: 120
        // becomes 100 and 10 becomes 20.
        mFontSize = Math.max(MIN_FONT_SIZE, Math.min(MAX_FONT_SIZE, size));
        if (config != null) config.setFontSize(mFontSize);
        save("mFontSize");
    }

    public void changeFontFamilyTo(String family, RenderConfig config) {
        mFontFamily = family;
        if (config != null) config.setFontFamily(family);
        save("mFontFamily");
    }

    public void changeFontEnFamilyTo(String family, RenderConfig config) {
        mFontEnFamily = family;
        if (config != null) config.setFontEnFamily(family);
        save("mFontEnFamily");
    }

    /**
     * Styles set the line and section spacing: "style_1" tight, "style_2" normal, "style_3"
     * loose. An unknown style only records the name.
     */
    public void changeStyleTo(String style, RenderConfig config) {
        mUseStyle = style;
        if ("style_1".equals(style)) {
            mLineSpace = 0.15f;
            mSectSpace = 0.3f;
        } else if ("style_2".equals(style)) {
            mLineSpace = 0.3f;
            mSectSpace = 0.6f;
        } else if ("style_3".equals(style)) {
            mLineSpace = 0.5f;
            mSectSpace = 1.0f;
        }
        // Spacing is pushed to the config and saved even for an unknown style, in which case the
        // current values go out unchanged.
        if (config != null) {
            config.setLineSpace(mLineSpace);
            config.setSectSapce(mSectSpace);
        }
        save("mUseStyle", "mLineSpace", "mSectSpace");
    }

    /**
     * Layout index picks the page padding: 0 narrow, 1 normal, 2 wide margins.
     */
    public void changeLayoutTo(String layout, int index, RenderConfig config) {
        mUseLayout = layout;
        // The index is clamped to 0..2 and sets all four paddings: 0 gives 24 and 28, 1 gives 36
        // and 40, 2 gives 48 and 52 (sides, then top and bottom); an index of 5 is treated as 2.
        mLayoutIndex = Math.max(0, Math.min(2, index));
        mPaddingLeft = mPaddingRight = 24 + mLayoutIndex * 12;
        mPaddingTop = mPaddingBottom = 28 + mLayoutIndex * 12;
        if (config != null) {
            config.setPaddingLeft(mPaddingLeft);
            config.setPaddingRight(mPaddingRight);
            config.setPaddingTop(mPaddingTop);
            config.setPaddingBottom(mPaddingBottom);
        }
        // All six keys go in one save call, so they share one editor and one apply.
        save("mUseLayout", "mLayoutIndex", "mPaddingLeft", "mPaddingRight", "mPaddingTop", "mPaddingBottom");
    }

    public void changeLayoutModeTo(int mode, RenderConfig config) {
        mLayoutMode = mode;
        save("mLayoutMode");
    }

    /**
     * Switches theme. The day default and the night style have fixed colours; any other theme
     * gets the colours last stored for it, or keeps the current ones.
     */
    public void changeThemeTo(String theme, RenderConfig config) {
        // A null theme changes nothing, not even mUseTheme.
        if (theme == null) return;
        mUseTheme = theme;
        // The default check comes first, so it wins even if the night style file name equals
        // THEME_DEFAULT.
        if (THEME_DEFAULT.equals(theme)) {
            setThemeColors(0xFFF6F0E3, 0xFF333333, "", false);
        } else if (theme.equals(mReadNightStyleFile)) {
            setThemeColors(0xFF1A1A1A, 0xFF5C5C5C, "", false);
        } else if (getSP().contains("theme." + theme + ".bg")) {
            setThemeColors(getSP().getInt("theme." + theme + ".bg", mRead_Theme.bgColor),
                    getSP().getInt("theme." + theme + ".font", mRead_Theme.fontColor),
                    getSP().getString("theme." + theme + ".img", ""),
                    getSP().getBoolean("theme." + theme + ".useImg", false));
        }
        if (config != null) {
            config.setBgColor(mRead_Theme.bgColor);
            config.setFontColor(mRead_Theme.fontColor);
            config.setBgImgPath(mRead_Theme.bgImgPath);
            config.isUseBgImgPath(mRead_Theme.useBgImg);
        }
        // This saves the colours only as the current theme fields; a per-theme record is written
        // only by saveThemeRecord through the colour setters.
        save("mUseTheme", "mRead_Theme.bgColor", "mRead_Theme.fontColor", "mRead_Theme.bgImgPath", "mRead_Theme.useBgImg");
    }

    private void setThemeColors(int bg, int font, String img, boolean useImg) {
        mRead_Theme.bgColor = bg;
        mRead_Theme.fontColor = font;
        mRead_Theme.bgImgPath = img;
        mRead_Theme.useBgImg = useImg;
    }

    /** Stores the current colours as the record of the theme in use. */
    private void saveThemeRecord() {
        // The record lives in the same preferences file as the fields, under keys that start with
        // "theme." and hold the theme name, so a later changeThemeTo back to this theme restores
        // these colours.
        getSP().edit().putInt("theme." + mUseTheme + ".bg", mRead_Theme.bgColor)
                .putInt("theme." + mUseTheme + ".font", mRead_Theme.fontColor)
                .putString("theme." + mUseTheme + ".img", mRead_Theme.bgImgPath)
                .putBoolean("theme." + mUseTheme + ".useImg", mRead_Theme.useBgImg).apply();
        // The same values are also saved as the current fields, through a second editor.
        save("mRead_Theme.bgColor", "mRead_Theme.fontColor", "mRead_Theme.bgImgPath", "mRead_Theme.useBgImg");
    }

    public void changeBgColor(int color) {
        mRead_Theme.bgColor = color;
        // Choosing a colour turns the image off so the colour is what shows; the image path is
        // kept.
        mRead_Theme.useBgImg = false;
        saveThemeRecord();
    }

    /** A null file switches back to the background colour. */
    public void changeBgImage(String file) {
        // A non-null file turns the image on; the path is stored as given, so an empty string
        // still counts as using an image.
        mRead_Theme.useBgImg = file != null;
        mRead_Theme.bgImgPath = file == null ? "" : file;
        saveThemeRecord();
    }

    public void changeFontColor(int color) {
        mRead_Theme.fontColor = color;
        saveThemeRecord();
    }

    public void changeReadModeTo(ReadMode mode) {
        mReadMode = mode == null ? ReadMode.Read : mode;
        // Written by hand as the ordinal under the key load reads, since save's put handles int,
        // long, float and boolean and treats anything else as a String.
        getSP().edit().putInt("mReadMode", mReadMode.ordinal()).apply();
    }

    public void changeTurnBookEffectTo(int mode) {
        // Stored as given; no range is checked here, unlike font size and layout index.
        mBookEffectMode = mode;
        save("mBookEffectMode");
    }

    public void changeScreenDirctionTo(int direction) {
        mScreenDirection = direction;
        save("mScreenDirection");
    }

    public void changeHVLayout(boolean vertical) {
        mIsVLayout = vertical;
        save("mIsVLayout");
    }

    public void changeLanguage(boolean isSim) {
        mLanguage = isSim;
        save("mLanguage");
    }

    public void changeBrightnessTo(float value) {
        // Brightness values are stored without clamping; mBrightnessForNight is a separate value
        // with its own setter.
        mBrightness = value;
        save("mBrightness");
    }

    public void changeNeightBrightnessTo(float value) {
        mBrightnessForNight = value;
        save("mBrightnessForNight");
    }

    public void enableAutoBrightness(boolean value) {
        mEnableAutoBrightness = value;
        save("mEnableAutoBrightness");
    }

    public void enableNeightAutoBrightness(boolean value) {
        mEnableAutoBrightnessForNight = value;
        save("mEnableAutoBrightnessForNight");
    }

    public void enableShowLastLine(boolean value) {
        mEnableShowLastLine = value;
        save("mEnableShowLastLine");
    }

    public void enableIndent(boolean value) {
        mEnableIndent = value;
        save("mEnableIndent");
    }

    public void changeAutoScrollSpeedTo(int value) {
        mAutoScrollSpeed = value;
        save("mAutoScrollSpeed");
    }

    public void changeAutoScrollEffectTo(int value) {
        mAutoScrollEffect = value;
        save("mAutoScrollEffect");
    }

    public void enableAnnotation(boolean enable) {
        mEnableAnnotation = enable;
        save("mEnableAnnotation");
    }

    public void changeEbk3CacheChapLen(int length) {
        // Stored as given; a zero or negative length is not rejected here.
        mEbk3CacheChapLen = length;
        save("mEbk3CacheChapLen");
    }

    public void enableOpenGL(boolean enable) {
        mEnableOpenGL = enable;
        save("mEnableOpenGL");
    }

    public void enableRestMind(boolean enable) {
        mEnableRestMind = enable;
        save("mEnableRestMind");
    }

    public void changeRestMindTimeTo(int value) {
        mRestMindTime = value;
        save("mRestMindTime");
    }

    public void enableVolumeKey(boolean enable) {
        mEnableVolumeKey = enable;
        save("mEnableVolumeKey");
    }

    public void enableFullScreenNextPage(boolean enable) {
        mEnableFullScreenNextPage = enable;
        save("mEnableFullScreenNextPage");
    }

    public void enableShowImmersive(boolean enable) {
        mEnableShowImmersive = enable;
        save("mEnableShowImmersive");
    }

    public void enableCustomLightUp(boolean enable) {
        mEnableCustomLightUp = enable;
        save("mEnableCustomLightUp");
    }

    public void changeCustomLightUpTimeTo(int time) {
        mCustomLightUpTime = time;
        save("mCustomLightUpTime");
    }

    public void changeAutoCloud(boolean enable) {
        mEnableAutoCloud = enable;
        save("mEnableAutoCloud");
    }

    public void enableChmZoom(boolean value) {
        mEnableChmZoom = value;
        save("mEnableChmZoom");
    }

    public void enableTwoPage(boolean enable) {
        // Only stores the switch; getEnableFlag reads it as FLAG_TWO_PAGE on its next call.
        mEnableTwoPage = enable;
        save("mEnableTwoPage");
    }

    public void enableRealBook(boolean value) {
        // Read by buildRenderConfig through IsRealBookMode and by getEnableFlag as FLAG_REAL_BOOK;
        // no RenderConfig is patched here.
        mEnableRealBook = value;
        save("mEnableRealBook");
    }

    public void enableShowSysBar(boolean value) {
        mEnableShowSysBar = value;
        save("mEnableShowSysBar");
    }

    public void enableShowTopInfoBar(boolean value) {
        mEnableShowTopInfobar = value;
        save("mEnableShowTopInfobar");
    }

    public void enableShowBottomInfoBar(boolean value) {
        mEnableShowBottomInfobar = value;
        save("mEnableShowBottomInfobar");
    }

    public void enableShowPositionByPage(boolean value) {
        mEnableShowPositionByPage = value;
        save("mEnableShowPositionByPage");
    }

    public void enableShowBatteryNumber(boolean value) {
        mEnableShowBatteryNumber = value;
        save("mEnableShowBatteryNumber");
    }

    public void changeReadProgressModeTo(int mode) {
        mReadProgressMode = mode;
        save("mReadProgressMode");
    }

    public void changeReadProgStyleTo(int style) {
        mCustomReadProgStyle = style;
        save("mCustomReadProgStyle");
    }

    public void changeEpubFont(boolean enable) {
        mEnableEpubChangeFont = enable;
        save("mEnableEpubChangeFont");
    }

    public boolean isCartoonDanmuOpened() {
        return mEnableCartoonDanmu;
    }

    public void changeCartoonDanmu(boolean open) {
        mEnableCartoonDanmu = open;
        save("mEnableCartoonDanmu");
    }

    public void setBookShelfSortMode(int mode) {
        mBookShelfSortMode = mode;
        save("mBookShelfSortMode");
    }

    public void changeTTSModeTo(int mode) {
        mTTSMode = mode;
        save("mTTSMode");
    }

    public void changeTTSVoiceLocalTo(String value) {
        mTTSVoiceLocal = value;
        save("mTTSVoiceLocal");
    }

    public void changeTTSVoiceOnlineTo(String value) {
        mTTSVoiceOnline = value;
        save("mTTSVoiceOnline");
    }

    public void changeTTSSpeedTo(int value) {
        // Stored as given, like the TTS rest and exit times below; nothing here checks a range.
        mTTSSpeed = value;
        save("mTTSSpeed");
    }

    public void changeTTSRestMindTime(int value) {
        mTTSRestMindTime = value;
        save("mTTSRestMindTime");
    }

    public void changeTTSExitTimeout(int value) {
        mTTSExitTimeout = value;
        save("mTTSExitTimeout");
    }
}
