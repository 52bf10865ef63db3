/*
 * Lifecycle callbacks for a plugin, plus a hook called with a loaded class.
 */
package app.plugin;

public interface PluginCallback {

    public void onStart();

    public void onResume();

    public void onClassLoaded(final Class<?> clazz);

    public void onPause();

    public void onStop();

    public void onDestroy();
}
