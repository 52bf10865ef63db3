/*
 * One no-argument callback; implementers receive no data with it.
 */
package listener;

/**
 * 书架网格下拉刷新回调。
 */
public interface OnGridRefreshListener {
    void onRefresh();
}
