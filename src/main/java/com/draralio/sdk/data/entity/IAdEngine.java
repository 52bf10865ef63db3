/*
 * The lifecycle methods let the owner pause, resume and destroy the ad together with its screen.
 */
package com.draralio.sdk.data.entity;

import android.view.ViewGroup;

/**
 * 一个广告位的引擎: request 拉取广告并渲染进容器, reset 清掉已展示的广告以便复用
 */
public interface IAdEngine {
    void request(ViewGroup container);

    void reset();

    void onPause();

    void onResume();

    void onDestroy();
}
