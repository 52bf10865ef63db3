package com.seltalia.fairyland.ui.widgets.refresh;

/**
 * 刷新状态接口
 */
public interface IRefreshStatus {
    /**
     * 下拉中
     *
     * @param percent 下拉的百分比
     * @param Y       Y轴的偏移量
     */
    void pullProgress(float percent, float Y);

    /**
     * 下拉刷新
     */
    void pullToRefresh();

    /**
     * 释放刷新
     */
    void releaseToRefresh();

    /**
     * 正在刷新
     */
    void refreshing();

    /**
     * 重新布局
     */
    void reset();
}
