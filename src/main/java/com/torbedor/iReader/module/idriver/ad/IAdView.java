package com.torbedor.iReader.module.idriver.ad;

import android.os.Bundle;

import com.torbedor.iReader.module.idriver.IBinder;

/**
 * 广告模块提供的视图(书架、阅读页等位置)。命令经 transact 下发(见 AdUtil), setExtras 带上命令共用的附加参数,
 * loadAd 按这些参数加载广告。
 */
public interface IAdView extends IBinder {
    void setExtras(Bundle extras);

    void loadAd();

    /** 当前展示的广告是否可点击(占用一块可点区域) */
    boolean isClickableAd();
}
