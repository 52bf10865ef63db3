package com.torbedor.iReader.module.idriver.ad;

import com.torbedor.iReader.module.idriver.IBinder;

/**
 * 广告模块提供的开屏视图, 命令经 transact 下发
 */
public interface ISplashView extends IBinder {
}
