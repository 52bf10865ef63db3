/*
 * Keeps a process-wide set of package names known to be installed. add and contains ignore null or
 * empty names, and the synchronized set lets each single call run from any thread.
 */
package whitelist;

import android.text.TextUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 已知已安装的包名. PackageUtil 查到包时记下, ApkReceiver 随安装/卸载广播增删, 免去反复查询 PackageManager.
 */
public class PackageWhitelist {
    private static final Set<String> sPackages = Collections.synchronizedSet(new HashSet<String>());

    public static boolean contains(String packageName) {
        return !TextUtils.isEmpty(packageName) && sPackages.contains(packageName);
    }

    public static void add(String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            sPackages.add(packageName);
        }
    }

    /**
     * Only null is skipped here; add never stores an empty name, so removing one changes nothing.
     */
    public static void remove(String packageName) {
        if (packageName != null) {
            sPackages.remove(packageName);
        }
    }
}
