/*
 * Resolves page addresses to PageLauncher objects and opens them. createLauncher picks a branch by
 * scheme. It uses findHostClass for host names and the loaded diff plugin's config for plugin
 * pages, while buildArgs merges query and caller arguments. newLauncher then decides between
 * fragment and activity. getRedirectUrl works the other way, finding an installed plugin page that
 * replaces a host class. The six-parameter startFragment is where a resolved page is launched, and
 * every other launch, open and start method funnels into it.
 */
package app.plugin2;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.LoadPluginFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.util.Map;

import app.plugin3.PluginConfig;

/**
 * 页面路由。页面地址有三种:
 * <ul>
 * <li>plugin://插件id/入口名?参数 : 插件里的页面, 入口名经插件配置 enterList 换成类名, 无入口名时为插件主类;</li>
 * <li>page://main/类名?参数 : 宿主里的页面;</li>
 * <li>http(s)://... : 网页, 由 WebFragment 打开。</li>
 * </ul>
 * 也可直接传完整类名。插件未安装或加载失败时先打开 LoadPluginFragment, 装好后再由它打开目标页。
 * 查询参数以字符串放进页面参数, 原地址放在 KEY_PAGE_URL 下。
 */
public class PluginLauncher {
    public static final String SCHEME_PLUGIN = "plugin://";
    public static final String SCHEME_PAGE = "page://main/";
    /**
     * Key under which buildArgs stores the full original address; it overrides a query parameter
     * or caller argument of the same name.
     */
    public static final String KEY_PAGE_URL = "pageUrl";

    /**
     * page://main/ 后的类名在这些宿主包中查找
     */
    private static final String[] HOST_PACKAGES = {
            "com.torbedor.iReader.ui.fragment",
            "com.torbedor.iReader.ui.activity",
            "com.torbedor.iReader.cloud3.ui",
            "com.torbedor.iReader.online.ui",
            "com.torbedor.iReader.bookshelf.ui",
            "com.torbedor.iReader.setting.ui",
            "com.torbedor.iReader.batch.ui",
    };

    // ---------------- 地址 ----------------

    /**
     * "pluginwebdiff_bookstore" 得到 "plugin://pluginwebdiff_bookstore", 后面可再接 "/页面名"
     */
    public static String getPluginUrl(String pluginId) {
        return SCHEME_PLUGIN + pluginId;
    }

    /**
     * This and the next aliases all return getPluginUrl's result unchanged.
     */
    public static String getPluginPath(String pluginId) {
        return getPluginUrl(pluginId);
    }

    public static String getPluginId(String pluginId) {
        return getPluginUrl(pluginId);
    }

    public static String getPlugin(String pluginId) {
        return getPluginUrl(pluginId);
    }

    public static String getPluginPrefix(String pluginId) {
        return getPluginUrl(pluginId);
    }

    public static String buildPluginUrl(String pluginId) {
        return getPluginUrl(pluginId);
    }

    public static String getPluginHost(String pluginId) {
        return getPluginUrl(pluginId);
    }

    /**
     * 宿主页面的地址, "AboutFragment" 得到 "page://main/AboutFragment"
     */
    public static String buildFragmentUrl(String name) {
        return SCHEME_PAGE + name;
    }

    /**
     * This and the next two aliases return buildFragmentUrl's result.
     */
    public static String buildFragmentPath(String name) {
        return buildFragmentUrl(name);
    }

    public static String resolveFragment(String name) {
        return buildFragmentUrl(name);
    }

    public static String resolveClass(String name) {
        return buildFragmentUrl(name);
    }

