/*
 * Creates and caches one proxy per class, then attaches a module binder looked up by module id:
 * the host MainModule for "main", otherwise a plugin's main class. Attachment is retried on each
 * call while mBinder is null, so a plugin that loads later is picked up.
 */
package com.torbedor.iReader.module.proxy;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.module.driver.main.MainModule;
import com.torbedor.iReader.module.idriver.IBinder;
import com.torbedor.iReader.module.idriver.IModule;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.tools.LOG;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import app.plugin3.PluginConfig;

/**
 * 每种 Proxy 一个共享实例。模块按 Proxy.getModuleId 找: "main" 为宿主的 MainModule, 其余为插件 id,
 * 加载该插件后以其主类(IModule)为模块。模块的 binder 须实现 Proxy 泛型参数的接口(如 AdProxy 为 IAdBinder)。
 * 模块不可用时 Proxy 的 mBinder 为 null, 仍返回 Proxy; 之后再取会重新查找。
 */
public class ProxyFactory {
    public static final String MODULE_MAIN = "main";

    private static final Map<Class<?>, Proxy<?>> sProxies = new HashMap<>();

    /**
     * Synchronized so that concurrent callers share one instance per class. The proxy class needs
     * a no-argument constructor; if construction throws, the error is logged and null is returned.
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T extends Proxy> T createProxy(Class<T> proxyClass) {
        Proxy proxy = sProxies.get(proxyClass);
        try {
            if (proxy == null) {
                proxy = proxyClass.newInstance();
                sProxies.put(proxyClass, proxy);
            }
            if (proxy.mBinder == null) {
                IModule<?> module = findModule(proxy.getModuleId());
                IBinder binder = module == null ? null : module.getBinder();
                // A binder of the wrong type is dropped, leaving mBinder null.
                if (binder != null && getBinderType(proxyClass).isInstance(binder)) {
                    proxy.mBinder = binder;
                }
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
        return (T) proxy;
    }

    private static Class<?> getBinderType(Class<?> proxyClass) {
        // Reads only the direct superclass's first type argument, so AdProxy extends
        // Proxy<IAdBinder> gives IAdBinder. A proxy whose direct superclass is not parameterised
        // falls back to IBinder, which accepts any binder.
        Type type = proxyClass.getGenericSuperclass();
        if (type instanceof ParameterizedType) {
            Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
            if (arg instanceof Class) {
                return (Class<?>) arg;
            }
        }
        return IBinder.class;
    }

    private static IModule<?> findModule(String moduleId) throws Exception {
        if (MODULE_MAIN.equals(moduleId)) {
            // A new MainModule is created on every lookup.
            return new MainModule();
        }
        if (moduleId == null || !PluginManager.loadDiffPlugin(moduleId)) {
            return null;
        }
        PluginConfig config = PluginManager.getLoadedDiffPlugin().get(moduleId);
        if (config == null || config.mainClass == null || config.mainClass.length() == 0) {
            return null;
        }
        IreaderApplication app = IreaderApplication.getInstance();
        // Uses the application's mClassLoader when present, otherwise this class's own loader, and
        // initialises the class as it loads.
        ClassLoader loader = app != null && app.mClassLoader != null ? app.mClassLoader : ProxyFactory.class.getClassLoader();
        Class<?> clazz = Class.forName(config.mainClass, true, loader);
        return IModule.class.isAssignableFrom(clazz) ? (IModule<?>) clazz.newInstance() : null;
    }
}
