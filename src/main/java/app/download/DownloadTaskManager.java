/*
 * Holds download tasks keyed by file path in a concurrent map and forwards start, pause, queue,
 * save and cancel requests to the matching task. init() must run first; before it the map is null,
 * so lookups return null, 0 or false and addTask refuses. getMaxConcurrent caps running tasks.
 * toggleTask and startNextWaiting count tasks in STATUS_RUN against that cap to decide between
 * starting and queueing. pauseAll raises pausingAll so that startNextWaiting does nothing while
 * the pause loop runs.
 */
package app.download;

import app.pay.AutoBuyConfig;

import com.torbedor.iReader.tools.LOG;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadTaskManager {
	public ConcurrentHashMap<String, DownloadTask> tasks;
	public boolean pausingAll;
	
	/**
	 * The cap is fixed at one, so a second task asked to run through toggleTask is queued instead.
	 */
	public int getMaxConcurrent() {
		return 1;
	}
	
	/**
	 * A task whose path is already present replaces the old entry without cancelling it.
	 */
	public synchronized boolean addTask(final DownloadTask task) {
		if (task == null || task.mDownloadInfo == null) return false;
		final String filePathName = task.mDownloadInfo.filePathName;
		if (filePathName == null || tasks == null) return false;
		tasks.put(filePathName, task);
		return true;
	}
	
	public void updateUrl(String filePathName, String url) {
		DownloadTask task = getTask(filePathName);
		if (task != null)
			task.setURL(url);
	}
	
	public synchronized DownloadTask getTask(final String filePathName) {
		if (tasks == null) return null;
		return tasks.get(filePathName);
	}
	
	public DownloadInfo2 getDownloadInfo(final String filePathName) {
		DownloadTask task = getTask(filePathName);
		return task == null ? null : task.mDownloadInfo;
	}
	
	public synchronized int getTaskCount() {
		return tasks == null ? 0 : tasks.size();
	}
	
	public synchronized boolean hasTask(final String filePathName) {
		return tasks != null && tasks.get(filePathName) != null;
	}
	
	public void init() {
		if (null == tasks) {
			tasks = new ConcurrentHashMap<String, DownloadTask>();
			pausingAll = false;
		}
	}
	
	/**
	 * While pausingAll is true, startNextWaiting returns at once, so no waiting task is started in
	 * the middle of this loop.
	 */
	public void pauseAll() {
		pausingAll = true;
		Iterator<String> iter;
		if (null != tasks) {
			iter = tasks.keySet().iterator();
			while (iter.hasNext()) {
				final String key = iter.next();
				DownloadTask task = getTask(key);
				// Tasks already paused or finished are skipped; every other task with download
				// info gets pause().
				if (task != null && 
						task.mDownloadInfo != null && 
						task.mDownloadInfo.status != DownloadTask.STATUS_PAUSE && 
						task.mDownloadInfo.status != DownloadTask.STATUS_FINISH)
					task.pause();
			}
		}
		pausingAll = false;
	}
	
	public synchronized void clear() {
		if (null != tasks) {
			tasks.clear();
		}
	}
	
	public void pauseTask(String filePathName) {
		DownloadTask task = getTask(filePathName);
		if (task != null) task.pause();
	}
	
	public synchronized void removeTask(String filePathName) {
		if (null != tasks) {
			tasks.remove(filePathName);
		}
	}
	
	public void saveTask(String filePathName) {
		DownloadTask task = getTask(filePathName);
		if (task != null) 
			task.save();
	}
	
	public void startTask(String filePathName) {
		DownloadTask task = getTask(filePathName);
		if (task != null) 
			task.start();
	}
	
	public void queueTask(String filePathName) {
		DownloadTask task = getTask(filePathName);
		if (task != null) 
			task.waiting();
	}
	
	/**
	 * A null url keeps the task's current URL before it restarts.
	 */
	public void restartTask(String filePathName, String url) {
		DownloadTask task = getTask(filePathName);
		if (task != null) {
			if (url != null) {
				task.setURL(url);
			}
			task.start();
		}
	}
	
	/**
	 * The AutoBuyConfig entry and the map entry are removed under the lock, but task.cancel() runs
	 * after the lock is released.
	 */
	public void cancelTask(String filePathName) {
		DownloadTask task = null;
		synchronized (this) {
			AutoBuyConfig.getInstance().remove(filePathName);
			if (null != tasks) {
				task = tasks.get(filePathName);
				tasks.remove(filePathName);
			}
		}
		if (task != null) {
			task.cancel();
		}
	}
	
	public void toggleTask(String filePathName) {
		DownloadTask task = getTask(filePathName);
		if (task == null) 
			return;
		// Status 1 or 3 pauses the task. Status 2 starts it when fewer than getMaxConcurrent tasks
		// are running, otherwise it is queued. Any other status leaves the task untouched.
		switch (task.mDownloadInfo.status) {
		case 1:
		case 3:
			task.pause();
			break;
		case 2:
			if (getDownloadingCount() >= getMaxConcurrent()) {
				task.waiting();
			} else {
				task.start();
			}
			break;
		default:
			break;
		}
		LOG.I("ireader2", "changeTaskStatus end");
	}
	
	/**
	 * Iterates the concurrent map without the manager lock, so the count reflects tasks present
	 * while the iterator walks it.
	 */
	public int getDownloadingCount() {
		if (null != tasks) {
			int downloadingCount = 0;
			Iterator<String> iter = tasks.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				DownloadTask task = getTask(key);
				if (task != null && task.mDownloadInfo != null && task.mDownloadInfo.status == DownloadTask.STATUS_RUN) {
					downloadingCount ++;
				}
			}
			return downloadingCount;
		}
		return 0;
	}
	
	public boolean isWaiting(String filePathName) {
		DownloadTask task = getTask(filePathName);
		return task != null && task.mDownloadInfo.status == DownloadTask.STATUS_WAIT;
	}
	
	/**
	 * Starts at most one STATUS_WAIT task, the first met in the map's iteration order, which for
	 * ConcurrentHashMap is not insertion order.
	 */
	public void startNextWaiting() {
		if (pausingAll) return;
		if (getDownloadingCount() >= getMaxConcurrent()) return;
		if (null != tasks) {
			Iterator<String> iter = tasks.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				DownloadTask task = getTask(key);
				if (task != null && task.mDownloadInfo != null && task.mDownloadInfo.status == DownloadTask.STATUS_WAIT) {
					task.start();
					break;
				}
			}
		}
	}
	
	public boolean isPaused(String filePathName) {
		DownloadTask task = getTask(filePathName);
		return task != null && task.mDownloadInfo.status == DownloadTask.STATUS_PAUSE;
	}
	
	/**
	 * Returns the first STATUS_RUN task found, or null when none runs or init() has not run.
	 */
	public DownloadTask getDownloadingTask() {
		if (null != tasks) {
			Iterator<String> iter = tasks.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				DownloadTask task = getTask(key);
				if (task != null && task.mDownloadInfo != null && task.mDownloadInfo.status == DownloadTask.STATUS_RUN) {
					return task;
				}
			}
		}
		return null;
	}
	
	/**
	 * Unlike cancelTask, this calls cancel() on every task while still holding the manager lock,
	 * then empties the map.
	 */
	public synchronized void cancelAll() {
		if (null == tasks) return;
		Iterator<String> iter = tasks.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			DownloadTask task = tasks.get(key);
			if (task != null) task.cancel();
		}
		tasks.clear();
	}

	/* 包括下载中和排队中 */
	public synchronized int countByResourceId(int resourceId) {
		// A task counts only if its "resourceId" param is an Integer equal to the argument and its
		// status is STATUS_RUN or STATUS_WAIT. For example, two running tasks and one paused task
		// with resourceId 7 give 2.
		if (null == tasks) return 0;
		int downloadingCount = 0;
		Iterator<String> iter = tasks.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			DownloadTask task = tasks.get(key);
			if (task != null) {
				Object param = task.getParamByKey("resourceId");
				if (param != null && param instanceof Integer) {
					if (task != null && task.mDownloadInfo != null
							&& (task.mDownloadInfo.status == DownloadTask.STATUS_RUN
									|| task.mDownloadInfo.status == DownloadTask.STATUS_WAIT)) {
						if (((Integer) param).intValue() == resourceId) downloadingCount++;
					}
				}
			}
		}
		return downloadingCount;
	}

	public boolean isDownloading(String filePathName) {
		DownloadTask task = getTask(filePathName);
		return task != null && task.mDownloadInfo.status == DownloadTask.STATUS_RUN;
	}
	
	/**
	 * A null or empty url keeps the current URL; the task is saved either way.
	 */
	public void saveTaskWithUrl(final String filePathName, final String url){
		final DownloadTask task = getTask(filePathName);
		if (null != task) {
			if (null!=url && !url.equals("")) {
				task.setURL(url);;
			}
			task.save();
		}
	}
}