    /**
     * 已安装插件可在配置的 enterList 中以宿主类名(完整或简单类名)登记替代页面。
     * 有登记时返回该插件页的地址, 否则返回 null。
     */
    public static String getRedirectUrl(String className) {
        if (TextUtils.isEmpty(className)) {
            return null;
        }
        // Takes the text after the last dot, and a name without dots stays whole; for example,
        // com.x.AboutFragment gives AboutFragment.
        String simpleName = className.substring(className.lastIndexOf('.') + 1);
        Map<String, PluginConfig> plugins;
        try {
            // Any failure to read the installed list is logged and treated as no redirect.
            plugins = PluginManager.getInstalledPlugin();
        } catch (Throwable e) {
            LOG.e(e);
            return null;
        }
        if (plugins == null) {
            return null;
        }
        // The first plugin in the map's iteration that registers the class wins. Within one plugin
        // the full name is tried before the simple name, and the address ends with the key that
        // matched.
        for (Map.Entry<String, PluginConfig> entry : plugins.entrySet()) {
            PluginConfig config = entry.getValue();
            if (config == null || config.enterList == null) {
                continue;
            }
            if (config.enterList.containsKey(className)) {
                return getPluginUrl(entry.getKey()) + "/" + className;
            }
            if (config.enterList.containsKey(simpleName)) {
                return getPluginUrl(entry.getKey()) + "/" + simpleName;
            }
        }
        return null;
    }

    /**
     * This and the next method are aliases of getRedirectUrl.
     */
    public static String getPluginClass(String className) {
        return getRedirectUrl(className);
    }

    public static String resolve(String className) {
        return getRedirectUrl(className);
    }

    // ---------------- 解析 ----------------

    private static ClassLoader getClassLoader() {
        IreaderApplication app = IreaderApplication.getInstance();
        // The application's own class loader is preferred when set; otherwise this class's loader
        // is used.
        if (app != null && app.mClassLoader != null) {
            return app.mClassLoader;
        }
        return PluginLauncher.class.getClassLoader();
    }

    private static Class<?> loadClass(String className) {
        if (TextUtils.isEmpty(className)) {
            return null;
        }
        try {
            // Initializes the class; any error, not just a missing class, yields null.
            return Class.forName(className, true, getClassLoader());
        } catch (Throwable e) {
            return null;
        }
    }

    private static Class<?> findHostClass(String name) {
        // A dot after the first character marks a full class name, which is loaded as is.
        // Otherwise each host package is tried in array order, and the first that has the class
        // wins.
        if (name.indexOf('.') > 0) {
            return loadClass(name);
        }
        for (String pkg : HOST_PACKAGES) {
            Class<?> clazz = loadClass(pkg + "." + name);
            if (clazz != null) {
                return clazz;
            }
        }
        return null;
    }

    private static Bundle buildArgs(Uri uri, String url, Bundle args) {
        Bundle result = new Bundle();
        // Opaque URIs cannot list query parameters, so only hierarchical ones contribute.
        if (uri != null && uri.isHierarchical()) {
            for (String key : uri.getQueryParameterNames()) {
                result.putString(key, uri.getQueryParameter(key));
            }
        }
        if (args != null) {
            result.putAll(args);
        }
        result.putString(KEY_PAGE_URL, url);
        return result;
    }

    private static PageLauncher newLauncher(Class<?> clazz, String pageName, Bundle args) {
        PageLauncher launcher = new PageLauncher();
        // BaseFragment is tested first. A class that is neither a BaseFragment nor an Activity
        // cannot be launched and gives null.
        if (BaseFragment.class.isAssignableFrom(clazz)) {
            launcher.type = PageLauncher.TYPE_FRAGMENT;
        } else if (Activity.class.isAssignableFrom(clazz)) {
            launcher.type = PageLauncher.TYPE_ACTIVITY;
        } else {
            return null;
        }
        launcher.targetClass = clazz;
        launcher.pageName = pageName;
        launcher.args = args;
        return launcher;
    }

