/*
 * Applies reader setting changes. Most calls store the new value in the read or general
 * configuration held by ConfigMgr. Where a setting affects the look or layout, the call also
 * updates this object's RenderConfig snapshot. If a native reader core was supplied, the value is
 * then pushed into it, usually followed by applyConfigChange and onRefreshPage to redraw. Without
 * a core, changes reach only the stored configuration and the snapshot. Theme changes are also
 * broadcast through LocalBroadcastManager and reported to an optional ThemeChangeListener, and
 * padding changes share one routine that adjusts top, bottom and right padding for notched
 * screens.
 */
package com.torbedor.iReader.read.Config;

import android.app.Activity;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.DiffShapeScreenUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import readconfig.ReadConfigListener;

/**
 * 阅读设置相关修改
 */
public class ConfigChanger implements ReadConfigListener {
    /**
     * Built once from the read config. Methods pass it to the Config_Read change calls, which fill
     * it, and then copy values out of it into the core.
     */
    public RenderConfig renderConfig;
    /**
     * Null when the no-argument constructor is used; every core call below is guarded, so settings
     * are then only stored.
     */
    public core readerCore;
    /**
     * Called last in themeTo, after the broadcast and the core update; null means nobody is told.
     */
    public ThemeChangeListener themeListener;
    public ConfigChanger(core readerCore) {
        this.readerCore = readerCore;
        this.renderConfig = ConfigMgr.getInstance().getReadConfig().buildRenderConfig();
    }
    public ConfigChanger() {
        this.renderConfig = ConfigMgr.getInstance().getReadConfig().buildRenderConfig();
    }
    public RenderConfig getRenderConfig() {
        return this.renderConfig;
    }
    /**
     * Steps the font size up by one from the snapshot value, e.g. 18 becomes 19. The core is given
     * the size read back from renderConfig after changeFontSizeTo, not the local sum, so it
     * receives whatever that call stored. The page is redrawn without an applyConfigChange call,
     * unlike sizeTo.
     */
    @Override
    public void sizeIn() {
        int size =  (renderConfig.getFontSize() + 1);
        ConfigMgr.getInstance().getReadConfig().changeFontSizeTo(size, renderConfig);
        if(this.readerCore != null){
            this.readerCore.setConfigFontSize(renderConfig.getFontSize());
            this.readerCore.onRefreshPage(true);
        }

    }
    /**
     * Mirror of sizeIn, one step down, e.g. 18 becomes 17, with the core again fed from the
     * snapshot.
     */
    @Override
    public void sizeOut() {
        int size =  (renderConfig.getFontSize() - 1);
        ConfigMgr.getInstance().getReadConfig().changeFontSizeTo(size, renderConfig);
        if(this.readerCore != null){
            this.readerCore.setConfigFontSize(renderConfig.getFontSize());
            this.readerCore.onRefreshPage(true);
        }
    }
    /**
     * Sets an absolute size; here applyConfigChange runs before the redraw.
     */
    @Override
    public void sizeTo(int size) {
        ConfigMgr.getInstance().getReadConfig().changeFontSizeTo(size, renderConfig);
        if(this.readerCore != null){
            this.readerCore.setConfigFontSize(renderConfig.getFontSize());
            this.readerCore.applyConfigChange();
            this.readerCore.onRefreshPage(true);
        }
    }

    /**
     * A style sets line and section spacing together. The core gets the spacing that changeStyleTo
     * wrote into the snapshot plus the read config's enable flag, then applyConfigChange; no
     * onRefreshPage follows here.
     */
    @Override
    public void styleTo(String style) {

        ConfigMgr.getInstance().getReadConfig().changeStyleTo(style, renderConfig);
        if(this.readerCore != null) {

            int flag = ConfigMgr.getInstance().getReadConfig().getEnableFlag();
            readerCore.setConfigLineSpacePer(renderConfig.getLineSpace());
            // Inner line spacing is always half the line spacing, e.g. 1.2 gives 0.6, while inner
            // section spacing equals the section spacing itself.
            readerCore.setConfigLineSpaceInnerPer(renderConfig.getLineSpace() * 0.5f);
            readerCore.setConfigSectSpacePer(renderConfig.getSectSpace());
            readerCore.setConfigSectSpaceInnerPer(renderConfig.getSectSpace());
            readerCore.setConfigEnableFlag(flag);
            LOG.E("LOG", "LineSpace:" + renderConfig.getLineSpace() + ",SectSpace:" + renderConfig.getSectSpace());
            this.readerCore.applyConfigChange();
        }
    }

