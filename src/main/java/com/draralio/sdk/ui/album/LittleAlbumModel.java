package com.draralio.sdk.ui.album;

import com.draralio.sdk.common.ui.mvp.YLModel;

/**
 * 合集播放页的数据层: 列表数据放在页面共享的 AlbumDataModel 中, 由合集弹层分页加载
 */
public class LittleAlbumModel extends YLModel<LittleAlbumPresenter> {
}
