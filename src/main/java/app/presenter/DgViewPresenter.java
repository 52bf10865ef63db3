/*
 * Reads PluginManager's map of loaded plugin configs and appends each config to the fragment as a
 * list item.
 */
package app.presenter;

import app.plugin3.PluginConfig;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.ui.fragment.DgViewFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import java.util.HashMap;
import java.util.Set;

public class DgViewPresenter extends FragmentPresenter<DgViewFragment> {

    public DgViewPresenter(DgViewFragment fragment) {
        super(fragment);
    }

    public void showLoadedPlugins() {
        HashMap<String, PluginConfig> configs = PluginManager.getLoadedDiffPlugin();
        // 还没有加载过插件时没有这张表
        if (configs == null) {
            return;
        }
        Set<String> pluginIds = configs.keySet();
        // Items follow the HashMap's key iteration order, which is not the order in which plugins
        // were loaded.
        for (String pluginId : pluginIds) {
            PluginConfig config = configs.get(pluginId);
            getView().appendItem(config);
        }
    }

}