    /**
     * changeLayoutTo fills the snapshot with the chosen layout's values, and updatePadding then
     * hands the paddings to the core.
     */
    @Override
    public void layoutTo(String layout, int index, boolean isJump,boolean isFullScreen) {
        renderConfig = getRenderConfig();
        ConfigMgr.getInstance().getReadConfig().changeLayoutTo(layout, index, renderConfig);
        updatePadding(isFullScreen);
    }

    /**
     * Only the snapshot is changed here. updatePadding sends all four sides to the core, so a top
     * change also resends left, right and bottom.
     */
    @Override
    public void paddingTopTo(int padding, boolean isFullScreen) {
        getRenderConfig();
        renderConfig.setPaddingTop(padding);
        updatePadding(isFullScreen);
    }

    @Override
    public void paddingBottomTo(int padding, boolean isFullScreen) {
        getRenderConfig();
        renderConfig.setPaddingBottom(padding);
        updatePadding(isFullScreen);
    }

    /**
     * One value sets both left and right padding.
     */
    @Override
    public void paddingLRTo(int padding, boolean isFullScreen) {
        getRenderConfig();
        renderConfig.setPaddingLeft(padding);
        renderConfig.setPaddingRight(padding);
        updatePadding(isFullScreen);
    }

    /*
     * 行距
     */
    @Override
    public void lineSpaceTo(float space) {
        // Writes only to the snapshot, not to the stored read config. The core then gets the value
        // with a half-size inner value, e.g. 1.0 and 0.5.
        renderConfig.setLineSpace(space);
        if(this.readerCore != null){
            this.readerCore.setConfigLineSpacePer(renderConfig.getLineSpace());
            this.readerCore.setConfigLineSpaceInnerPer(renderConfig.getLineSpace() * 0.5f);
            this.readerCore.applyConfigChange();
            this.readerCore.onRefreshPage(true);
        }
    }
    /*
     * 段间距
     */
    @Override
    public void sectSpaceTo(float space) {
        // Like lineSpaceTo, changes only the snapshot, and inner and outer section spacing are set
        // to the same value.
        renderConfig.setSectSapce(space);
        if(this.readerCore != null){
            this.readerCore.setConfigSectSpacePer(renderConfig.getSectSpace());
            this.readerCore.setConfigSectSpaceInnerPer(renderConfig.getSectSpace());
            this.readerCore.applyConfigChange();
            this.readerCore.onRefreshPage(true);
        }

    }

    /**
     * Works out the final paddings, sends them to the core, then applies and redraws. Returns
     * without action if there is no core or no snapshot. If the current activity is not an
     * ActivityBase, it assumes portrait with no navigation bar.
     */
    private void updatePadding(boolean newIsFullScreen) {
        if(this.readerCore != null) {
            if (null == renderConfig) {
                return;
            }

            Config_Read config_Read = ConfigMgr.getInstance().getReadConfig();
            boolean isPhoneHasNavBar = false;
            boolean isPortrait = true;
            Activity curAct = APP.getCurrActivity();
            if(curAct != null && curAct instanceof ActivityBase){
                isPhoneHasNavBar = ((ActivityBase)curAct).phoneHasNav();
                isPortrait = ((ActivityBase)curAct).isScreenPortrait();
            }

            // On a notched screen in portrait, the top padding is replaced by
            // DiffShapeScreenUtil.mDefaultPadding when neither the top info bar nor the system bar
            // is shown and the view is not full screen. Whatever the snapshot asks for is then
            // ignored.
            int paddingTop   = (DiffShapeScreenUtil.mIsDiffScreen && !config_Read.mEnableShowTopInfobar && !config_Read.mEnableShowSysBar && !newIsFullScreen && isPortrait) ? DiffShapeScreenUtil.mDefaultPadding :  renderConfig.getPaddingTop();
            // Bottom follows the same rule, keyed on the bottom info bar being hidden and the
            // phone having no navigation bar.
            int paddingBottom   = (DiffShapeScreenUtil.mIsDiffScreen && !config_Read.mEnableShowBottomInfobar && !isPhoneHasNavBar && !newIsFullScreen && isPortrait) ? DiffShapeScreenUtil.mDefaultPadding : renderConfig.getPaddingBottom();
            // In landscape on a notched screen with no navigation bar, the right padding is at
            // least two thirds of the default, using integer division. For example, a default of
            // 50 gives 33, so a snapshot value of 20 becomes 33 while 40 stays 40.
            int paddingRight = (DiffShapeScreenUtil.mIsDiffScreen && (!isPhoneHasNavBar && !isPortrait)) ? Math.max(DiffShapeScreenUtil.mDefaultPadding * 2 / 3, renderConfig.getPaddingRight()) : renderConfig.getPaddingRight() ;
            // Left padding is always the snapshot value plus the first entry of
            // DiffShapeScreenUtil.getPaddingArray(); the other sides use the values worked out
            // above.
            this.readerCore.setConfigPadding(
                                             DiffShapeScreenUtil.getPaddingArray()[0] + renderConfig.getPaddingLeft(),
                                             paddingTop,
                                             paddingRight,
                                             paddingBottom
                                            );
            this.readerCore.applyConfigChange();
            this.readerCore.onRefreshPage(true);
        }
    }

