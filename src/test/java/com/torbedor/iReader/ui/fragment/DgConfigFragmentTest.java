/*
 * Checks the environment-configuration page and the dg-file loader, both of which set
 * ServerConfig, Device and URL statics. The first case fills the page's form, commits it and reads
 * back the environment code, config number, channel and base URL. It then opens a fresh page and
 * resets to the formal environment. The second case writes a dg file that only marks gray and
 * checks that loading it picks the gray base URL. It removes the server system property for that
 * case and restores it in finally so later code still sees it.
 */
package com.torbedor.iReader.ui.fragment;

import static org.junit.Assert.assertEquals;

import backend.StandInServer;

import com.dalralia.ireadersdk.IreaderApi;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.ServerConfig;
import storage.PathUtil;

/** 环境配置页: 选仿真、填配置号与渠道后提交即生效(服务地址仍是 ireader.server); 重置回正式 */
@RunWith(RobolectricTestRunner.class)
public class DgConfigFragmentTest {

    @Test
    public void committedEnvironmentTakesEffectAndResetRestoresFormal() throws Exception {
        IreaderApi.attachBaseContext(RuntimeEnvironment.getApplication());
        String server = StandInServer.start();
        // Points the app at the StandInServer, which is the address the commit must leave in
        // place.
        URL.useServer(server);
        DgConfigFragment page = open();
        page.mSimulateRadio.setChecked(true);
        page.mSimulateConfigEdit.setText("24");
        // The channel field is filled only after the more-config tip has been tapped.
        page.mMoreConfigTip.performClick();
        page.mChannelConfigEdit.setText("CH99");
        page.mCommitButton.performClick();

        // Environment code 2 goes with the name 仿真 checked below.
        assertEquals(2, ServerConfig.currentEnv);
        assertEquals(24, ServerConfig.configureFlag);
        assertEquals("CH99", Device.CURRENT_CHANNEL);
        assertEquals("仿真", ServerConfig.getEnvName());
        // URL_BASE_PHP has no trailing slash, so the server string is compared with its trailing
        // slashes removed; "host/" and "host//" both become "host".
        assertEquals(URL.URL_BASE_PHP, server.replaceAll("/+$", ""));

        // A fresh page and a reset put the environment name back to 正式.
        open().mResetButton.performClick();
        assertEquals("正式", ServerConfig.getEnvName());
    }

    /** dg 文件只标灰度、不给配置号: 用灰度地址 */
    @Test
    public void grayDgFileWithoutConfigureKeepsTheGrayBase() throws Exception {
        IreaderApi.attachBaseContext(RuntimeEnvironment.getApplication());
        // clearProperty returns the old value and removes it, so only the dg file decides the base
        // URL during loadDgFile.
        String server = System.clearProperty(URL.SERVER_PROPERTY);
        File dg = new File(PathUtil.getBaseDir() + "dg.dg");
        try {
            dg.getParentFile().mkdirs();
            // The file holds only the gray flag and no configure number.
            Files.write(dg.toPath(), "{\"huidu\":\"true\"}".getBytes("UTF-8"));
            ServerConfig.loadDgFile();
            assertEquals("http://staging.example", URL.URL_BASE_PHP);
        } finally {
            dg.delete();
            if (server != null) {
                System.setProperty(URL.SERVER_PROPERTY, server);
            }
        }
    }

    /**
     * Each call builds its own ActivityBase, so a second page does not sit on top of the first
     * one's stack.
     */
    private static DgConfigFragment open() {
        ActivityBase activity = Robolectric.buildActivity(ActivityBase.class).setup().get();
        DgConfigFragment page = new DgConfigFragment();
        activity.getCoverFragmentManager().startFragment(page);
        return page;
    }
}
