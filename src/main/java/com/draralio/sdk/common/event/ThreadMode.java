package com.draralio.sdk.common.event;

/**
 * 事件处理方法运行的线程
 */
public enum ThreadMode {
    /** 在 post 的线程直接调用 */
    POSTING,
    /** 在主线程调用 */
    MAIN
}