    /**
     * changeThemeTo fills the snapshot with the theme's colours and background. Those are
     * broadcast under msg_read_theme_change, then sent to the core, then the listener is told. The
     * broadcast goes out even when there is no core.
     */
    @Override
    public void themeTo(String theme) {
        ConfigMgr.getInstance().getReadConfig().changeThemeTo(theme, renderConfig);
        Intent intent = new Intent();
        intent.setAction("msg_read_theme_change");
        intent.putExtra("param_read_theme_bg_color",renderConfig.getBgColor());
        // The path extra is an empty string when the image is not in use, while the core below
        // still gets the raw path together with the use flag.
        intent.putExtra("param_read_theme_bg_img_path",renderConfig.isUseBgImgPath()?renderConfig.getBgImgPath():"");
        intent.putExtra("param_read_font_color",renderConfig.getFontColor());
        intent.putExtra("param_read_is_night_mode",ConfigMgr.getInstance().getReadConfig().isNightMode());
        LocalBroadcastManager.getInstance(APP.getAppContext()).sendBroadcast(intent);



        if(this.readerCore != null){
            this.readerCore.setConfigBg(renderConfig.getBgColor(), renderConfig.getBgImgPath(), renderConfig.isUseBgImgPath());
            this.readerCore.setConfigFontColor(renderConfig.getFontColor());

            int flag = ConfigMgr.getInstance().getReadConfig().getEnableFlag();
            this.readerCore.setConfigEnableFlag(flag);


            this.readerCore.applyConfigChange();
            this.readerCore.onRefreshPage(true);
        }
        if (null != themeListener) {
            themeListener.onThemeChanged();
        }
    }

    @Override
    public void useBgImg(boolean value) {
        // Only flips the flag in the snapshot. No core call is made here, so the core first sees
        // it the next time setConfigBg runs, as in bgImgTo, bgColorTo or themeTo.
        renderConfig.isUseBgImgPath(value);
        refreshLayout(false);
    }

    @Override
    public void bgImgTo(String file) {
        // A null file turns image use off and any non-null path turns it on. Only the background
        // is resent, followed by a redraw with false and no applyConfigChange.
        ConfigMgr.getInstance().getReadConfig().changeBgImage(file);
        renderConfig.isUseBgImgPath(null != file);
        renderConfig.setBgImgPath(file);
        if(this.readerCore != null){
            this.readerCore.setConfigBg(renderConfig.getBgColor(), renderConfig.getBgImgPath(), renderConfig.isUseBgImgPath());
            this.readerCore.onRefreshPage(false);
        }

    }

