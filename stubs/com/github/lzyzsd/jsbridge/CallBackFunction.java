// Stand-in for the JsBridge library (no registry serves it): the answer path of a bridge call.
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {
    void onCallBack(String data);
}
