/*
 * A PlatformImpl bound to one plugin name, carried to a plugin page.
 */
package app.plugin;

/**
 * 随启动参数("platForm")交给某个插件页面的平台
 */
public class PluginContext extends PlatformImpl {
    private static final long serialVersionUID = 1L;

    public PluginContext(String pluginName) {
        super(pluginName);
    }
}