    @Override
    public void bgColorTo(int color) {

        // Night mode is read before and after changeBgColor, and applyConfigChange runs only when
        // that call flipped it. Otherwise the core just gets the new background and redraws with
        // false. Choosing a colour always turns image use off in the snapshot.
        boolean flag = ConfigMgr.getInstance().getReadConfig().isNightMode();
        ConfigMgr.getInstance().getReadConfig().changeBgColor(color);
        renderConfig.isUseBgImgPath(false);
        renderConfig.setBgColor(color);

        if(this.readerCore != null){
            int eFlag = ConfigMgr.getInstance().getReadConfig().getEnableFlag();
            boolean nFlag = ConfigMgr.getInstance().getReadConfig().isNightMode();
            this.readerCore.setConfigEnableFlag(eFlag);
            this.readerCore.setConfigBg(renderConfig.getBgColor(), renderConfig.getBgImgPath(), renderConfig.isUseBgImgPath());
            if(nFlag != flag){
                this.readerCore.applyConfigChange();
            }
            this.readerCore.onRefreshPage(false);
        }

    }

    /**
     * Sets both side margins in the snapshot only; nothing is sent to the core here.
     */
    public void marginLRTo(int value, int oldValue) {
        renderConfig.setMarginLeft(value);
        renderConfig.setMarginRight(value);
        refreshLayout(true);
        Util.pixelToIn(APP.getAppContext(), value);
    }

    /**
     * Sets top and bottom margins in the snapshot only, like marginLRTo.
     */
    public void marginTBTo(int value, int oldValue) {
        renderConfig.setMarginTop(value);
        renderConfig.setMarginBottom(value);
        refreshLayout(true);
        Util.pixelToIn(APP.getAppContext(), value);
    }

    /**
     * The brightness settings from here down to enableAutoBrightness are only stored; none of them
     * touches the snapshot or the core.
     */
    @Override
    public void enableNeightAutoBrightness(boolean value) {
        ConfigMgr.getInstance().getReadConfig().enableNeightAutoBrightness(value);
    }

    @Override
    public void brightnessTo(float value) {
        ConfigMgr.getInstance().getReadConfig().changeBrightnessTo(value);
    }

    @Override
    public void neightBrightnessTo(float value) {
        ConfigMgr.getInstance().getReadConfig().changeNeightBrightnessTo(value);
    }

    @Override
    public void enableAutoBrightness(boolean value) {
        ConfigMgr.getInstance().getReadConfig().enableAutoBrightness(value);
    }

    @Override
    public void sizeToLevel(int level) {
    }

    public void enableShowLastLine(boolean value) {
        ConfigMgr.getInstance().getReadConfig().enableShowLastLine(value);
    }

    /**
     * Changes only the snapshot's indent width, with no core call.
     */
    @Override
    public void indentCharTo(float number) {
        renderConfig.setIndentWidth(number);
        refreshLayout(true);
    }

    /**
     * Updates both the snapshot and the stored config, but does not tell the core.
     */
    public void enableGlobalIndent(boolean value) {
        renderConfig.setEnableIndent(value);
        ConfigMgr.getInstance().getReadConfig().enableIndent(value);
    }

    @Override
    public void fontColorTo(int color) {
        // Stores the colour and writes it into the snapshot, then sends the snapshot value to the
        // core, applies and redraws.
        ConfigMgr.getInstance().getReadConfig().changeFontColor(color);
        RenderConfig config_Render = renderConfig;
        config_Render.setFontColor(color);
        if(this.readerCore != null){
            ConfigMgr.getInstance().getReadConfig().isNightMode();
            this.readerCore.setConfigFontColor(config_Render.getFontColor());

            this.readerCore.applyConfigChange();
            this.readerCore.onRefreshPage(true);
        }
    }
    /*
     * 横屏或者竖屏
     */
    public void changeHVLayout(boolean vertical) {
        // After applyConfigChange the turn effect is reloaded, so the core rebuilds it for the new
        // orientation before the redraw.
        ConfigMgr.getInstance().getReadConfig().changeHVLayout(vertical);
        if(this.readerCore != null){


            this.readerCore.setConfigIsVerticalLayout(vertical);

            this.readerCore.applyConfigChange();
            this.readerCore.reloadTurnEffect();
            this.readerCore.onRefreshPage(true);
        }
    }

    /**
     * This and the following plain setters only change ConfigMgr's read config and leave the
     * snapshot and the core untouched.
     */
    public void autoScrollSpeedTo(int value) {
        ConfigMgr.getInstance().getReadConfig().changeAutoScrollSpeedTo(value);
    }

