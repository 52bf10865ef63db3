package com.chaozh.iReaderFree;

public final class BuildConfig {
    /** 阅读引擎支持的 ABI; 引擎在此构建中是纯 Java 替身, 各 ABI 均可运行 */
    public static final String[] NDK_FILTERS = {"armeabi-v7a", "arm64-v8a", "x86", "x86_64"};
}
