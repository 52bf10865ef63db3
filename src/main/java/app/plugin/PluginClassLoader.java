/*
 * Class loader that asks its parent first and then a growable list of per-plugin dex loaders, so
 * plugins can be added and removed at runtime. addPlugin appends a loader, and removePlugin drops
 * the first one with the given name. The array is replaced rather than changed in place, and it
 * becomes null when emptied. Lookup order is the parent, then plugins in the order they were
 * added.
 */
package app.plugin;

import android.text.TextUtils;

import com.torbedor.iReader.plugin.PluginUtil;

import dalvik.system.PathClassLoader;

public class PluginClassLoader extends PathClassLoader {

    public PluginDexFile[] pluginLoaders = null;

    public PluginClassLoader(String dexPath, ClassLoader parentLoader) {
        super(dexPath, parentLoader);
    }

    public PluginDexFile[] getPluginLoaders() {
        return pluginLoaders;
    }

    @Override
    public Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
        Class<?> clazz = null;
        try {
            clazz = getParent().loadClass(className);
        } catch (ClassNotFoundException e) {
        }
        if (clazz != null) {
            return clazz;
        }

        if (pluginLoaders != null) {
            for (int i = 0; i < pluginLoaders.length; i++) {
                if (pluginLoaders[i] != null) {
                    PluginDexFile pluginLoader = pluginLoaders[i];
                    clazz = null;
                    try {
                        clazz = pluginLoader.loadPluginClass(className);
                        if (clazz != null) {
                            return clazz;
                        }
                    } catch (ClassNotFoundException e) {
                    }
                }
            }
        }

        throw new ClassNotFoundException(className + " in loader " + this);
    }

    public void addPlugin(String pluginName, String pluginDexPath, String libPath, String pathInfo) {
        if (pluginLoaders == null) {
            pluginLoaders = new PluginDexFile[1];
        } else {
            PluginDexFile[] newPluginLoaders = new PluginDexFile[pluginLoaders.length + 1];
            System.arraycopy(pluginLoaders, 0, newPluginLoaders, 0, pluginLoaders.length);
            pluginLoaders = newPluginLoaders;
        }
        // Each plugin loader gets this loader's parent, not this loader, as its parent. Its dex
        // cache directory is derived from the plugin name.
        pluginLoaders[pluginLoaders.length - 1] = new PluginDexFile(pluginDexPath, libPath, PluginUtil.getDexCacheParentDirectPath(pluginName), pluginName, pathInfo, getParent());
    }

    public void removePlugin(String pluginName) {
        if (pluginLoaders == null || TextUtils.isEmpty(pluginName)) {
            return;
        }
        int index = 0;
        do {
            if (index >= pluginLoaders.length) {
                break;
            }
            // Entries are expected to be non-null because addPlugin fills every slot. Only the
            // first matching name is removed.
            if (pluginName.equals(pluginLoaders[index].getPluginName())) {
                break;
            }
            index++;
        } while (true);

        // 没有找到
        if (index >= pluginLoaders.length) {
            return;
        }
        if (pluginLoaders.length == 1) {
            pluginLoaders = null;
            return;
        }

        // Copies the entries before and after index. For example, with length 3 and index 1,
        // element 0 is copied, then element 2 moves to slot 1; when index is the last slot, the
        // second copy is skipped.
        PluginDexFile[] newPluginLoaders = new PluginDexFile[pluginLoaders.length - 1];
        if (index != 0) {
            System.arraycopy(pluginLoaders, 0, newPluginLoaders, 0, index);
        }

        if (index != newPluginLoaders.length) {
            System.arraycopy(pluginLoaders, index + 1, newPluginLoaders, index, pluginLoaders.length - index - 1);
        }
        pluginLoaders = newPluginLoaders;
    }
}
