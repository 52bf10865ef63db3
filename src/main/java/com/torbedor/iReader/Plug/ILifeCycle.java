/*
 * Lifecycle callbacks for a plugin attached to a page, each given the page's fragment.
 */
package com.torbedor.iReader.Plug;

import androidx.fragment.app.Fragment;

/**
 * 插件（CommonPlugin）挂到页面上的生命周期回调，参数是所在的 fragment。
 */
public interface ILifeCycle {
    void onCreate(Fragment fragment);

    void onStart(Fragment fragment);

    void onResume(Fragment fragment);

    void onPause(Fragment fragment);

    void onStop(Fragment fragment);

    void onDestory(Fragment fragment);
}
