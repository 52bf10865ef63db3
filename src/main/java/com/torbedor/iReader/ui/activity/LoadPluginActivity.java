/*
 * Passes the launch extras, possibly null, to a LoadPluginFragment shown through the cover
 * fragment manager; the activity adds no UI of its own.
 */
package com.torbedor.iReader.ui.activity;

import android.os.Bundle;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.ui.fragment.LoadPluginFragment;

/**
 * 插件加载页的独立 Activity: 启动参数 (url、pluginId、pluginVersion) 交给 LoadPluginFragment,
 * 插件装好后由它打开目标页并关闭本页。
 */
public class LoadPluginActivity extends ActivityBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getCoverFragmentManager().startFragment(LoadPluginFragment.newInstance(getIntent().getExtras()));
    }
}
