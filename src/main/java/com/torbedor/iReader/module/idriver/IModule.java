package com.torbedor.iReader.module.idriver;

import java.util.ArrayList;

/**
 * 一个功能模块(宿主内置或插件提供), 由 ProxyFactory 取其 binder 交给对应的 Proxy。
 */
public interface IModule<T extends IBinder> {
    T getBinder();

    String getEnterName(String hostApplicationId);

    void attach();

    void dettach();

    ArrayList<String> dependency();
}
