package com.draralio.sdk.common.executor;

/**
 * 任务运行的线程: MAIN 为主线程, IO 为后台线程
 */
public enum Dispatcher {
    MAIN,
    IO
}
