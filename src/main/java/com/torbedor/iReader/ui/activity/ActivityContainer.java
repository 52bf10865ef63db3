/*
 * Hosts one page in its own activity. The page address is read from the launch extras.
 * PluginLauncher builds the fragment from that address plus the full extras, and the cover
 * fragment manager shows it.
 */
package com.torbedor.iReader.ui.activity;

import android.os.Bundle;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import app.plugin2.PluginLauncher;

/**
 * 在新 Activity 里打开一个页面(Fragment): 页面由参数里的地址(PluginLauncher.KEY_PAGE_URL)决定,
 * 打不开时关闭自己.
 */
public class ActivityContainer extends ActivityBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getIntent().getExtras();
        String url = args == null ? null : args.getString(PluginLauncher.KEY_PAGE_URL);
        BaseFragment fragment = PluginLauncher.createFragment(url, args);
        // If createFragment gives back null, the activity closes at once rather than staying open
        // with nothing in it.
        if (fragment == null) {
            finish();
            return;
        }
        getCoverFragmentManager().startFragment(fragment);
    }
}
