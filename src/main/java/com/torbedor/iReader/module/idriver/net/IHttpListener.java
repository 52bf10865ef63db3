package com.torbedor.iReader.module.idriver.net;

/**
 * 模块网络请求的回调。msgType 同 HttpEventListener 的事件码; 4、11、7 时 vars 分别为
 * DATA_ON_RECV、DATA_ON_ERR_STATUS、DATA_ON_FILE, 其余事件原样传递。
 */
public interface IHttpListener {
    void onHttpEvent(int msgType, Object vars);
}
