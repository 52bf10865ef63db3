package com.torbedor.iReader.module.idriver.business;

import com.torbedor.iReader.module.idriver.IBinder;

/**
 * 业务模块挂在阅读页上的组件, 命令经 transact 下发
 */
public interface IReadWidget extends IBinder {
}
