package com.torbedor.iReader.app;

public class CONSTANT {
    /** SPHelper 键: 阅读器启动次数(1 首次, 2 非首次) */
    public static final String IREADER_RUN_TIMES = "ireader_run_times";
}
