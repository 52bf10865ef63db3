/*
 * Holds one download's paths, URL, status and byte counts as a serializable record. The
 * constructor chooses the temp path and the resume point: with a temp file, the URL's hash code
 * and ".tmp" are appended to the final path; when resumable, the existing temp file's size becomes
 * the start and current size, otherwise that file is deleted and the counters start at zero.
 * DownloadTask updates fileSize, startSize and currentSize as events arrive, and the static
 * helpers turn those counts into a 0..1 fraction, a one-decimal percentage capped at 99, or a size
 * label.
 */
package app.download;

import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.Serializable;
import java.text.DecimalFormat;

public class DownloadInfo2 implements Serializable {
	public static final long serialVersionUID = -7571718977005301947L;

	public String filePathName = ""; // 本地完整路径和文件名

	public String tmpFilePath; // 本地完整临时路径和文件名

	public String url; // 下载地址

	public boolean resumable;

	public boolean useTempFile;

	public int status; // 状态

	/**
	 * Bytes already on disk when the current request began; DownloadTask adds the bytes received
	 * so far to this to get currentSize.
	 */
	public int startSize;

	public int fileSize;// 文件长度

	public int currentSize;// 设置当前长度

	/**
	 * A percentage with one decimal from calcProgress, at most 99.0; getProgress() instead
	 * recomputes a 0..1 fraction from the byte counts.
	 */
	public double progress; // 百分比

	public static final DecimalFormat PROGRESS_FORMAT = new DecimalFormat(
			"0.0");


	/**
	 * 下载书籍信息，断点续传记录
	 * 
	 * @param filePathName
	 *            保存的文件名
	 * @param url
	 *            下载地址
	 * @param file_size
	 *            源文件大小
	 */
	public DownloadInfo2(String filePathName, String url, int file_size,
			boolean resumable, boolean useTmpFilePath) {
		this.resumable = resumable;
		this.useTempFile = useTmpFilePath;
		this.url = URL.appendURLParam(url);
		this.filePathName = filePathName;
		String tmpFilePath;
		fileSize = file_size;
		status = DownloadTask.STATUS_STOP;
		if (useTmpFilePath) {
			tmpFilePath = filePathName;
			if (TextUtils.isEmpty(url) == false) {
				// Example: path "/a/b.epub" with a URL hash of 12345 gives "/a/b.epub12345.tmp"
				// after toTmpPath; a negative hash code adds a minus sign.
				tmpFilePath = tmpFilePath + url.hashCode();
			}
			tmpFilePath = toTmpPath(tmpFilePath);
		} else {
			tmpFilePath = filePathName;
		}
		this.tmpFilePath = tmpFilePath;
		if (resumable) {
			// Resuming starts from whatever the temp file already holds, so the progress shown at
			// construction reflects the earlier partial download.
			startSize = (int) FILE.getSize(tmpFilePath);
			currentSize = startSize;
			progress = calcProgress(fileSize, startSize);
		} else {
			startSize = 0;
			progress = 0;
			currentSize = 0;
			// A non-resumable download discards any partial temp file, so the next request starts
			// from byte 0.
			FILE.delete(tmpFilePath);
		}
	}

	/**
	 * The unit is chosen from size: more than 1 GB uses G with two decimals, more than 1 MB uses
	 * M, otherwise K with one decimal, and progress is a byte count shown in the same unit.
	 * Example: size 3145728 and progress 1048576 give "1.00M/3.00M"; exactly 1048576 is not above
	 * 1 MB, so it shows as "1024.0K/1024.0K".
	 */
	public static final String formatSizeProgress(int size, int progress) {
		String ret = "";
		double GB = 1024 * 1024 * 1024;
		double g = size / GB;
		if (g > 1) {
			double currentG = progress / GB;
			String currentFormat = String.format("%.2f", currentG);
			String sizeFormat = String.format("%.2f", g);
			ret = currentFormat + "G/" + sizeFormat + "G";
		} else {
			double MB = 1024 * 1024;
			double m = size / MB;
			if (m > 1) {
				double currentM = progress / MB;
				String currentFormat = String.format("%.2f", currentM);
				String sizeFormat = String.format("%.2f", m);
				ret = currentFormat + "M/" + sizeFormat + "M";
			} else {
				double K = 1024;
				double k = size / K;
				double currentM = progress / K;
				String currentFormat = String.format("%.1f", currentM);
				String sizeFormat = String.format("%.1f", k);
				ret = currentFormat + "K/" + sizeFormat + "K";
			}
		}
		return ret;

	}


	public double getProgress() {
		// A finished download always reports 1.0, even if the byte counts were never filled in.
		if (status == DownloadTask.STATUS_FINISH) {
			return 1.0;
		}
		return calcPercent(fileSize, currentSize);
	}

	/**
	 * @功能描述 重置下载信息
	 */
	public void reset() {
		progress = 0;
		currentSize = 0;
		startSize = 0;
		status = DownloadTask.STATUS_STOP;
		fileSize = 0;

		// deleteOnExit only schedules removal for when the JVM exits, so both files stay on disk
		// after this call while the counters are zeroed at once.
		try {
			File file = new File(filePathName);
			File tmpFile = new File(tmpFilePath);
			file.deleteOnExit();
			tmpFile.deleteOnExit();
		} catch (Exception e) {
		}
	}

	/**
	 * @功能描述 返回 des/src 的比例，最大为1
	 * @param src
	 *            除数
	 * @param des
	 *            被除数
	 * @return
	 */
	public static final float calcPercent(int src, int des) {
		// A src of 0 yields 0 instead of dividing by zero; src 200 with des 50 gives 0.25, and des
		// 300 is clamped to 1.
		float f = src == 0 ? 0 : (float) des / (float) src;
		try {
			return Math.min(f, 1);
		} catch (Exception e) {
			LOG.E("log", e.getMessage());
			return 0;
		}
	}

	/**
	 * @功能描述 转换为临时文件名
	 * @param filePathName
	 * @return
	 */
	public static final String toTmpPath(String filePathName) {
		return filePathName + ".tmp";
	}

	/**
	 * @功能描述 计算下载百分比
	 */
	public static final double calcProgress(int fileSize, int readSize) {
		double progress = 0;
		if (fileSize != 0) {
			// Example: fileSize 1000 with readSize 995 gives 0.995, which is capped to 0.99 and
			// becomes 99.0; readSize 123 gives 12.3. A fileSize of 0 leaves the result at 0.
			progress = (double) readSize / (double) fileSize;
			// 最多记为99%
			if (progress >= 0.99) {
				progress = 0.99;
			}
			progress = progress * 100;
		}
		try {
			// Formatting with "0.0" and parsing back rounds to one decimal, for example 33.333
			// becomes 33.3.
			progress = PROGRESS_FORMAT.parse(PROGRESS_FORMAT.format(progress)).doubleValue();
		} catch (Exception e) {
			LOG.E("log", e.getMessage());
			progress = 0;
		}
		return progress;
	}

}
