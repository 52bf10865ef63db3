/*
 * Base for host-side proxies that forward IBinder calls to a module binder assigned by
 * ProxyFactory, so callers can hold a proxy whether or not the module loaded.
 */
package com.torbedor.iReader.module.proxy;

import android.os.Bundle;

import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.IBinder;

/**
 * 模块的宿主侧代理。getModuleId 为提供实现的模块: "main" 为宿主内置, 其余为插件 id。
 * mBinder 为模块的实现, 模块不可用时为 null, 此时各调用返回默认值。
 */
public abstract class Proxy<T extends IBinder> implements IBinder {
    public T mBinder;

    public abstract String getModuleId();

    @Override
    public Bundle transact(Bundle params, Callback callback) {
        // Returns null when no binder is attached, so callers must accept a null result.
        return mBinder != null ? mBinder.transact(params, callback) : null;
    }

    @Override
    public Object transactObject(int code, Object params, Callback callback) {
        return mBinder != null ? mBinder.transactObject(code, params, callback) : null;
    }
}
