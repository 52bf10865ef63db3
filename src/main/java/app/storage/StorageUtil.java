package app.storage;

import android.os.StatFs;

public class StorageUtil {

	/**
	 * 获取可用存储空间大小，单位(Byte)
	 * 
	 * @param path 路径，为 null 时返回 0
	 * @return 可用字节数
	 */
	public static long getAvailableBytes(String path) {
		if (path == null)
			return 0;
		StatFs statFs = new StatFs(path);
		// The cast to long comes before the multiply. For example, 4096 × 1,000,000 blocks exceeds
		// the int range.
		return (long) statFs.getBlockSize() * statFs.getAvailableBlocks();
	}

}
