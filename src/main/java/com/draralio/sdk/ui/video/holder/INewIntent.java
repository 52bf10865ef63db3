/*
 * Lets the detail page switch to another video without being recreated.
 */
package com.draralio.sdk.ui.video.holder;

import com.draralio.sdk.data.entity.MediaInfo;

/**
 * 详情页就地换成另一条视频
 */
public interface INewIntent {
    void onNewIntent(MediaInfo info);
}
