/*
 * Checks under Robolectric that ConfigChanger stores the font size in the shared read config, so a
 * second changer on a fresh LayoutCore sees it, and that sizes are held within
 * MIN_FONT_SIZE..MAX_FONT_SIZE.
 */
package com.torbedor.iReader.read.Config;

import static org.junit.Assert.assertEquals;

import com.dalralia.ireadersdk.IreaderApi;
import com.torbedor.iReader.JNI.runtime.LayoutCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 阅读设置(字号): 经 ConfigChanger 改的字号落在阅读配置里, 下次开书的排版配置沿用; 字号限在 MIN..MAX 之间 */
@RunWith(RobolectricTestRunner.class)
public class ConfigChangerTest {

    @Test
    public void fontSizeIsKeptForTheNextBookAndStaysInRange() {
        IreaderApi.attachBaseContext(RuntimeEnvironment.getApplication());
        ConfigChanger changer = new ConfigChanger(new LayoutCore());
        // Setting 40 and then one sizeIn step gives 41, which shows sizeIn adds one point.
        changer.sizeTo(40);
        changer.sizeIn();
        assertEquals(41, changer.getRenderConfig().getFontSize());
        // A new changer on a new LayoutCore still reads 41, so the size is not kept per changer.
        assertEquals(41, new ConfigChanger(new LayoutCore()).getRenderConfig().getFontSize());

        changer.sizeTo(Config_Read.MAX_FONT_SIZE);
        // At MAX_FONT_SIZE a further sizeIn leaves the size unchanged.
        changer.sizeIn();
        assertEquals(Config_Read.MAX_FONT_SIZE, changer.getRenderConfig().getFontSize());
        // Asking for 1 is raised to MIN_FONT_SIZE in the read config itself.
        changer.sizeTo(1);
        assertEquals(Config_Read.MIN_FONT_SIZE, ConfigMgr.getInstance().getReadConfig().mFontSize);
    }
}
