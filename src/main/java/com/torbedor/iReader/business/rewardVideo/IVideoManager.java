package com.torbedor.iReader.business.rewardVideo;

import com.torbedor.iReader.module.idriver.IBinder;

/**
 * 广告模块按广告位给出的激励视频管理者, 命令经 transact 下发
 */
public interface IVideoManager extends IBinder {
}