    /**
     * 插件未能加载时的等待页, 由 LoadPluginPresenter 下载安装后再打开 url
     */
    private static PageLauncher newLoadPluginLauncher(String pluginId, String url, Bundle args) {
        // Copies the page arguments and adds the target address, the plugin id and the bundled
        // default version for the loading page; the version is 0 when none is known.
        Bundle loadArgs = new Bundle(args);
        loadArgs.putString("url", url);
        loadArgs.putString("pluginId", pluginId);
        Double version = PluginManager.getDefaultPlugin().get(pluginId);
        loadArgs.putDouble("pluginVersion", version == null ? 0 : version);
        return newLauncher(LoadPluginFragment.class, pluginId, loadArgs);
    }

    /**
     * 把地址解析成可启动的页面, 无法解析时返回 null。
     * 插件页的插件未加载时会先尝试加载, 失败则返回 LoadPluginFragment 的启动器。
     */
    public static PageLauncher createLauncher(String url, Bundle args) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            // Only the scheme test is case-insensitive; names are cut from the original string.
            String lower = url.toLowerCase();
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                // Web addresses keep their query inside the address; no arguments are filled from
                // it.
                Bundle webArgs = buildArgs(null, url, args);
                webArgs.putString(WebFragment.KEY_URL, url);
                return newLauncher(WebFragment.class, null, webArgs);
            }
            if (lower.startsWith(SCHEME_PAGE)) {
                Uri uri = Uri.parse(url);
                String path = url.substring(SCHEME_PAGE.length());
                int query = path.indexOf('?');
                String name = query >= 0 ? path.substring(0, query) : path;
                Class<?> clazz = findHostClass(name);
                return clazz == null ? null : newLauncher(clazz, name, buildArgs(uri, url, args));
            }
            if (lower.startsWith(SCHEME_PLUGIN)) {
                Uri uri = Uri.parse(url);
                String pluginId = uri.getHost();
                if (TextUtils.isEmpty(pluginId)) {
                    return null;
                }
                String path = uri.getPath();
                String enterName = path == null || path.length() <= 1 ? null : path.substring(1);
                Bundle pageArgs = buildArgs(uri, url, args);
                // Tries to load the plugin now; if that fails, the loading page takes over with
                // the page arguments already built.
                if (!PluginManager.loadDiffPlugin(pluginId)) {
                    return newLoadPluginLauncher(pluginId, url, pageArgs);
                }
                PluginConfig config = PluginManager.getLoadedDiffPlugin().get(pluginId);
                // The entry is mapped through the loaded config; without a mapping the entry
                // itself is taken as the class name.
                String className = config == null ? null : config.getEnterValue(enterName);
                if (TextUtils.isEmpty(className)) {
                    className = enterName;
                }
                Class<?> clazz = loadClass(className);
                // A short name that does not load as is gets retried under each package the plugin
                // lists.
                if (clazz == null && className != null && config != null && config.getPackageNames() != null) {
                    for (String pkg : config.getPackageNames()) {
                        clazz = loadClass(pkg + "." + className);
                        if (clazz != null) {
                            break;
                        }
                    }
                }
                return clazz == null ? null : newLauncher(clazz, pluginId, pageArgs);
            }
            // An address with no scheme is treated as a host class name, such as AboutFragment or
            // a full name. Other schemes fall through to null.
            if (url.indexOf("://") < 0) {
                Class<?> clazz = findHostClass(url);
                return clazz == null ? null : newLauncher(clazz, url, buildArgs(null, url, args));
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
        return null;
    }

    /**
     * 地址指向 Fragment 时创建它, 否则返回 null
     */
    public static BaseFragment createFragment(String url, Bundle args) {
        PageLauncher launcher = createLauncher(url, args);
        return launcher == null ? null : launcher.createFragment();
    }

    public static BaseFragment createPluginFragment(String className, Bundle args) {
        // Forwards to createFragment, so any address createLauncher accepts works here, not only
        // class names.
        return createFragment(className, args);
    }

    // ---------------- 启动 ----------------

    /**
     * 打开地址指向的页面, 能打开时返回 true。
     * isSwitchToCurrent 为 true 时 Fragment 在当前 Activity 的页面栈上打开并切到前台。
     * isFull 不改变打开方式: 非全屏由页面参数 BUNDLE_KEY_NOT_FULLSCREEN 决定。
     */
    public static boolean startFragment(boolean isSwitchToCurrent, Activity activity, String url, Bundle args,
                                        int requestCode, boolean isFull) {
        if (activity == null) {
            // A null activity falls back to the current one; with neither, nothing opens.
            activity = APP.getCurrActivity();
        }
        if (activity == null) {
            return false;
        }
        PageLauncher launcher = createLauncher(url, args);
        if (launcher == null) {
            return false;
        }
        // requestCode is passed through; the plain launch paths use -1.
        return launcher.launchForResultWithAnim(isSwitchToCurrent, activity, requestCode);
    }

    public static boolean launchForResult(Activity activity, String url, Bundle args, int requestCode, boolean isFull) {
        // Uses the current page stack.
        return startFragment(true, activity, url, args, requestCode, isFull);
    }

    public static boolean launch(Activity activity, String url, Bundle args) {
        // Defaults: current page stack, request code -1, full screen.
        return launchForResult(activity, url, args, -1, true);
    }

    public static boolean launch(Activity activity, String url, Bundle args, int requestCode, boolean isFull) {
        return launchForResult(activity, url, args, requestCode, isFull);
    }

    public static boolean launch(boolean isSwitchToCurrent, Activity activity, String url, Bundle args, boolean isFull) {
        // 网页里点的链接 (WebFragment): 网页地址留给网页按 launch=newpage/inpage 等标记处理
        if (url != null && url.toLowerCase().startsWith("http")) {
            return false;
        }
        return startFragment(isSwitchToCurrent, activity, url, args, -1, isFull);
    }

    public static boolean start(Activity activity, String url, Bundle args, int requestCode, boolean isFull) {
        return launchForResult(activity, url, args, requestCode, isFull);
    }

    public static boolean startFragment(Activity activity, String url, Bundle args) {
        return launch(activity, url, args);
    }

    public static boolean startPlugin(boolean isSwitchToCurrent, Activity activity, String url, Bundle args,
                                      int requestCode, boolean isFull) {
        // 在自己的 Activity 里打开, 盖在当前页面之上 (调用方随后设置转场动画)
        if (args == null) {
            args = new Bundle();
        }
        // Set on the caller's Bundle itself when one is given, not on a copy.
        args.putBoolean("newActivity", true);
        return startFragment(isSwitchToCurrent, activity, url, args, requestCode, isFull);
    }

    public static boolean openPlugin(Activity activity, String url, Bundle args, int requestCode, boolean isFull) {
        return launchForResult(activity, url, args, requestCode, isFull);
    }

    /**
     * This and the next three forward to launch(activity, url, args), whatever kind of address
     * they get.
     */
    public static boolean launchPlugin(Activity activity, String url, Bundle args) {
        return launch(activity, url, args);
    }

    public static boolean startPage(Activity activity, String url, Bundle args) {
        return launch(activity, url, args);
    }

    public static boolean startWeb(Activity activity, String url, Bundle args) {
        return launch(activity, url, args);
    }

    public static boolean openUrl(Activity activity, String url, Bundle args) {
        return launch(activity, url, args);
    }

    public static boolean openUrl(Activity activity, String url, Bundle args, boolean isSwitchToCurrent) {
        // Like launch, but the caller chooses whether to use the current page stack.
        return startFragment(isSwitchToCurrent, activity, url, args, -1, true);
    }

    public static boolean openUrl(boolean isSwitchToCurrent, Activity activity, String url, Bundle args,
                                  int requestCode, boolean isFull) {
        return startFragment(isSwitchToCurrent, activity, url, args, requestCode, isFull);
    }
}
