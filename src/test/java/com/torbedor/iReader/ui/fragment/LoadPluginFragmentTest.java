/*
 * Checks the plugin loading page for a plugin id the server does not provide. PluginLauncher opens
 * a LoadPluginFragment on the cover stack, the failed fetch shows the error view, and tapping the
 * error view hides it and asks again, which fails again.
 */
package com.torbedor.iReader.ui.fragment;

import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.view.View;

import backend.StandInServer;

import com.dalralia.ireadersdk.IreaderApi;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.plugin2.PluginLauncher;

/** 插件页: 插件没装时先开等待页去取插件; 服务端没有这个插件时显示错误, 点重试再问一次 */
@RunWith(RobolectricTestRunner.class)
public class LoadPluginFragmentTest {

    @Test
    public void missingPluginEndsInTheErrorViewWithRetry() throws Exception {
        IreaderApi.attachBaseContext(RuntimeEnvironment.getApplication());
        URL.useServer(StandInServer.start());
        ActivityBase activity = Robolectric.buildActivity(ActivityBase.class).setup().get();
        // Registers the activity as the current one before the launcher runs.
        APP.setCurrActivity(activity);
        PluginLauncher.startFragment(activity, "plugin://pluginweb_absent/AlbumFragment", new Bundle());

        waitUntil(() -> activity.getCoverFragmentManager().getTopFragment() instanceof LoadPluginFragment);
        LoadPluginFragment page = (LoadPluginFragment) activity.getCoverFragmentManager().getTopFragment();
        assertEquals("pluginweb_absent", page.mPresenter.pluginId);
        waitUntil(() -> page.errorView.getVisibility() == View.VISIBLE);

        page.errorView.performClick();
        // Checked right after the click: a retry hides the error view at once.
        assertEquals(View.GONE, page.errorView.getVisibility());
        // The second request fails too, so the error view comes back.
        waitUntil(() -> page.errorView.getVisibility() == View.VISIBLE);
    }
}