    public void autoScrollEffectTo(int value) {
        ConfigMgr.getInstance().getReadConfig().changeAutoScrollEffectTo(value);
    }

    public void enableAnnotation(boolean enable){
        ConfigMgr.getInstance().getReadConfig().enableAnnotation(enable);
    }
    public void ebk3CacheChapLenTo(int length) {
        ConfigMgr.getInstance().getReadConfig().changeEbk3CacheChapLen(length);
    }

    /**
     * Toggles followed by applyRefresh resend the read config's whole enable flag to the core.
     */
    public void enableOpenGL(boolean enable) {
        ConfigMgr.getInstance().getReadConfig().enableOpenGL(enable);
        applyRefresh();
    }

    public void enableRestMind(boolean enable) {
        ConfigMgr.getInstance().getReadConfig().enableRestMind(enable);
    }

    public void enableVolumeKey(boolean enable) {
        ConfigMgr.getInstance().getReadConfig().enableVolumeKey(enable);
        applyRefresh();
    }

    public void enableFullScreenNextPage(boolean enable) {
        ConfigMgr.getInstance().getReadConfig().enableFullScreenNextPage(enable);
        applyRefresh();
    }


    public void enableShowImmersive(boolean enable) {
        ConfigMgr.getInstance().getReadConfig().enableShowImmersive(enable);
        applyRefresh();
    }

    public void enableCustomLightUp(boolean enable) {
        ConfigMgr.getInstance().getReadConfig().enableCustomLightUp(enable);
    }

    public void enableCloud(boolean enable) {
        ConfigMgr.getInstance().getReadConfig().changeAutoCloud(enable);
    }

    public void enableChmZoom(boolean value) {
        ConfigMgr.getInstance().getReadConfig().enableChmZoom(value);
    }

    public void customLightUpTimeTo(int time) {
        ConfigMgr.getInstance().getReadConfig().changeCustomLightUpTimeTo(time);
    }

    public void enableTwoPage(boolean enable) {
        ConfigMgr.getInstance().getReadConfig().enableTwoPage(enable);
        applyRefresh();
    }
    /*
     * modle 书籍的翻页模式
     */
    public void turnBookEffectTo(int modle) {
        // The comparison uses the stored mode before changeTurnBookEffectTo runs. For example,
        // switching from mode 1 to 2 queues task 12, while choosing 2 again does not.
        if(modle!=ConfigMgr.getInstance().getReadConfig().mBookEffectMode) {
            TaskMgr.getInstance().addFeatureTask(12);
        }
        ConfigMgr.getInstance().getReadConfig().changeTurnBookEffectTo(modle);
        if(this.readerCore != null){
            // The core gets the mode, rebuilds its turn effect, then redraws; applyConfigChange is
            // not called on this path.
            this.readerCore.setConfigEffectMode(modle);
            this.readerCore.reloadTurnEffect();
            this.readerCore.onRefreshPage(true);
        }
    }
    /*
     * 重新设置效果
     */
    private void applyRefresh(){
        // Shared tail for toggles: resends the enable flag, applies and redraws. Does nothing
        // without a core.
        if(this.readerCore != null){
            int flag = ConfigMgr.getInstance().getReadConfig().getEnableFlag();
            readerCore.setConfigEnableFlag(flag);

            this.readerCore.applyConfigChange();
            this.readerCore.onRefreshPage(true);
        }
    }

    @Override
    public void fontFamilyTo(String fontName, int type) {

        // Type 0 changes the main font family; any other type changes the En family. In both cases
        // the static fontFamilyChanged flag is set and feature task 5 is queued, even without a
        // core.
        if(type == 0){
            ConfigMgr.getInstance().getReadConfig().changeFontFamilyTo(fontName, renderConfig);
            if(this.readerCore != null){

                this.readerCore.setConfigFontFamily(renderConfig.getFontFamily());

                this.readerCore.applyConfigChange();
                this.readerCore.onRefreshPage(true);
            }
        }else{
            ConfigMgr.getInstance().getReadConfig().changeFontEnFamilyTo(fontName, renderConfig);
            if(this.readerCore != null){
                this.readerCore.setConfigFontEnFamily(renderConfig.getFontEnFamily());

                this.readerCore.applyConfigChange();
                this.readerCore.onRefreshPage(true);
            }
        }

        Activity_BookBrowser_TXT.fontFamilyChanged = true;
        TaskMgr.getInstance().addFeatureTask(5);
    }

