/*
 * Callback pair through which a listener hears that the app moved to the foreground or the
 * background.
 */
package app.core;

/**
 * 应用切到前台/后台的回调
 */
public interface ForegroundListener {

    void onForeground();

    void onBackground();
}
