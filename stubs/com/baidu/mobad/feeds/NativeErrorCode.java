// Stand-in for the Baidu ad SDK: it loads no ad and answers every request with "no ad".
package com.baidu.mobad.feeds;

public enum NativeErrorCode {
    LOAD_AD_FAILED,
    CONFIG_ERROR
}