    public void layoutModeTo(int mode) {
        ConfigMgr.getInstance().getReadConfig().changeLayoutModeTo(mode, renderConfig);
    }

    public void enableGlobalRealBook(boolean value) {
        // ANDing with the current value means this can only switch the snapshot's real-book mode
        // off: false clears it, true keeps whatever it was. The stored config takes the value as
        // given.
        renderConfig.IsRealBookMode(renderConfig.IsRealBookMode() & value);
        ConfigMgr.getInstance().getReadConfig().enableRealBook(value);
        applyRefresh();
    }

    @Override
    public void enableRealBook(boolean value) {

    }

    public void readModeTo(Config_Read.ReadMode mode) {
        ConfigMgr.getInstance().getReadConfig().changeReadModeTo(mode);
    }

    public void screenDirectionTo(int direction) {
        ConfigMgr.getInstance().getReadConfig().changeScreenDirctionTo(direction);
    }

    public void changeLauguage(boolean isSim) {
        ConfigMgr.getInstance().getReadConfig().changeLanguage(isSim);
        if(this.readerCore != null){
            // The core takes the language as an int: 1 when isSim is true, 0 otherwise.
            this.readerCore.setConfigLanguage(isSim ? 1 : 0);

            this.readerCore.applyConfigChange();
            this.readerCore.onRefreshPage(true);
        }
    }

    @Override
    public void enableShowSysBar(boolean value) {
        ConfigMgr.getInstance().getReadConfig().enableShowSysBar(value);
        applyRefresh();
    }

    @Override
    public void enableShowInfoBar(boolean value) {
    }

    public void enableShowTopInfoBar(boolean value) {
        // Updates the snapshot and the stored config, then resends the enable flag through
        // applyRefresh; enableShowBottomInfoBar below does the same for the bottom bar.
        renderConfig.setEnableShowTopInfoBar(value);
        ConfigMgr.getInstance().getReadConfig().enableShowTopInfoBar(value);
        applyRefresh();
    }

    public void enableShowBottomInfoBar(boolean value) {
        renderConfig.setEnableShowBottomInfoBar(value);
        ConfigMgr.getInstance().getReadConfig().enableShowBottomInfoBar(value);
        applyRefresh();
    }

    /**
     * The debug drawing switches only change the general config.
     */
    public void enableDebugDrawRenderArea(boolean value) {
        ConfigMgr.getInstance().getGeneralConfig().enableDebugDrawRenderArea(value);
    }

    public void enableDebugDrawMarginArea(boolean value) {
        ConfigMgr.getInstance().getGeneralConfig().enableDebugDrawMarginArea(value);
    }

    public void enableDebugDrawSectArea(boolean value) {
        ConfigMgr.getInstance().getGeneralConfig().enableDebugDrawSectArea(value);
    }

    public void enableDebugDrawLineArea(boolean value) {
        ConfigMgr.getInstance().getGeneralConfig().enableDebugDrawLineArea(value);
    }

    public void enableShowPositionByPage(boolean value) {
        ConfigMgr.getInstance().getReadConfig().enableShowPositionByPage(value);
    }

    public void enableShowBatteryNumber(boolean value) {
        ConfigMgr.getInstance().getReadConfig().enableShowBatteryNumber(value);
    }

    public void readerSkinTo(String value) {
        ConfigMgr.getInstance().getGeneralConfig().changeReaderSkinTo(value);
    }

    public void enableMsgBanner(boolean flag) {
        ConfigMgr.getInstance().getGeneralConfig().changeMsgBanner(flag);
    }

