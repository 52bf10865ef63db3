/*
 * Installs a shared diff plugin and, if it was loaded before installing, reloads it at the new
 * version at once.
 */
package app.plugin;

import com.torbedor.iReader.plugin.PluginManager;

/**
 * 其它差分插件共用的公共插件: 已加载时装好新版本就立即换上, 让依赖它的插件用到新类.
 */
public class CommonDiffPlugin extends Plugin2 {

    public CommonDiffPlugin(String pluginName) {
        super(pluginName);
    }

    @Override
    public boolean install() {
        // Sampled before installing; only a plugin already in use is reloaded.
        boolean loaded = PluginManager.isLoaded(pluginName);
        if (!super.install()) {
            return false;
        }
        if (loaded) {
            PluginManager.loadDiffPlugin(pluginName, getCurrVersion());
        }
        return true;
    }
}
