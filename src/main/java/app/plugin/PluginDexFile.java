/*
 * Holds the paths for one plugin APK and creates its DexClassLoader lazily, once, on the first
 * class load or on preload.
 */
package app.plugin;

import dalvik.system.DexClassLoader;

/**
 * 一个插件 APK 的 dex; ClassLoader 在第一次取类(或 preload)时才建
 */
public class PluginDexFile {
    public final String dexPath;
    public final String libPath;
    public final String optimizedDir;
    public final String pluginName;
    public final String pathInfo;
    public final ClassLoader parent;
    /**
     * Null until getLoader first runs.
     */
    private DexClassLoader mLoader;

    public PluginDexFile(String dexPath, String libPath, String optimizedDir, String pluginName, String pathInfo, ClassLoader parent) {
        this.dexPath = dexPath;
        this.libPath = libPath;
        this.optimizedDir = optimizedDir;
        this.pluginName = pluginName;
        this.pathInfo = pathInfo;
        this.parent = parent;
    }

    public String getPluginName() {
        return pluginName;
    }

    /**
     * Synchronized so concurrent first calls cannot create two loaders for the same dex.
     */
    private synchronized DexClassLoader getLoader() {
        if (mLoader == null) {
            mLoader = new DexClassLoader(dexPath, optimizedDir, libPath, parent);
        }
        return mLoader;
    }

    public Class<?> loadPluginClass(String className) throws ClassNotFoundException {
        // Standard parent-first delegation: classes the parent loader knows win over the plugin's
        // own.
        return getLoader().loadClass(className);
    }

    /**
     * 提前建好 ClassLoader(生成 dex 缓存), 免得首次打开插件时卡顿
     */
    public void preload() {
        getLoader();
    }
}