    /**
     * When realTime is false, this goes through themeTo with the night style file or the current
     * day style, which includes the broadcast and the listener call. When realTime is true, only
     * the core is updated, and only if there is one; neither the broadcast nor the listener runs.
     */
    public void enableNightMode(boolean value, boolean realTime) {
        ConfigMgr.getInstance().getGeneralConfig().changeNight(value);
        if (!realTime) {
            if (value) {
                themeTo(ConfigMgr.getInstance().getReadConfig().mReadNightStyleFile);
            } else {
                themeTo(ConfigMgr.getInstance().getGeneralConfig().mReadCurrStyle);
            }
        } else {
            if (readerCore != null) {
                Config_Read read = ConfigMgr.getInstance().getReadConfig();
                if (value) {
                    read.changeThemeTo(read.mReadNightStyleFile, renderConfig);
                } else {
                    read.changeThemeTo(ConfigMgr.getInstance().getGeneralConfig().mReadCurrStyle, renderConfig);
                }
                int flag = ConfigMgr.getInstance().getReadConfig().getEnableFlag();
                // set font color, bg color and night change bits, clear bit 0x2
                flag = flag | 0x10 | 0x20 | 0x100;
                // Bit 0x2 is cleared after the OR, e.g. 0x3 becomes 0x131.
                flag = flag & (~2);
                // This local shadows the field. The colours sent to the core come from a new
                // snapshot built after changeThemeTo, while the field keeps what changeThemeTo
                // filled in.
                RenderConfig renderConfig = ConfigMgr.getInstance().getReadConfig().buildRenderConfig();
                this.readerCore.setConfigBg(renderConfig.getBgColor(), renderConfig.getBgImgPath(), renderConfig.isUseBgImgPath());
                this.readerCore.setConfigFontColor(renderConfig.getFontColor());
                this.readerCore.setConfigEnableFlag(flag);

                this.readerCore.applyConfigChange();
                this.readerCore.onRefreshPage(true);
            }
        }
    }

    public void enableCommunityTipSwitch(boolean flag) {
        ConfigMgr.getInstance().getGeneralConfig().changeCommunityTip(flag);
    }

    public void enablePushSwitch(boolean flag) {
        ConfigMgr.getInstance().getGeneralConfig().changePush(flag);
    }

    public void restMindTimeTo(int value) {
        ConfigMgr.getInstance().getReadConfig().changeRestMindTimeTo(value);
    }

    public void restReadProgressModeTo(int mode) {
        ConfigMgr.getInstance().getReadConfig().changeReadProgressModeTo(mode);
    }

    public void restReadProgStyleTo(int style) {
        ConfigMgr.getInstance().getReadConfig().changeReadProgStyleTo(style);
    }

    /**
     * TTS settings are only stored, with no core call.
     */
    public void ttsModeTo(int mode){
        ConfigMgr.getInstance().getReadConfig().changeTTSModeTo(mode);
    }
    public void ttsVoiceLocalTo(String value){
        ConfigMgr.getInstance().getReadConfig().changeTTSVoiceLocalTo(value);
    }
    public void ttsVoiceOnlineTo(String value){
        ConfigMgr.getInstance().getReadConfig().changeTTSVoiceOnlineTo(value);
    }
    public void ttsSpeedTo(int value){
        ConfigMgr.getInstance().getReadConfig().changeTTSSpeedTo(value);
    }
    public void ttsRestMindTimeTo(int value){
        ConfigMgr.getInstance().getReadConfig().changeTTSRestMindTime(value);
    }
    /**
     * List, shelf, cover and animation settings go to the general config only.
     */
    public void recentListSortTypeTo(int type) {
        ConfigMgr.getInstance().getGeneralConfig().changeRecentListSortTypeTo(type);
    }
    public void disableBookShelfCoverFlow(boolean disable){
        ConfigMgr.getInstance().getGeneralConfig().disableBookShelfCoverFlow(disable);
    }

    /*
      关闭封面
   */
    public void disableOnlineCover(boolean enable) {
        ConfigMgr.getInstance().getGeneralConfig().disableOnlineCover( enable);
    }

    public void disableAnimation(boolean disable) {
        ConfigMgr.getInstance().getGeneralConfig().disableAnimation(disable);
    }
    public void ttsExitTimeoutTo(int value) {
        ConfigMgr.getInstance().getReadConfig().changeTTSExitTimeout(value);
    }

    /**
     * Callback for theme changes made through themeTo, including enableNightMode when realTime is
     * false.
     */
    public interface ThemeChangeListener{
        void onThemeChanged();
    }

    /**
     * Replaces any earlier listener; passing null stops the notifications.
     */
    public void setOnThemeChangeListener(ThemeChangeListener listener){
        this.themeListener = listener;
    }
    // no-op
    private void refreshLayout(boolean reload) {
    }

}
