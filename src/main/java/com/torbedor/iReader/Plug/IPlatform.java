/*
 * Host services offered to plugins: the host Context, readiness, event reporting and starting a
 * capture screen.
 */
package com.torbedor.iReader.Plug;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

/**
 * 宿主提供给插件的平台能力
 */
public interface IPlatform {

    /**
     * 插件取类与资源用的宿主 Context
     */
    Context getAPPContext();

    /**
     * 插件已加载, 可直接使用
     */
    boolean isReady();

    /**
     * Reports a named event with its string parameters.
     */
    void event(String eventId, Map<String, String> params);

    void startCaptureActivity(Activity activity);
}
