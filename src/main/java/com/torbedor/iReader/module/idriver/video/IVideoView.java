package com.torbedor.iReader.module.idriver.video;

import com.torbedor.iReader.module.idriver.IBinder;

/**
 * 视频模块提供的播放视图, 命令经 transact 下发
 */
public interface IVideoView extends IBinder {
}
