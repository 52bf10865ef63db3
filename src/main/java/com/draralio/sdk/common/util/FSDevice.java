/*
 * A global flag the host sets, which other code reads to choose message text.
 */
package com.draralio.sdk.common.util;

/**
 * 设备/运行环境开关。sensitive 为宿主打开的"个性化推荐"开关, 影响提示文案。
 */
public class FSDevice {
    /**
     * The field is volatile, so a value set on one thread is seen by reads on any other thread.
     */
    private static volatile boolean sSensitiveEnable;

    public static void setSensitiveEnable(boolean enable) {
        sSensitiveEnable = enable;
    }

    public static boolean isSensitiveEnable() {
        return sSensitiveEnable;
    }
}
