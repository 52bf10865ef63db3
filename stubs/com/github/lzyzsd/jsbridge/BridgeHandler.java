// Stand-in for the JsBridge library (no registry serves it): a handler for one JS call.
package com.github.lzyzsd.jsbridge;

public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
