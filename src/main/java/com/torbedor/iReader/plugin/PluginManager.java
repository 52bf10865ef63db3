/*
 * Manages runtime plugins: it keeps the set of installed plugins, stored as a JSON list file, and
 * loads plugin APKs into the running process by swapping class loaders and Resources through
 * reflection. The installed map is read lazily on the first getInstalledPlugin call, and each add
 * or remove rewrites the list file under installLock. Loading a plugin adds its APK to a shared
 * PluginClassLoader that replaces the class loader held by the application's package info, records
 * the plugin in loadedDiffPlugins and pluginPathInfos, clears inflater caches and then rebuilds an
 * AssetManager that includes each loaded plugin's APK. init must run first, because later steps
 * read mPackageInfo, mBaseContext and mBaseClassLoader, which are captured there. Hot-fix plugins
 * take a separate path that chains a HotFixClassLoader in as the parent of the base class loader.
 */
package com.torbedor.iReader.plugin;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import dalvik.system.DexClassLoader;

import app.plugin.HotFixClassLoader;
import app.plugin.Plugin2;
import app.plugin.PluginClassLoader;
import app.plugin.PluginDexFile;
import app.plugin.PluginSupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.plugin3.PluginConfig;
import app.plugin3.PluginPaths;

import client.FragmentClient;

public class PluginManager {
    /**
     * Key under which each installed-list entry stores its plugin id, written by
     * saveInstalledPlugins and read by readInstalledPlugins.
     */
    public static final String PLUGIN_ID = "id";
    public static final String PLUGIN_VERSION = "version";

    /**
     * Held for the whole of loadDiffPlugin, loadInstalledPlugins and unloadDiffPlugin, so these
     * load and unload passes don't interleave.
     */
    public static final Object loadLock = new Object();
    /**
     * Guards changes to installedPlugins and the write of the list file, so a save serializes a
     * map that isn't being changed at the same time.
     */
    public static final Object installLock = new Object();
    /**
     * Cache of installed plugins keyed by id, null until getInstalledPlugin first reads the list
     * file.
     */
    public static ConcurrentHashMap<String, PluginConfig> installedPlugins;

    /**
     * Plugins currently loaded into the running class loader and resources, keyed by id; created
     * on the first putLoadedPlugin and updated under diffLock.
     */
    public static HashMap<String, PluginConfig> loadedDiffPlugins;
    public static Object diffLock = new Object();

    /**
     * The base context's internal mPackageInfo object, captured in init; its mClassLoader and
     * mResources fields are overwritten when plugins load.
     */
    public static Object mPackageInfo;
    /**
     * Path info recorded per loaded plugin; refreshResources passes it to PluginUtil.getAPKPath to
     * locate the APK whose assets it adds.
     */
    public static HashMap<String, String> pluginPathInfos;
    /**
     * Plugin ids that ship with a bundled default, mapped to the bundled version number; an
     * installed copy with a lower version is replaced by, or hidden in favour of, the default.
     */
    public static HashMap<String, Double> defaultPlugins = new HashMap<String, Double>();
    /**
     * The app's own asset paths, filled by loadAppAssetPaths; when non-empty they replace the
     * single package resource path as the base of each rebuilt AssetManager.
     */
    public static ArrayList<String> appAssetPaths = new ArrayList<String>();
    public static Context mBaseContext;

    static {
        // Seeds the bundled default versions that every install and load check compares installed
        // versions against.
        defaultPlugins.put("pluginwebdiff_bookstore", 880008.0);
        defaultPlugins.put("pluginwebdiff_config", 610008.0);
    }
    /**
     * The class loader the app started with; unloadDiffPlugin restores it once no plugins remain,
     * and hot-fix loaders are chained in under it.
     */
    public static ClassLoader mBaseClassLoader;

    public static void init(Application app) {
        // Reads the private mPackageInfo field by reflection so later loads can replace the class
        // loader and resources that the framework hands out.
        mPackageInfo = Util.getField(app.getBaseContext(), "mPackageInfo");
        mBaseContext = app.getBaseContext();
        // The application's current class loader and resources start out as the base ones; loading
        // plugins replaces them later.
        IreaderApplication.getInstance().mClassLoader = mBaseContext.getClassLoader();
        mBaseClassLoader = mBaseContext.getClassLoader();
        IreaderApplication.getInstance().setNowResources(mBaseContext.getResources());
        IreaderApplication.getInstance().mOrgResources = mBaseContext.getResources();
        // Installed plugins are loaded at startup only when plugin support is enabled; otherwise
        // the app runs on the base loader until loadDiffPlugin is called.
        if (PluginSupport.isEnabled()) {
            loadInstalledPlugins();
        }
    }

    /**
     * Set by the first call to initHotFixPlugins so that later calls return at once.
     */
    public static boolean hotFixInitialized = false;

    /**
     * Installs the bundled default of each hot-fix id whose default version beats the installed
     * one; the check-and-set of the flag under the class lock lets only the first caller proceed,
     * while the install loop itself runs without the lock.
     */
    public static void initHotFixPlugins() {
        synchronized (PluginManager.class) {
            if (hotFixInitialized) {
                return;
            }
            hotFixInitialized = true;
        }
        ConcurrentHashMap<String, PluginConfig> installedPlugin = getInstalledPlugin();
        HashMap<String, Double> defaults = getDefaultPlugin();
        for (String key : defaults.keySet()) {
            if (PluginUtil.isHotFix(key)) {
                // -1 marks a plugin that is not installed, so any bundled default version, e.g.
                // 880008.0, compares greater and gets installed.
                Double installedVersion = -1.0;
                Double dDefault = defaults.get(key);
                if (installedPlugin.containsKey(key)) {
                    installedVersion = installedPlugin.get(key).getVersionNumber();
                }
                Plugin2 plugin2 = (Plugin2) PluginFactory.createPlugin(key);
                if (dDefault > installedVersion) {
                    plugin2.installDefault();
                }
            }
        }
    }

