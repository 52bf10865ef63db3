/*
 * Resolves the app's storage directory and measures the free space under it. getBasePath and
 * getCacheDirPath lazily fill the static basePath and cacheDirPath from the app's external files
 * directory and use "/sdcard" if that lookup throws. Both return their path with a trailing slash.
 * The space checks run StatFs on those paths, and formatSize turns byte counts into text.
 */
package app.util2;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.text.DecimalFormat;

public class StorageUtils {
	/**
	 * 默认空间不足阀值10MB
	 */
	public static final int LOW_SPACE_MB = 10;
	
	/** 默认存储路径 */
	public static String basePath = "";
	/**cache路径*/
	public static String cacheDirPath = null;
	public static int storageIndex = -1;

	/**
	 * 是否有足够空间
	 * 
	 * @return true剩余空间大于10M，false剩余空间不大于10M
	 */
	public static boolean hasEnoughSpace() {
		return getAvailableMb() > LOW_SPACE_MB;
	}

	/**是否有足够的cache空间
	 * @param fileSize 文件大小(MB)
	 * @return 可用空间不小于fileSize+100MB时返回true
	 */
	public static final boolean hasCacheSpaceFor(double fileSize) {
		// For fileSize 50.5 this needs at least 150.5, so 151 whole megabytes.
		return getAvailableMb() >= fileSize + 100;
	}

	public static int getAvailableMb() {
		if (getCacheDirPath().equals(""))
			return 0;
		try {
			StatFs stat = new StatFs(getCacheDir());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			// 1,000,000 free blocks of 4,096 bytes are 4,096,000,000 bytes; the two integer
			// divisions give 3906 MB, and hasEnoughSpace needs 11 or more.
			return (int) (availableBlocks * blockSize / 1024 / 1024);

		} catch (Exception e) {
			return 11;
		}
	}

	public static long getCacheAvailableBytes() {
		if (getCacheDirPath().equals(""))
			return 0;
		try {
			StatFs stat = new StatFs(getCacheDir());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			return (availableBlocks * blockSize);

		} catch (Exception e) {
			return 11;
		}
	}

	public static boolean isExternalStorageAvailable() {
		return checkAvailable(true);
	}

	/**
	 * 判断SD卡是否可用
	 * 
	 * @param showToast
	 *            未使用
	 * @return 始终返回true
	 */
	public static boolean checkAvailable(boolean showToast) {
		return true;
	}

	/**
	 * 获取App外部存储的files目录，不可用时退回内部files目录
	 * 
	 * @param mContext
	 * @return files目录
	 */
	public static File getExternalFilesDirectory(Context mContext) {
		// getExternalFilesDir gives null when external storage is not ready. An unmounted card
		// then falls back to the internal files directory; otherwise the usual Android/data path
		// is built by hand and created.
		File file = mContext.getExternalFilesDir("");
		if (file == null) {
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				return mContext.getFilesDir();
			}
			file = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/Android/data/" + mContext.getPackageName() + "/"
					+ "files");
		}
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	public static String getExternalFilesPath(Context mContext) {
		File dir = getExternalFilesDirectory(mContext);
		return dir.getAbsolutePath();
	}
	
	public static String getCacheDir() {
		return getCacheDirPath();
	}
	
	/**
	 * 返回存储根目录
	 * */
	public static String getBasePath() {
		if (!isExternalStorageAvailable()) {
			return basePath + "/";			
		}
		try {
			// Once filled, basePath is reused, so later calls never touch the context.
			if (!StringUtil.isEmpty(basePath)) {
				return basePath + "/";
			}
			
			basePath = getExternalFilesPath(APP.getAppContext());
			
		} catch (Throwable e) {
			LOG.e(e);
			basePath = "/sdcard";	
		}
		return basePath + "/";
	}
	
	/**
	 * 返回cache目录
	 * */
	public static String getCacheDirPath() {
		if (!isExternalStorageAvailable()) {
			return cacheDirPath + "/";
		}
		try {
			if (cacheDirPath == null) {
				// Only the first call with a null path does the lookup; later calls return the
				// stored value.
				cacheDirPath = getExternalFilesPath(APP.getAppContext());
			}
		} catch (Throwable e) {
			LOG.e(e);
			cacheDirPath = "/sdcard";
		}
		return cacheDirPath + "/";
	}
	
	/**
	 * 存储卡的可用空间,单位Byte
	 * 
	 * @return 0-无可用空间 | >0-可用空间
	 */
	public static long getAvailableBytes() {
		if (getBasePath().equals("")) {
			return 0;
		}
		try {
			StatFs stat = new StatFs(getBasePath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			return (availableBlocks * blockSize);
		} catch (Exception e) {
			return 11;
		}
	}
	
	public static long getPathAvailableBytes(String path) {
		if (path == null)
			return 0;

		StatFs stat = new StatFs(path);
		// Both ints are widened to long before multiplying, so large volumes do not overflow int.
		return ((long) stat.getBlockSize() * (long) stat.getAvailableBlocks());
	}
	
	/**
	 * 返回格式化的空间大小单位
	 * 
	 * @param size 单位Byte
	 * @return 带单位的大小字符串
	 */
	public static String formatSize(long size) {
		// Zero and negative sizes print as "0 KB", and log10 below never sees a value under 1.
		if (size <= 0) {
			return "0 KB";
		}
		String[] units = {"B", "KB", "MB", "GB", "TB"};
		// 单位之间按1000换算
		double divider = 1000;
		// 算出是第几个单位
		int digitGroups = (int) (Math.log10(size) / Math.log10(divider));
		// 保留一位小数，带千位分隔符
		DecimalFormat df = new DecimalFormat("#,##0.#");
		// digitGroups counts whole powers of 1000: 1,234,567 bytes gives 6.09 / 3, truncated to 2,
		// and prints "1.2 MB". 1000 gives exactly 1 and "1 KB". 999 gives 0 and "999 B".
		String result = df.format(size / Math.pow(divider, digitGroups)) + " "
				+ units[digitGroups];
		return result;
	}
}
