package app.util2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import dalvik.system.DexClassLoader;

import java.io.File;

import whitelist.PackageWhitelist;

public class PackageUtil {

	/**
	 * 描　　述：获取程序自身版本号
	 * @return 版本号
	 */
	public static final int getAppVersionCode(Context ctx) {
		final String pakageName = getPackageName(ctx);
		try {
			return ctx.getPackageManager().getPackageInfo(pakageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			LOG.e(e);
		}
		return -1;
	}

	/**
	 * 描　　述：获取程序自身版本好
	 * @return 版本号
	 */
	public static final String getAppVersionName(Context ctx) {
		final String pakageName = getPackageName(ctx);
		try {
			return ctx.getPackageManager().getPackageInfo(pakageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			LOG.e(e);
		}
		return "";
	}

	/**
	 * 描　　述：获取程序自身包名
	 * @return 包名
	 */
	public static final String getPackageName(Context ctx) {
		return null != ctx ? ctx.getPackageName() : "";
	}

	public static final String getAppName(Context ctx) {
		ApplicationInfo info;
		try {
			info = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), 0);
			return (String) ctx.getPackageManager().getApplicationLabel(info);
		} catch (PackageManager.NameNotFoundException e) {
			LOG.e(e);
		}
		return "";
	}

	
	/**
	 * 功能： 安装APK，适配Android 7.0及其以上的版本。
	 * @param activity	上下文
	 * @param apkPath	APK文件的路径，包括后缀名
	 */
	public static final void installApk(Context activity, String apkPath) {
		installApkFile(activity, apkPath, true);
	}
	