    /**
     * Installs the bundled default of one plugin id when it is newer than the installed copy;
     * nothing happens when the id has no default or the factory returns no plugin.
     */
    public static void installAdPlugin(String pluginKey) {
        ConcurrentHashMap<String, PluginConfig> installedPlugin = getInstalledPlugin();
        Double installedVersion = -1.0;
        Double dDefault = getDefaultPlugin().get(pluginKey);
        if (installedPlugin.get(pluginKey) != null) {
            installedVersion = installedPlugin.get(pluginKey).getVersionNumber();
        }
        Plugin2 plugin2 = (Plugin2) PluginFactory.createPlugin(pluginKey);
        if (plugin2 != null && dDefault != null) {
            if (dDefault > installedVersion) {
                plugin2.installDefault();
            }
        }
    }

    /**
     * Installs bundled defaults for every id that is neither a hot-fix nor pluginwebdiff_ad, which
     * installAdPlugin handles. A default is installed only when its version is strictly above the
     * installed one, e.g. a default of 610008.0 against an installed 600000.0 installs, while
     * equal versions are left alone.
     */
    public static void installInitPlugins() {
        ConcurrentHashMap<String, PluginConfig> installedPlugin = getInstalledPlugin();
        HashMap<String, Double> defaults = getDefaultPlugin();
        for (String key : defaults.keySet()) {
            if (PluginUtil.isHotFix(key)) {
                continue;
            }
            if ("pluginwebdiff_ad".equals(key)) {
                continue;
            }
            Double installedVersion = -1.0;
            Double dDefault = defaults.get(key);
            if (installedPlugin.get(key) != null) {
                installedVersion = installedPlugin.get(key).getVersionNumber();
            }
            Plugin2 plugin2 = (Plugin2) PluginFactory.createPlugin(key);
            if (plugin2 != null) {
                if (dDefault > installedVersion) {
                    if (plugin2.installDefault()) {
                        try {
                            // The DexClassLoader is not kept: constructing it right after the
                            // install fills this plugin's dex cache directory ahead of the first
                            // real load. Its parent is the app loader's parent, so the app's own
                            // classes are not part of its lookup.
                            if ("pluginwebdiff_bookdetail".equals(key)) {
                                // 预先生成书籍详情插件的 dex 缓存
                                new DexClassLoader(PluginUtil.getAPKPath(key), PluginUtil.getDexCacheParentDirectPath(key), null, IreaderApplication.getInstance().getClassLoader().getParent());
                            }
                        } catch (Throwable e) {
                            // A failed cache warm-up is only logged; the install itself has
                            // already succeeded.
                            LOG.E("log", e.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the cached map and reads the list file only while the cache is null;
     * readInstalledPlugins returns an empty map for a missing or unreadable file, so callers get a
     * map rather than null.
     */
    public static ConcurrentHashMap<String, PluginConfig> getInstalledPlugin() {
        if (installedPlugins != null) return installedPlugins;
        installedPlugins = readInstalledPlugins();
        return installedPlugins;
    }

    /**
     * Returns the installed version of a plugin id, or 0 when it isn't in the installed map or its
     * config has no version number.
     */
    public static double getPluginVersion(String flag) {
        // Called for its side effect of filling installedPlugins, which is read directly below.
        getInstalledPlugin();
        double version = 0;
        PluginConfig config = installedPlugins.get(flag);
        if (config != null) {
            Double v = installedPlugins.get(flag).getVersionNumber();
            if (v != null) version = v;
        }
        return version;
    }

    public static HashMap<String, Double> getDefaultPlugin() {
        return defaultPlugins;
    }

    public static Double getBookStoreVersion() {
        return defaultPlugins.get("pluginwebdiff_bookstore");
    }

    /**
     * Builds a JSON object that lists the bundled default ids and versions under the key "17",
     * skipping pluginwebdiff_config; with the two seeded defaults, the array holds only the
     * bookstore entry.
     */
    public static JSONObject getDefaultPluginJson() {
        HashMap<String, Double> defaultPlugin = getDefaultPlugin();
        JSONObject json = null;
        if (defaultPlugin != null) {
            json = new JSONObject(); // 默认插件的 id + 版本号
            JSONArray jsonArray = new JSONArray();
            Iterator<String> iterator = defaultPlugin.keySet().iterator();
            while (iterator.hasNext()) {
                String name = iterator.next();
                if ("pluginwebdiff_config".equals(name)) {
                    continue;
                }
                JSONObject item = new JSONObject();
                try {
                    item.put("id", name);
                    item.put("version", defaultPlugin.get(name));
                } catch (JSONException e) {
                    LOG.E("log", e.getMessage());
                }
                jsonArray.put(item);
            }
            // The array is attached only when it has at least one entry, so a default list that
            // contains nothing but pluginwebdiff_config yields an empty object.
            if (jsonArray.length() > 0) {
                try {
                    json.put(String.valueOf(17), jsonArray);
                } catch (JSONException e) {
                    LOG.E("log", e.getMessage());
                }
            }
        }
        return json;
    }

    public static String getInstalledListPath() {
        // The name is appended directly, so the install directory string is expected to end with a
        // path separator.
        return PluginPaths.getInstallDir() + "installedlist.plugin";
    }

    /**
     * Parses the installed list file, a JSON array of id/meta objects, into a map of configs,
     * keeping only entries that still pass validation. A missing or empty file yields an empty
     * map, and an error part-way through returns the entries accepted so far.
     */
    public static ConcurrentHashMap<String, PluginConfig> readInstalledPlugins() {
        long startTime = System.currentTimeMillis();
        ConcurrentHashMap<String, PluginConfig> plugins = new ConcurrentHashMap<String, PluginConfig>();

        String filePath = getInstalledListPath();
        File file = new File(filePath);
        if (file.exists()) {
            InputStream is = null;
            try {
                is = new FileInputStream(file);
                // 读取字符串
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Reads the whole file into memory in 512-byte chunks; count holds the total, so
                // an empty file skips parsing.
                byte[] buffer = new byte[512];
                int count = 0;
                int rv = 0;
                while ((rv = is.read(buffer, 0, buffer.length)) > 0) {
                    baos.write(buffer, 0, rv);
                    count += rv;
                }
                is.close();
                baos.close();
                if (count > 0) {
                    String json = new String(baos.toByteArray(), "UTF-8");

                    JSONArray array = new JSONArray(json);
                    int len = array.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject obj = array.getJSONObject(i);
                        String id = obj.optString(PLUGIN_ID, "");
                        // meta holds the serialized PluginConfig written by saveInstalledPlugins;
                        // when it is absent, the config comes from the plugin object instead.
                        String meta = obj.optString("meta");
                        PluginConfig config = null;
                        if (!TextUtils.isEmpty(meta)) {
                            config = new PluginConfig(meta);
                        }
                        Plugin2 plugin = (Plugin2) PluginFactory.createPlugin(id);
                        // Ids that the factory doesn't know are left out of the map, so the next
                        // save drops them from the file.
                        if (plugin == null) {
                            continue;
                        }
                        if (config == null) {
                            config = plugin.getConfig();
                        } else {
                            // The stored config is pushed into the plugin so that isValid below
                            // checks against it.
                            plugin.setConfig(config);
                        }

                        if (config != null && !TextUtils.isEmpty(id)) {
                            // Search plugin entries with a version below 25 are dropped.
                            if (id.equals("pluginweb_search")) {
                                if (config.getVersionNumber() < 25) {
                                    continue;
                                }
                            }
                            // Configs whose name starts with pluginweb are kept only if their
                            // package names include the required union package, the same check
                            // that loadDiffPlugin applies.
                            if (config.name.startsWith("pluginweb")) {
                                if (config.getPackageNames() == null || config.getPackageNames().isEmpty() || !config.getPackageNames().contains("com.chaozh.iReader.plugin.x.union")) {
                                    continue;
                                }
                            }
                            if (plugin.isValid()) {
                                // An installed copy older than its bundled default is left out, so
                                // it counts as not installed and installInitPlugins replaces it;
                                // e.g. bookstore at 870000 against a default of 880008.0 is
                                // skipped.
                                if (getDefaultPlugin().get(id) != null) {
                                    if (getDefaultPlugin().get(id) > config.getVersionNumber()) continue;
                                }
                                plugins.put(id, config);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any read or JSON error ends parsing, and the entries accepted up to that point
                // are returned.
                LOG.E("log", e.getMessage());
                return plugins;
            }
        }
        LOG.E("splash", "readinstall " + (System.currentTimeMillis() - startTime));
        return plugins;
    }

    /**
     * Adds or replaces one entry in the cached map, then rewrites the list file.
     */
    public static boolean addInstalledPlugin(String id, PluginConfig config) {
        if (getInstalledPlugin() != null) {
            synchronized (installLock) {
                installedPlugins.put(id, config);
            }
            // Saved outside the map lock; saveInstalledPlugins takes installLock itself.
            saveInstalledPlugins();
            return true;
        }
        return false;
    }

    /**
     * Serializes the whole cached map to the list file as an array of id/meta objects; it returns
     * false only when building or writing fails, and true when there is no cached map to write.
     */
    public static boolean saveInstalledPlugins() {
        synchronized (installLock) {
            if (installedPlugins != null) {
                FileOutputStream fout = null;
                try {
                    JSONArray array = new JSONArray();
                    Iterator<String> iterator = installedPlugins.keySet().iterator();
                    while (iterator.hasNext()) {
                        String id = iterator.next();
                        PluginConfig config = installedPlugins.get(id);
                        JSONObject obj = new JSONObject();
                        obj.put(PLUGIN_ID, id);
                        // meta is the config's toString, which readInstalledPlugins passes back to
                        // the PluginConfig constructor, so the two formats must match.
                        obj.put("meta", config.toString());
                        array.put(obj);
                    }
                    String json = array.toString();

                    String filePath = getInstalledListPath();
                    File dir = new File(filePath);
                    if (!dir.exists()) {
                        dir.createNewFile();
                    }
                    // Opening a FileOutputStream truncates the file, so each save fully replaces
                    // the earlier list.
                    fout = new FileOutputStream(dir);
                    fout.write(json.getBytes());
                } catch (Exception e) {
                    LOG.E("log", e.getMessage());
                    return false;
                } finally {
                    try {
                        if (fout != null) fout.close();
                    } catch (IOException e) {
                        LOG.E("log", e.getMessage());
                    }
                }
            }
        }
        return true;
    }

    /**
     * Unloads the plugin from the running process first, then drops it from the installed map and
     * rewrites the list file.
     */
    public static boolean unInstalledPlugin(String id) {
        unloadDiffPlugin(id);
        if (getInstalledPlugin() != null) {
            synchronized (installLock) {
                installedPlugins.remove(id);
            }
            saveInstalledPlugins();
            return true;
        }
        return false;
    }

    public static HashMap<String, PluginConfig> getLoadedDiffPlugin() {
        return loadedDiffPlugins;
    }

    public static boolean isLoaded(String key) {
        return (loadedDiffPlugins != null
                && loadedDiffPlugins.containsKey(key));
    }

    /**
     * True only when the plugin is loaded at a version at least as high as the given one; e.g.
     * loaded 880008.0 checked against 870000.0 is true.
     */
    public static boolean isLoaded(String key, Double version) {
        return (loadedDiffPlugins != null
                && loadedDiffPlugins.containsKey(key)
                && loadedDiffPlugins.get(key).getVersionNumber() >= version);
    }

    /**
     * Records a plugin as loaded together with its path info; both maps are created on first use
     * and updated together under diffLock so refreshResources finds a path for each loaded id.
     */
    public static void putLoadedPlugin(String key, PluginConfig config, String path) {
        synchronized (diffLock) {
            if (loadedDiffPlugins == null) {
                loadedDiffPlugins = new HashMap<String, PluginConfig>();
            }
            if (pluginPathInfos == null) {
                pluginPathInfos = new HashMap<String, String>();
            }
            loadedDiffPlugins.put(key, config);
            pluginPathInfos.put(key, path);
        }
    }

    /**
     * Fills the cache before checking; entries filtered out by readInstalledPlugins count as not
     * installed.
     */
    public static boolean isInstall(String key) {
        getInstalledPlugin();
        return (installedPlugins != null
                && installedPlugins.containsKey(key));
    }

    /**
     * Loads a plugin and requires at least the newer of its current config version and its bundled
     * default; e.g. a config of 870000 and a default of 880008.0 give a limit of 880008.0, which
     * makes loadDiffPlugin install the default first. The key must be an id the factory knows.
     */
    public static boolean loadLastVersionDiffPlugin(String key) {
        Plugin2 plugin = (Plugin2) PluginFactory.createPlugin(key);
        double currentVersion = -1;
        PluginConfig config = plugin.getConfig();
        if (config != null) {
            currentVersion = config.getVersionNumber();
        }
        Double defaultVersion = getDefaultPlugin().get(key);
        if (defaultVersion != null) {
            currentVersion = Math.max(currentVersion, defaultVersion);
        }
        return loadDiffPlugin(key, currentVersion);
    }


    /**
     * A limit of 0 accepts any installed version.
     */
    public static boolean loadDiffPlugin(String key) {
        return loadDiffPlugin(key, 0);
    }

    /**
     * @param key   id
     * @param limit 最低版本号
     * @return 是否加载成功
     */
    public static boolean loadDiffPlugin(String key, double limit) {
        // loadLock is held for the whole load, so loads and unloads of any plugins run one at a
        // time.
        synchronized (loadLock) {
            // Already loaded at a high enough version, so there is nothing to do.
            if (getLoadedDiffPlugin() != null && isLoaded(key)) {
                if (getLoadedDiffPlugin().get(key).getVersionNumber() >= limit) {
                    return true;
                }
            }
            Plugin2 plugin = (Plugin2) PluginFactory.createPlugin(key);

            String path = PluginUtil.getAPKPath(key);
            // With no APK on disk, a plugin that has a bundled default gets it installed; one
            // without a default is reported as a custom crash and the load fails.
            if (!FILE.isExist(path)) {
                boolean hasDefault = getDefaultPlugin().containsKey(key);
                if (hasDefault) {
                    if (!plugin.installDefault()) {// 没有安装成功
                        return false;
                    } else {
                        path = PluginUtil.getAPKPath(key);
                    }
                } else {
                    CrashHandler.throwCustomCrash(new Exception("have no this plugin id: " + key));
                    return false;
                }
            }
            PluginConfig config = plugin.getConfig();
            // && binds tighter than ||, so the default is reinstalled when there is no config, or
            // when the default is newer than the config and also meets the limit. E.g. default
            // 880008.0, installed 870000 and limit 0 reinstall; with limit 900000 the default
            // can't meet it, nothing is reinstalled, and the version check below fails.
            if (config == null || getDefaultPlugin().get(key) != null && (double) getDefaultPlugin().get(key) > config.getVersionNumber()
                    && (double) getDefaultPlugin().get(key) >= limit) {
                plugin.installDefault();
                config = plugin.getConfig();
                path = PluginUtil.getAPKPath(key);
            }

            // Continues only with a config whose version meets the limit.
            if (config != null && !(config.getVersionNumber() < limit)) {
                if (config.name.startsWith("pluginweb")) {
                    if (config.getPackageNames() == null || config.getPackageNames().isEmpty() || !config.getPackageNames().contains("com.chaozh.iReader.plugin.x.union")) {
                        return false;
                    }
                }
                ClassLoader classLoader = IreaderApplication.getInstance().mClassLoader;
                // An already loaded plugin is removed and re-added in the shared loader so that
                // its current APK path takes effect.
                if (getLoadedDiffPlugin() != null && isLoaded(key)) {
                    if (classLoader instanceof PluginClassLoader) {
                        PluginClassLoader plCL = (PluginClassLoader) classLoader;
                        plCL.removePlugin(key);
                        plCL.addPlugin(key, path, PluginUtil.getLibFileInside(key), PluginUtil.getPathInfo(key));
                    }
                } else {
                    if (classLoader instanceof PluginClassLoader) {
                        PluginClassLoader plCL = (PluginClassLoader) classLoader;
                        plCL.addPlugin(key, path, PluginUtil.getLibFileInside(key), PluginUtil.getPathInfo(key));
                    } else {
                        // First plugin: wraps the current loader in a PluginClassLoader built on
                        // the app's code path, then installs it in the package info, the thread
                        // context and the application so later class lookups go through it.
                        PluginClassLoader plCL = new PluginClassLoader(IreaderApplication.getInstance().getPackageCodePath(), classLoader);
                        plCL.addPlugin(key, path, PluginUtil.getLibFileInside(key), PluginUtil.getPathInfo(key));
                        Util.setField(mPackageInfo, "mClassLoader", plCL);
                        Thread.currentThread().setContextClassLoader(plCL);
                        IreaderApplication.getInstance().mClassLoader = plCL;
                    }
                }
                // Inflater caches can hold constructors from the previous loader, so they are
                // cleared before anything is inflated again; the resources are rebuilt last so the
                // new APK's assets are visible.
                clearInflaterCaches();
                putLoadedPlugin(key, config, PluginUtil.getPathInfo(key));
                refreshResources();
                return true;
            }
            return false;
        }
    }

    /**
     * Uses reflection to clear LayoutInflater's static view-constructor map, the fragment cache
     * and the AppCompat TintContextWrapper context cache, so no cached entry keeps pointing at
     * classes or resources of an earlier loader. Reflection failures are printed or silently
     * ignored.
     */
    public static void clearInflaterCaches() {
        try {
            Field field = LayoutInflater.class.getDeclaredField("sConstructorMap");
            field.setAccessible(true);
            Map mapCaches = (Map) field.get(null);
            mapCaches.clear();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        FragmentClient.clearCache();
        try {
            Class<?> cls = IreaderApplication.getInstance().getClassLoader().loadClass("androidx.appcompat.widget.TintContextWrapper");
            Field sCache = cls.getDeclaredField("sCache");
            Field CACHE_LOCK = cls.getDeclaredField("CACHE_LOCK");
            if (CACHE_LOCK != null) {
                CACHE_LOCK.setAccessible(true);
                // The list is cleared while holding the wrapper class's own lock object, so it
                // isn't modified concurrently.
                synchronized (CACHE_LOCK.get(null)) {
                    sCache.setAccessible(true);
                    List<?> cache = (List<?>) sCache.get(null);
                    cache.clear();
                }
            } else {
                sCache.setAccessible(true);
                List<?> cache = (List<?>) sCache.get(null);
                cache.clear();
            }
        } catch (Throwable ex) {
        }

    }


    /**
     * Empties a framework cache object by reflectively calling its clear method and, when present,
     * the clear method of its mThemedEntries field; an object without these methods is left
     * unchanged and invocation errors are ignored.
     */
    public static void clearCaches(Object objCaches) {
        if (objCaches == null) {
            return;
        }
        Method methClear = Util.getMethod(objCaches.getClass(), "clear");
        if (methClear != null) {
            try {
                methClear.invoke(objCaches);
            } catch (Exception e) {
            }
        }
        Object objThemedEntries = Util.getField(objCaches, "mThemedEntries");
        if (objThemedEntries != null) {
            Method methClearThemedEntries = Util.getMethod(objThemedEntries.getClass(), "clear");
            if (methClearThemedEntries != null) {
                try {
                    methClearThemedEntries.invoke(objThemedEntries);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Flushes a Resources object's layout cache and the drawable, color drawable, color state
     * list, animator and state list animator caches found by reflection, then drains its
     * TypedArray pool.
     */
    public static void clearResoucesDrawableCache(Object mResources) {
        if (mResources == null) {
            return;
        }
        Method methFlushLayoutCache = Util.getMethod(mResources.getClass(), "flushLayoutCache");
        if (methFlushLayoutCache != null) {
            try {
                methFlushLayoutCache.invoke(mResources);
            } catch (Throwable e) {
                LOG.E("log", e.getMessage());
            }
        }
        Object mDrawableCache = Util.getField(mResources, "mDrawableCache");
        clearCaches(mDrawableCache);
        Object mColorDrawableCache = Util.getField(mResources, "mColorDrawableCache");
        clearCaches(mColorDrawableCache);
        Object mColorStateListCache = Util.getField(mResources, "mColorStateListCache");
        clearCaches(mColorStateListCache);
        Object mAnimatorCache = Util.getField(mResources, "mAnimatorCache");
        clearCaches(mAnimatorCache);
        Object mStateListAnimatorCache = Util.getField(mResources, "mStateListAnimatorCache");
        clearCaches(mStateListAnimatorCache);
        Object mTypedArrayPool = Util.getField(mResources, "mTypedArrayPool");
        if (mTypedArrayPool != null) {
            Method methAcquire = Util.getMethod(mTypedArrayPool.getClass(), "acquire");
            // Calls acquire until the pool returns null, which empties it; the acquired arrays are
            // simply dropped.
            while (true) {
                Object typedArray = null;
                try {
                    typedArray = methAcquire.invoke(mTypedArrayPool);
                } catch (IllegalAccessException e) {
                    LOG.E("log", e.getMessage());
                    break;
                } catch (InvocationTargetException e) {
                    LOG.E("log", e.getMessage());
                    break;
                }
                if (typedArray == null) {
                    break;
                }
            }
        }
    }

    /**
     * Builds a fresh AssetManager from the app's asset paths, the shared library paths and each
     * loaded plugin APK, wraps it in PluginResources with the current display metrics and
     * configuration, and installs it in place of the app's resources. Any failure is reported as a
     * custom crash.
     */
    public static void refreshResources() {
        try {
            // The AssetManager constructor and addAssetPath are reached through reflection; the
            // base paths go in first, so the app's cookies come before the plugins'.
            AssetManager newAssetManager = AssetManager.class.newInstance();
            Method addAssetPath = AssetManager.class.getMethod("addAssetPath", new Class[]{String.class});
            // Falls back to the single package resource path when loadAppAssetPaths hasn't filled
            // the list.
            if (appAssetPaths.size() != 0) {
                for (String assetPath : appAssetPaths) {
                    addAssetPath.invoke(newAssetManager, assetPath);
                }
            } else {
                addAssetPath.invoke(newAssetManager, IreaderApplication.getInstance().getPackageResourcePath());
            }
            addSharedLibraryAssetPaths(IreaderApplication.getInstance().getResources(), newAssetManager);

            synchronized (diffLock) {
            if (loadedDiffPlugins != null && loadedDiffPlugins.size() != 0) {
                Iterator<String> iterator = loadedDiffPlugins.keySet().iterator();
                while (iterator.hasNext()) {
                    String name = iterator.next();
                    // The config plugin stays in the loaded map, but its APK is not added as an
                    // asset path.
                    if (name.equalsIgnoreCase("pluginwebdiff_config")) {
                        continue;
                    }
                    String apkPath = PluginUtil.getAPKPath(name, pluginPathInfos.get(name));
                    addAssetPath.invoke(newAssetManager, apkPath);
                }
            }
            }

            // 插件Resources
            PluginResources newResources = new PluginResources(newAssetManager, IreaderApplication.getInstance().getResources().getDisplayMetrics(), IreaderApplication.getInstance().getResources().getConfiguration());
            // Below API 29 the package info's mResources is replaced as well; from 29 on, only the
            // context fields are set.
            if (Build.VERSION.SDK_INT < 29) {
                Util.setField(mPackageInfo, "mResources", newResources);
            }
            // The base context's mResources is set through setFieldAllClass, then mTheme is
            // cleared so that the theme is created again from the new resources on next access.
            Util.setFieldAllClass(IreaderApplication.getInstance().getBaseContext(), "mResources", newResources);
            IreaderApplication.getInstance().setNowResources(newResources);
            Util.setField(IreaderApplication.getInstance().getBaseContext(), "mTheme", null);
        } catch (Throwable e) {
            CrashHandler.throwCustomCrash(e);
        }
    }


    /**
     * Records the app's current asset paths by reading each cookie's name from its AssetManager.
     * Cookies start at 1, so e.g. a string block count of 3 gives count 4 and reads cookies 1 to
     * 3. Duplicates are skipped, and a reflection failure is only logged, leaving whatever was
     * added so far.
     */
    public static void loadAppAssetPaths(Context mBaseContext) {
        try {
            appAssetPaths.clear();
            AssetManager assetManager = mBaseContext.getAssets();
            Method methodGetCount = Util.getMethod(assetManager.getClass(), "getStringBlockCount");
            Method methodGetCookieName = Util.getMethod(assetManager.getClass(), "getCookieName", int.class);
            int count = (Integer) methodGetCount.invoke(assetManager) + 1;
            for (int i = 1; i < count; i++) {
                String assetPath = (String) methodGetCookieName.invoke(assetManager, i);
                if (!appAssetPaths.contains(assetPath)) {
                    appAssetPaths.add(assetPath);
                }
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * Copies shared library asset paths of the original resources, such as the WebView APK, into
     * the new AssetManager so those resources still resolve after refreshResources swaps managers;
     * it returns log lines describing what was added.
     */
    public static ArrayList<String> addSharedLibraryAssetPaths(Resources orgRes, AssetManager newAssetManager) {
        ArrayList<String> shareLibinfos = new ArrayList<String>();
        // API 21 to 27: each asset path of the original manager that isn't an app path and
        // contains neither pluginweb nor hotfix is treated as a shared library and copied.
        if (Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT < 28) {
            try {
                ArrayList<String> orgShareLibPaths = new ArrayList<String>();
                AssetManager assetManager = orgRes.getAssets();
                Method methodGetCount = Util.getMethod(assetManager.getClass(), "getStringBlockCount");
                Method methodGetCookieName = Util.getMethod(assetManager.getClass(), "getCookieName", int.class);
                Method methodAddSharedLibrary = Util.getMethod(assetManager.getClass(), "addAssetPathAsSharedLibrary", String.class);
                int count = (Integer) methodGetCount.invoke(assetManager) + 1;
                for (int i = 1; i < count; i++) {
                    String assetPath = (String) methodGetCookieName.invoke(assetManager, i);
                    if (!TextUtils.isEmpty(assetPath) && !appAssetPaths.contains(assetPath)) {
                        if (!assetPath.contains("pluginweb") && !assetPath.contains("hotfix")) {
                            orgShareLibPaths.add(assetPath);
                        }
                    }
                }
                shareLibinfos.add("orgShareLibPaths.size: " + orgShareLibPaths.size());
                if (orgShareLibPaths.size() > 0) {
                    // Prefers addAssetPathAsSharedLibrary and falls back to plain addAssetPath
                    // when that method isn't found.
                    if (methodAddSharedLibrary != null) {
                        for (String path : orgShareLibPaths) {
                            methodAddSharedLibrary.invoke(newAssetManager, path);
                            shareLibinfos.add("addAssetPathAsSharedLibrary: " + path);
                        }
                    } else {
                        Method addAssetPath = Util.getMethod(assetManager.getClass(), "addAssetPath", String.class);
                        for (String path : orgShareLibPaths) {
                            addAssetPath.invoke(newAssetManager, path);
                            shareLibinfos.add("addAssetPath: " + path);
                        }
                    }
                }
            } catch (Throwable e) {
                // For one package name, a failure is reported as a custom crash only when the
                // current millisecond count is a multiple of 15, about one time in 15; otherwise
                // it is just logged.
                if ("com.chaozh.iReaderFree".equals(IreaderApplication.getInstance().getPackageName())
                        && System.currentTimeMillis() % 15 < 1) {
                    CrashHandler.throwCustomCrash(new Exception("setWebViewAssetPath", e));
                } else {
                    LOG.e(e);
                }
            }
        } else if (Build.VERSION.SDK_INT >= 28) {
            // API 28 and above: asks WebViewFactory for the loaded WebView package and adds its
            // APK path.
            try {
                Class<?> factoryClass33 = mBaseClassLoader.loadClass("android.webkit.WebViewFactory");
                Method methodGetProvider = factoryClass33.getDeclaredMethod("getLoadedPackageInfo");
                PackageInfo pkgInfo = (PackageInfo) methodGetProvider.invoke(null);
                if (pkgInfo != null && pkgInfo.applicationInfo != null) {
                    String webViewApkPath = pkgInfo.applicationInfo.sourceDir;
                    AssetManager assetManager = orgRes.getAssets();
                    Method methodAddSharedLibrary = Util.getMethod(assetManager.getClass(), "addAssetPathAsSharedLibrary", String.class);
                    if (methodAddSharedLibrary != null) {
                        methodAddSharedLibrary.invoke(newAssetManager, webViewApkPath);
                    } else {
                        Method addAssetPath = Util.getMethod(assetManager.getClass(), "addAssetPath", String.class);
                        addAssetPath.invoke(newAssetManager, webViewApkPath);
                    }
                }
            } catch (Throwable e) {
                // If that lookup fails, matches the package names assigned in the original manager
                // against two hard-coded WebView provider package names and adds the mapped APK
                // path when that file exists.
                try {
                    AssetManager assetManager = orgRes.getAssets();

                    Method methodAddSharedLibrary = Util.getMethod(assetManager.getClass(), "addAssetPathAsSharedLibrary", String.class);

                    Method getAssignedPackageIdentifiersMethod = Util.getMethod(assetManager.getClass(), "getAssignedPackageIdentifiers");

                    if (getAssignedPackageIdentifiersMethod != null) {
                        SparseArray<String> assignedPackageIdentifiersSparseArray = (SparseArray<String>) getAssignedPackageIdentifiersMethod.invoke(assetManager);
                        if (assignedPackageIdentifiersSparseArray != null) {
                            HashMap<String, String> providerPkgNameToApkPathMap = new HashMap<String, String>();

                            providerPkgNameToApkPathMap.put("com.google.android.webview", "/system/app/WebViewGoogle/WebViewGoogle.apk");

                            providerPkgNameToApkPathMap.put("com.android.webview", "/system/app/webview/webview.apk");

                            if (providerPkgNameToApkPathMap.size() > 0) {
                                for (int i = 0; i < assignedPackageIdentifiersSparseArray.size(); i++) {
                                    if (providerPkgNameToApkPathMap.containsKey(assignedPackageIdentifiersSparseArray.valueAt(i))) {
                                        String webViewApkPath = providerPkgNameToApkPathMap.get(assignedPackageIdentifiersSparseArray.valueAt(i));
                                        if (FILE.isExist(webViewApkPath)) {
                                            if (methodAddSharedLibrary != null) {
                                                methodAddSharedLibrary.invoke(newAssetManager, webViewApkPath);
                                            } else {
                                                Method addAssetPath = Util.getMethod(assetManager.getClass(), "addAssetPath", String.class);
                                                addAssetPath.invoke(newAssetManager, webViewApkPath);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable e2) {
                    LOG.e(e2);
                }
            }
        }
        return shareLibinfos;
    }

    /**
     * Uninstalls the hotfix_class plugin when the app crashes twice within two minutes, keeping
     * the last crash time in a file. E.g. a stored time 90000 ms ago falls inside the 120000 ms
     * window and uninstalls; one 150000 ms ago only overwrites the stored time with now.
     */
    public static void onCrash(Context context) {
        ConcurrentHashMap<String, PluginConfig> maps = getInstalledPlugin();
        PluginConfig config = maps.get("hotfix_class");
        if (config != null) {
            long currentTime = System.currentTimeMillis();
            String s = Util.readString(PluginUtil.getCrashTimeFilePath(context));
            if (!TextUtils.isEmpty(s)) {
                // A non-positive diff, such as a stored time in the future, counts as outside the
                // window.
                long diff = currentTime - Long.valueOf(s);
                // 如果在2分钟内
                if (diff > 0 && diff < 2 * 60 * 1000) {
                    PluginFactory.createPlugin("hotfix_class").uninstall();
                } else {
                    Util.writeString(PluginUtil.getCrashTimeFilePath(context), String.valueOf(currentTime));
                }
            } else {
                Util.writeString(PluginUtil.getCrashTimeFilePath(context), String.valueOf(currentTime));
            }
        }
    }

    /**
     * Adds a hot-fix plugin's APK to class lookup by chaining a HotFixClassLoader in as the parent
     * of the base class loader, so parent-first delegation searches it before the app's own
     * classes. If a HotFixClassLoader is already the parent, the new dex path is appended to it.
     * Ids that aren't hot-fixes are ignored.
     */
    public static synchronized void attachHotFixClassLoader(String key) {
        if (!PluginUtil.isHotFix(key)) {
            return;
        }
        ClassLoader parent;
        ConcurrentHashMap<String, PluginConfig> map = getInstalledPlugin();
        parent = IreaderApplication.getInstance().getBaseContext().getClassLoader().getParent();
        if (parent instanceof HotFixClassLoader) {
            ((HotFixClassLoader) parent).addDexPath(PluginUtil.getAPKPath(key), PluginUtil.getLibFileInside(key), PluginUtil.getPathInfo(key));
        } else {
            ArrayList<String> list = new ArrayList<String>();
            list.add(PluginUtil.getPathInfo(key));
            // The new loader takes the base loader's old parent as its own parent and is then
            // written into the base loader's private parent field, giving the chain base, then
            // hot-fix, then old parent.
            HotFixClassLoader hfCl = new HotFixClassLoader(PluginUtil.getAPKPath(key), PluginUtil.getDexCacheParentDirectPath(key),
                    PluginUtil.getLibFileInside(key), list, mBaseClassLoader.getParent());

            hfCl.setBaseClassLoader(mBaseClassLoader);
            Util.setField(mBaseClassLoader, "parent", hfCl);
        }
        // Recorded as loaded, so refreshResources adds this APK's assets too.
        putLoadedPlugin(key, map.get(key), PluginUtil.getPathInfo(key));
    }

    /**
     * Loads every installed web plugin at once into one new PluginClassLoader, installs that
     * loader and rebuilds the resources. pluginsLoaded stops a second run, but it is set only when
     * at least one web plugin was found, so a run that finds none can repeat.
     */
    public static void loadInstalledPlugins() {
        synchronized (loadLock) {
            if (pluginsLoaded) {
                return;
            }
            ConcurrentHashMap<String, PluginConfig> plugins_icing = getInstalledPlugin();
            if (plugins_icing.isEmpty()) {
                return;
            }
            PluginClassLoader classLoader = null;
            boolean containReflectPlugin = false;
            Iterator<String> iterator_icing = plugins_icing.keySet().iterator();
            while (iterator_icing.hasNext()) {
                String id = iterator_icing.next();

                // 这里需要加载所有的动态插件
                if (PluginUtil.isWebPlugin(id)) {
                    containReflectPlugin = true;
                    if (classLoader == null) {
                        // The new loader's parent is the base context's current class loader.
                        classLoader = new PluginClassLoader(IreaderApplication.getInstance().getPackageCodePath(), IreaderApplication.getInstance().getBaseContext().getClassLoader());
                    }

                    classLoader.addPlugin(id, PluginUtil.getAPKPath(id), PluginUtil.getLibFileInside(id), PluginUtil.getPathInfo(id));
                    // Each web plugin is marked loaded before the loader is installed; installed
                    // plugins that aren't web plugins are not loaded here.
                    putLoadedPlugin(id, plugins_icing.get(id), PluginUtil.getPathInfo(id));
                }
            }

            // The caches are cleared even when no web plugin was found.
            clearInflaterCaches();
            if (!containReflectPlugin) { // 没有动态插件
                return;
            }
            if (classLoader != null) {
                Util.setField(mPackageInfo, "mClassLoader", classLoader);
                Thread.currentThread().setContextClassLoader(classLoader);
                IreaderApplication.getInstance().mClassLoader = classLoader;
            }
            refreshResources();
            pluginsLoaded = true;
        }
    }

    /**
     * Set by loadInstalledPlugins after a startup load that found web plugins, so later calls
     * return early.
     */
    public static boolean pluginsLoaded = false;

    /**
     * Asks each plugin dex file held by the current PluginClassLoader to preload; it does nothing
     * when the app's loader isn't a PluginClassLoader.
     */
    public static void preLoadDexFile() {
        if (IreaderApplication.getInstance().mClassLoader != null && IreaderApplication.getInstance().mClassLoader instanceof PluginClassLoader) {
            PluginClassLoader classLoader = (PluginClassLoader) IreaderApplication.getInstance().mClassLoader;
            PluginDexFile[] pluginDexFiles = classLoader.getPluginLoaders();
            if (pluginDexFiles != null) {
                for (int i = 0; i < pluginDexFiles.length; i++) {
                    if (pluginDexFiles[i] != null) {
                        pluginDexFiles[i].preload();
                    }
                }
            }
        }
    }

    /**
     * Removes a loaded plugin. When it was the last one, the original class loader is restored
     * everywhere; otherwise it is removed from the shared PluginClassLoader. Resources are then
     * rebuilt without its APK.
     */
    public static void unloadDiffPlugin(String key) {
        synchronized (loadLock) {
            if (!isLoaded(key)) {
                return;
            }
            if (loadedDiffPlugins == null) {
                return;
            }
            synchronized (diffLock) {
                loadedDiffPlugins.remove(key);
            }
            clearInflaterCaches();
            if (loadedDiffPlugins.size() == 0) {

                // Putting mBaseClassLoader back into the package info, the thread context and the
                // application undoes what loadDiffPlugin installed.
                Util.setField(mPackageInfo, "mClassLoader", mBaseClassLoader);
                Thread.currentThread().setContextClassLoader(mBaseClassLoader);
                IreaderApplication.getInstance().mClassLoader = mBaseClassLoader;
                Thread.currentThread().setContextClassLoader(mBaseClassLoader);
            } else {
                ClassLoader classLoader = IreaderApplication.getInstance().mClassLoader;
                if (classLoader instanceof PluginClassLoader == false) {
                    // If other plugins are still loaded but no PluginClassLoader is installed,
                    // this returns before the resources are refreshed.
                    return;
                }
                ((PluginClassLoader) classLoader).removePlugin(key);
            }
            refreshResources();
        }
    }
}
