/*
 * Keeps the general switches under the "config_general" preferences: Config_Base loads every
 * public field by its own name, and each change method sets one field and then writes just that
 * key with save. changeReadStyleRec also reads the read config, so the day style it records never
 * equals the current night style.
 */
package com.torbedor.iReader.read.Config;

/**
 * 通用设置: night mode, skin, notifications, shelf class and debug drawing switches. Stored like
 * Config_Read, one preference per public field.
 */
public class Config_General extends Config_Base {
    public static final String BOOKSHELF_CLASS_DEFAULT = "\u4e66\u67b6";

    public boolean mEnableNight;
    /** 日间主题记录，夜间模式关闭时切回此主题 */
    public String mReadCurrStyle = Config_Read.THEME_DEFAULT;
    public String mReaderSkin = "";
    public boolean mEnablePush = true;
    public boolean mEnableMsgBanner = true;
    public boolean mEnableCommunityTip = true;
    public boolean mEnableAppLock;
    /**
     * Has no change method here; it is still loaded and backed up like every other public field,
     * and reset puts back BOOKSHELF_CLASS_DEFAULT.
     */
    public String mBookShlefCurrClass = BOOKSHELF_CLASS_DEFAULT;
    public boolean mDisableAnimation;
    public boolean mDisableBookShelfCoverFlow;
    public boolean mDisableOnlineCover;
    public int mRecentListSortType;
    public boolean mEnableDebugDrawRenderArea;
    public boolean mEnableDebugDrawMarginArea;
    public boolean mEnableDebugDrawSectArea;
    public boolean mEnableDebugDrawLineArea;

    @Override
    String getPrefsName() {
        // This name is both the preferences file and, with ".json" added, the zip entry name for
        // backups and restores.
        return "config_general";
    }

    public void changeNight(boolean value) {
        mEnableNight = value;
        // save goes through Editor.apply, so the write finishes in the background while the field
        // already holds the new value.
        save("mEnableNight");
    }

    /** Records the day theme; the night style itself is never recorded. */
    public void changeReadStyleRec(String style) {
        // A null style or the night style file name returns without change, so switching to night
        // never overwrites the day theme to return to.
        if (style == null || style.equals(ConfigMgr.getInstance().getReadConfig().mReadNightStyleFile)) {
            return;
        }
        mReadCurrStyle = style;
        save("mReadCurrStyle");
    }

    public void changeReaderSkinTo(String value) {
        mReaderSkin = value;
        save("mReaderSkin");
    }

    public void changePush(boolean flag) {
        mEnablePush = flag;
        save("mEnablePush");
    }

    public void changeMsgBanner(boolean flag) {
        mEnableMsgBanner = flag;
        save("mEnableMsgBanner");
    }

    public void changeCommunityTip(boolean flag) {
        mEnableCommunityTip = flag;
        save("mEnableCommunityTip");
    }

    public void changeRecentListSortTypeTo(int type) {
        mRecentListSortType = type;
        save("mRecentListSortType");
    }

    public void disableAnimation(boolean disable) {
        mDisableAnimation = disable;
        save("mDisableAnimation");
    }

    public void disableBookShelfCoverFlow(boolean disable) {
        mDisableBookShelfCoverFlow = disable;
        save("mDisableBookShelfCoverFlow");
    }

    public void disableOnlineCover(boolean disable) {
        mDisableOnlineCover = disable;
        save("mDisableOnlineCover");
    }

    public void enableDebugDrawRenderArea(boolean value) {
        mEnableDebugDrawRenderArea = value;
        save("mEnableDebugDrawRenderArea");
    }

    public void enableDebugDrawMarginArea(boolean value) {
        mEnableDebugDrawMarginArea = value;
        save("mEnableDebugDrawMarginArea");
    }

    public void enableDebugDrawSectArea(boolean value) {
        mEnableDebugDrawSectArea = value;
        save("mEnableDebugDrawSectArea");
    }

    public void enableDebugDrawLineArea(boolean value) {
        mEnableDebugDrawLineArea = value;
        save("mEnableDebugDrawLineArea");
    }
}