	/**
	 * 功能：卸载特定包。
	 * @param activity
	 * @param packageName
	 */
	public static final void uninstallPackage(Context activity, String packageName) {

		Uri uri = Uri.parse("package:" + packageName);
		Intent intent = new Intent(Intent.ACTION_DELETE, uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 设置打开方式
		activity.startActivity(intent);
	}
	
	/**
	 * 描　　述：查看指定包名的包是否存在。
	 * @param context	 上下文
	 * @param packageName 包名
	 * @return true：是，false：否
	 */
	public static final boolean isPackageInstalled(Context context, String packageName) {
		try {
			if (PackageWhitelist.contains(packageName)) {
				return true;
			}
			PackageInfo pckInfo = findPackageInfo(context, packageName);
			return pckInfo != null;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * 描　　述：判断手机是否安装了浏览器
	 * @param context
	 * @return
	 */
	public static final boolean isBrowserInstalled(Context context) {
		boolean result = false;
		try {
			ComponentName name = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
			ActivityInfo activityInfo = context.getPackageManager().getActivityInfo(name, 0);
			if (activityInfo != null) {
				result = true;
			}
		} catch (Throwable t) {
			result = false;
		}
		return result;
	}

	/**
	 * 描　　述：包是否存在，且版本号不小于指定版本
	 * @param context	上下文
	 * @param packageName	包名
	 * @param supportVersion	支持版本，int类型
	 * @return true：是，false：否
	 */
	public static final boolean isVersionAtLeast(Context context, String packageName, int supportVersion) {
		try {
		PackageInfo pckInfo = findPackageInfo(context, packageName);
		if (pckInfo != null) {
			return supportVersion <= pckInfo.versionCode;
		}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * 描　　述：包是否存在，且版本号等于指定版本
	 * @param ctx	上下文
	 * @param packageName	包名
	 * @param version	指定版本，int类型
	 * @return true：是，false：否
	 */
	public static boolean hasPackageVersion(Context ctx, String packageName, int version) {
		try {
			PackageInfo pi = findPackageInfoByVersion(ctx, packageName, version);
			return pi != null;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * **功能：获取包在 PackageManager中的PackageInfo<br>
	 * @param ctx	上下文
	 * @param packageName 包名
	 * @param version 指定版本号
	 * @return	包在 PackageManager中的PackageInfo
	 */
	public static final PackageInfo findPackageInfoByVersion(Context ctx, String packageName, int version) {
		try {
			PackageInfo pi = findPackageInfo(ctx, packageName);
			if (pi.versionCode == version)
				return pi;
		} catch (Exception e) {}
		return null;
	}

	/**
	 * **功能：获取包在 PackageManager中的PackageInfo<br>
	 * @param ctx	上下文
	 * @param packageName 包名
	 * @return	包在 PackageManager中的PackageInfo
	 */
	public static final PackageInfo findPackageInfo(Context ctx, String packageName) {
		PackageInfo pckInfo = null;
		try {
			PackageManager packageManager = ctx.getPackageManager();
			pckInfo = packageManager.getPackageInfo(packageName, 0);
			if (pckInfo != null) {
				PackageWhitelist.add(packageName);
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return pckInfo;
	}

	/**
	 * **功能：获取包在 PackageManager中的PackageInfo<br>
	 * @param ctx	上下文
	 * @param apkPath		包路径
	 * @return	包在 PackageManager中的PackageInfo
	 */
	public static final PackageInfo getArchivePackageInfo(Context ctx, String apkPath) {
		if (StringUtil.isEmpty(apkPath)) {
			return null;
		}

		PackageInfo info = null;
		try {
			info = ctx.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
		} catch (Exception e) {
			LOG.e(e);
		}
		return info;
	}

	/**
	 * **功能：获取包版本号<br>
	 * @param ctx	上下文
	 * @param packageName 包名
	 * @return 版本号
	 */
	public static final int getPackageVersionCode(Context ctx, String packageName) {
		PackageManager manager = ctx.getPackageManager();
		try {
			return manager.getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * **功能：获取包版本号<br>
	 * @param ctx	上下文
	 * @param packageName 包名
	 * @return 版本号
	 */
	public static final String getPackageVersionName(Context ctx, String packageName) {
		PackageManager manager = ctx.getPackageManager();
		try {
			return manager.getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * **功能：判断apk文件是否可读
	 * @param ctx
	 * @param settingPath
	 * @return
	 */
	public static final boolean isArchiveReadable(Context ctx, String settingPath) {
		if (StringUtil.isEmpty(settingPath)) {
			return false;
		}
		PackageInfo info = getArchivePackageInfo(ctx, settingPath);
		return null != info ? true : false;
	}

	/**
	 * **功能：判断包版本号是否小于指定版本<br>
	 * @param ctx
	 * @param packageName
	 * @param version
	 * @return
	 */
	public static final boolean isPackageOlder(Context ctx, String packageName, int version) {
		if (StringUtil.isEmpty(packageName)) {
			return false;
		}
		try {
			PackageInfo pi = findPackageInfo(ctx, packageName);
			if (pi.versionCode < version)
				return true;
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * **功能：判断已安装的包版本号是否小于指定版本<br>
	 * @param ctx
	 * @param packageName
	 * @param version
	 * @return
	 */
	public static final boolean isInstalledOlder(Context ctx, String packageName, int version) {
		PackageInfo pi = findPackageInfo(ctx, packageName);
		if (pi != null) {
			return pi.versionCode < version;
		}
		return false;
	}
	
	/**
	 * **功能：包的版本名是否以指定后缀结尾<br>
	 * @param ctx	上下文
	 * @param packageName	包名
	 * @param version	版本名后缀
	 * @return	301: 有指定版本、300: 无指定版本、100: 包不存在或错误
	 */
	public static final int checkVersionSuffix(Context ctx, String packageName, String version) {
		int result = 100;
		try {
			PackageInfo pckInfo = findPackageInfo(ctx, packageName);
			if (pckInfo == null) {
				result = 100;
			} else if (pckInfo.versionName == null || !pckInfo.versionName.endsWith(version) || TextUtils.isEmpty(version)) {
				result = 300;
			} else {
				result = 301;
			}
		} catch (Exception e) {
			result = 100;
		}
		return result;
	}
	
	public static final Class<?> loadPluginClass(Context ctx, String apkPath, String className) throws Exception {
		
		String dexOutputDir = ctx.getApplicationInfo().dataDir;

		ClassLoader loader = new DexClassLoader(apkPath,dexOutputDir,null, ClassLoader.getSystemClassLoader());
		return loader.loadClass(className);
	}

	/**
	 * **功能：启动包名所关联的app<br>
	 * @param ctx	上下文
	 * @param packageName	包名
	 */
	public static final void launchPackage(Context ctx, String packageName) {
		try {
			ctx.startActivity(ctx.getPackageManager().getLaunchIntentForPackage(packageName));
		} catch (Exception e) {
			LOG.e(e);
		}
	}

	/**
	 * **功能：启动包名所关联的app，传递内部调起标识<br>
	 * @param context
	 * @param packageName
	 * @param param
	 */
	public static void launchWithParam(Context context, String packageName, String param) {
		try {
			Intent it = context.getPackageManager().getLaunchIntentForPackage(packageName);
			it.putExtra("LaunchParam", param);
			context.startActivity(it);
		} catch (Exception e) {
		}
	}

	/**
	 * **功能：打开Uri<br>
	 * @param ctx
	 * @param uri
	 */
	public static final void viewUri(Context ctx, String uri) {
		if (StringUtil.isEmpty(uri)) {
			return;
		}

		Uri mUri = Uri.parse(uri);
		Intent it = new Intent("android.intent.action.VIEW", mUri);
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(it);
	}

	/**
	 * **功能：安装apk文件<br>
	 * @param ctx	上下文
	 * @param settingPath	apk路径
	 * @param checkApk	是否需要检测apk类型
	 */
	public static final void installApkFile(Context ctx, String settingPath, boolean checkApk) {
		if (StringUtil.isEmpty(settingPath)) {
			return;
		}
		FILE.chmod("644", settingPath);
		String lowerPath = settingPath.toLowerCase();
		if (checkApk && !FILE.isApk(lowerPath)) {
			return;
		}
		File newFile = new File(settingPath);
		if (!newFile.exists() || !newFile.canRead()) {
			return;
		}
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 设置打开方式
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);// 赋予临时权限
			// 从7.0开始采用FileProvider进行文件Uri共享
			Uri apkUri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".PluginProvider", newFile);
			intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
		} else {
			intent.setDataAndType(Uri.fromFile(newFile), "application/vnd.android.package-archive");
		}
		ctx.startActivity(intent);
	}
}
