/*
 * Appends timestamped log lines to a fixed file on external storage, but only after
 * setEnabled(true). The first logging call opens the file and deletes any previous copy, so each
 * process run starts a fresh log; each call then seeks to the end and writes one line in rws mode,
 * which syncs every write to the device. The three log methods are synchronized on the class, and
 * only logError also writes to logcat.
 */
package debug;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class FileLogger {
	public static RandomAccessFile logFile;
	public static boolean initialized = false;
	public static boolean enabled;

	public static void setEnabled(boolean enabled) {
		FileLogger.enabled = enabled;
	}

	/**
	 * Sets initialized before opening, so a failed open is never retried and logFile stays null,
	 * which makes later calls skip the write.
	 */
	public static void openLogFile() {
		if (initialized)
			return;
		initialized = true;
		File file = new File("/mnt/sdcard/vlog.txt");
		if (file.exists())
			file.delete();
		try {
			logFile = new RandomAccessFile(file.getAbsolutePath(), "rws");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes to logcat and to the file; a line looks like 0305 14:15:09/err:Net, then a tab, the
	 * message and a newline. A null or empty message is logged as Null.
	 */
	public synchronized static void logError(String tag, String message) {
		if (!enabled)
			return;

		if (TextUtils.isEmpty(message))
			message = "Null";

		openLogFile();
		Log.e(tag, message);

		try {
			if (logFile != null) {
				logFile.seek(logFile.length());
				logFile.write((formatTimestamp() + "/err:" + tag + "\t" + message + "\n").getBytes());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public synchronized static void logWarning(String tag, String message) {
		if (!enabled)
			return;

		if (TextUtils.isEmpty(message))
			message = "Null";
		openLogFile();
		try {
			if (logFile != null) {
				logFile.seek(logFile.length());
				logFile.write((formatTimestamp() + "/warn:" + tag + "\t" + message + "\n").getBytes());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public synchronized static void logInfo(String tag, String message) {
		if (!enabled)
			return;

		if (TextUtils.isEmpty(message))
			message = "Null";
		openLogFile();
		try {
			if (logFile != null) {
				logFile.seek(logFile.length());
				logFile.write((formatTimestamp() + "/info:" + tag + "\t" + message + "\n").getBytes());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String formatTimestamp() {
		// "HH" is a 24-hour clock. For example, 0305 02:15:09 is 2 AM and 0305 14:15:09 is 2 PM.
		SimpleDateFormat sdf = new SimpleDateFormat("MMdd HH:mm:ss");
		return sdf.format(new Date(System.currentTimeMillis()));
	}

}
