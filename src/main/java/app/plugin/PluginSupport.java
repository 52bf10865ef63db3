/*
 * Plugin support always counts as on: isEnabled returns true with no checks.
 */
package app.plugin;

/*
 * Android 是否支持插件化机制
 */
public class PluginSupport {
    public static boolean isEnabled() {
        return true;
    }
}
