/*
 * Keeps one process-wide registry of FileDownload tasks keyed by file path name. The registry is
 * filled from DownloadDatabase when the singleton is built and written back whenever a task is
 * added, saved or reports a change. Callers add a DownloadInfo2, then start, pause, toggle or
 * cancel it by key. The tasks call back into onChangeStatus, notifyStopped, notifyError and
 * saveTaskRecord, which persist the task and pass numeric event codes to the listener, plus an app
 * broadcast on status changes. File type 6 is limited to MAX_APK_TASKS tasks at status 1: start
 * sets extra ones to waiting, and startAPKWaitingTask starts waiting ones as slots free up.
 */
package com.torbedor.iReader.fileDownload;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import download.DownloadTaskManager;
import downloadmodel.DefaultDownloadListener;
import downloadmodel.DownloadDatabase;
import download.DownloadInfo2;
import downloadmodel.DownloadListener;
import app.store.TmpBookPrefs;
import app.util2.StringUtil;
import book.BookInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class FileDownloadManager {

    /**
     * Upper bound on type-6 tasks at status 1. It is checked in start, through
     * waitIfApkLimitReached, and in startAPKWaitingTask, but not in add or in changeStatus.
     */
    public static final int MAX_APK_TASKS = 3;

    public static volatile FileDownloadManager instance;

    /**
     * Most access is under this object's lock; the callbacks from download threads read it through
     * getTask. isContainBook reads the map without the lock.
     */
    public LinkedHashMap<String, FileDownload> downloadMap = new LinkedHashMap<>();
    /**
     * Built and loaded in the constructor. add, saveTask and saveTaskRecord save whole tasks,
     * onChangeStatus and notifyStopped update them, and the delete paths remove them.
     */
    public DownloadDatabase downloadDb;
    /**
     * Set to a DefaultDownloadListener in the constructor, so it is non-null unless a caller
     * passes null to setDownloadListener.
     */
    public DownloadListener listener;

    /**
     * Key read from DownloadInfo2.extras in saveToBookshelf; its value must parse as an int to set
     * the book id.
     */
    public static final String BOOK_ID = "bookId";

    public FileDownloadManager() {
        downloadDb = new DownloadDatabase();
        // The map is loaded before the listener is set and before getInstance publishes the
        // instance, so no caller sees a half-filled registry.
        downloadDb.load(downloadMap);
        setDefaultDownloadListener();
    }

    public static FileDownloadManager getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (FileDownloadManager.class) {
            if (instance != null) {
                return instance;
            }
            instance = new FileDownloadManager();
        }
        return instance;
    }

    /**
     * Starts each auto-download type-6 task whose target file does not exist yet, in insertion
     * order. It goes through start, so the limit still applies: once three tasks are running,
     * later ones are set to waiting instead.
     */
    public synchronized void startAutoApk() {
        if (downloadMap.isEmpty()) {
            return;
        }

        Iterator<Map.Entry<String, FileDownload>> iter = downloadMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, FileDownload> entry = iter.next();
            FileDownload task = entry.getValue();
            DownloadInfo2 property = task.mFileProperty;
            if (property.fileType == 6 && !FILE.isExist(property.getFilePathName())) {
                property = task.mFileProperty;
                if (property.autoDownload) {
                    this.start(task.mFileProperty.downloadInfo.filePathName);
                }
            }
        }
    }

    public synchronized void setDownloadListener(DownloadListener listener) {
        this.listener = listener;
    }

    public synchronized void setDefaultDownloadListener() {
        this.listener = new DefaultDownloadListener();
    }

    /**
     * An existing task for the same path keeps its identity, state and creation sequence and takes
     * only the new properties through copyFrom; otherwise a new task is built. In both cases the
     * entry is stored and saved, so adding the same path twice leaves one task.
     */
    public synchronized FileDownload add(DownloadInfo2 fileProperty) {
        if (fileProperty == null) return null;

        FileDownload downloadTask;
        if (downloadMap.containsKey(fileProperty.getFilePathName())) {
            downloadTask = downloadMap.get(fileProperty.getFilePathName());
            downloadTask.mFileProperty.copyFrom(fileProperty);
        } else {
            downloadTask = new FileDownload(fileProperty);
        }
        if (downloadTask == null) {
            return null;
        }
        downloadMap.put(fileProperty.downloadInfo.filePathName, downloadTask);
        downloadDb.save(downloadTask);
        return downloadTask;
    }

    public synchronized FileDownload add(DownloadInfo2 fileProperty, int toStatus) {
        if (fileProperty == null) return null;

        FileDownload downloadTask;
        if (downloadMap.containsKey(fileProperty.getFilePathName())) {
            downloadTask = downloadMap.get(fileProperty.getFilePathName());
            downloadTask.mFileProperty.copyFrom(fileProperty);
        } else
            downloadTask = new FileDownload(fileProperty);

        if (downloadTask == null) {
            return null;
        }
        // The forced status is set before saving, so the stored record reflects toStatus rather
        // than the task's previous status.
        downloadTask.setDownloadStatus(toStatus);
        downloadMap.put(fileProperty.downloadInfo.filePathName, downloadTask);
        downloadDb.save(downloadTask);
        return downloadTask;
    }

    public synchronized FileDownload cancel(String bookName) {
        return cancel(true, bookName);
    }

    /**
     * Cancels the task and deletes its temporary file, but the task stays in downloadMap and in
     * the database. When isNotify is set, the listener gets event 5 and then event 4. An empty or
     * unknown key returns null.
     */
    public synchronized FileDownload cancel(boolean isNotify, String bookName) {
        if (StringUtil.isEmpty(bookName)) {
            return null;
        }
        if (!downloadMap.isEmpty() && downloadMap.containsKey(bookName)) {
            FileDownload task = downloadMap.get(bookName);
            task.cancel();
            FILE.delete(task.mFileProperty.downloadInfo.tmpFilePath);
            if (isNotify) {
                notifyListeners(task.mFileProperty);
            }
            return task;
        }
        return null;
    }

    public synchronized FileDownload cancel(String bookName, boolean isClearData) {
        return cancel(bookName, isClearData, true);
    }

    public synchronized FileDownload cancel(String bookName, boolean isClearData, boolean isNotify) {
        if (StringUtil.isEmpty(bookName)) {
            return null;
        }
        FileDownload task = null;
        try {
            task = this.cancel(isNotify, bookName);
            // Only with isClearData is the record dropped from both the database and the map;
            // without it the cancelled task can still be found by key. A NullPointerException
            // anywhere here returns null instead of the task.
            if (isClearData) {
                downloadDb.delete(bookName);
                downloadMap.remove(bookName);
            }
        } catch (NullPointerException e) {
            return null;
        }
        return task;
    }

    public synchronized void changeStatus(String bookName) {
        if (StringUtil.isEmpty(bookName)) {
            return;
        }
        if (!downloadMap.isEmpty() && downloadMap.containsKey(bookName)) {
            FileDownload task = downloadMap.get(bookName);
            // resumeOrPause chooses by status and calls the task's own start or pause, so this
            // route skips the type-6 limit check in start.
            task.resumeOrPause();
        }
    }

    /**
     * Not synchronized itself; getTask takes the lock only for the lookup. The task overrides call
     * this after each status change.
     */
    public void onChangeStatus(String bookName) {
        FileDownload task = getTask(bookName);
        if (task == null) {
            return;
        }
        if (task != null && task.mDownloadInfo != null && task.mFileProperty != null) {
            // Sent for any registered task, carrying the task id, progress, both sizes and the
            // status so that receivers outside the download code can refresh.
            Intent intent = new Intent("action_plugin_download");
            intent.putExtra("pluginId", task.mFileProperty.id);
            if (task.mDownloadInfo != null) {
                intent.putExtra("downloadProgress", task.mDownloadInfo.progress);
                intent.putExtra("downloadSize", task.mDownloadInfo.currentSize);
                intent.putExtra("totalSize", task.mDownloadInfo.fileSize);
                intent.putExtra("status", task.mDownloadInfo.status);
            }
            ActionManager.sendBroadcast(intent);
        }
        // With no listener set, the database update is skipped along with the event, and the
        // change is only broadcast.
        if (listener == null) {
            return;
        }
        downloadDb.update(task);
        listener.onDownloadEvent(task.mFileProperty, 4);
    }

    public synchronized void checkBookAndDeleteRecord() {
        ArrayList<DownloadInfo2> ebkAutoDownloadList = null;
        ArrayList<DownloadInfo2> ebkNoneAutoDownloadList = null;
        ArrayList<DownloadInfo2> ebkList = new ArrayList<>();
        // Together the auto and non-auto lists hold every type-9 task. Each list is null when the
        // map is empty, hence the null checks before merging.
        ebkAutoDownloadList = getFileAutoDownloadPropertys(9);
        ebkNoneAutoDownloadList = getFileNoneAutoDownloadPropertys(9);
        if (ebkAutoDownloadList != null && !ebkAutoDownloadList.isEmpty()) {
            ebkList.addAll(ebkAutoDownloadList);
        }
        if (ebkNoneAutoDownloadList != null && !ebkNoneAutoDownloadList.isEmpty()) {
            ebkList.addAll(ebkNoneAutoDownloadList);
        }
        int size = ebkList.size();
        if (APP.getAppContext() == null) {
            return;
        }
        DownloadInfo2 downloadInfo;
        for (int i = 0; i < size; i++) {
            downloadInfo = ebkList.get(i);
            // Only type-9 tasks whose file is already on disk are added to the shelf;
            // saveToBookshelf logs and skips any book that fails.
            if (FILE.isExist(downloadInfo.getFilePathName())) {
                saveToBookshelf(downloadInfo);
            }
        }
    }

    public synchronized DownloadInfo2 getCurrentFontInfo(int type) {
        if (downloadMap.isEmpty()) {
            return null;
        }

        Iterator<Map.Entry<String, FileDownload>> iter = downloadMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, FileDownload> entry = iter.next();
            FileDownload task = entry.getValue();
            DownloadInfo2 property = task.mFileProperty;
            // Returns the first match in insertion order: a task of the given type whose name
            // equals the font family in the current read config.
            if (property.fileType == type && property.name.equals(ConfigMgr.getInstance().getReadConfig().mFontFamily)) {
                return task.mFileProperty;
            }
        }
        return null;
    }

    /**
     * Like the other list getters here, this returns null when the map is empty but an empty list
     * when the map has tasks and none match, so callers must check for both.
     */
    public synchronized ArrayList<DownloadInfo2> getFileAutoDownloadPropertys(int type) {
        if (this.downloadMap.isEmpty()) {
            return null;
        }

        Iterator<Map.Entry<String, FileDownload>> iter = downloadMap.entrySet().iterator();
        ArrayList<DownloadInfo2> propertys = new ArrayList<>();
        while (iter.hasNext()) {
            Map.Entry<String, FileDownload> entry = iter.next();
            FileDownload task = entry.getValue();
            DownloadInfo2 property = task.mFileProperty;
            if (property.fileType == type && property.autoDownload) {
                propertys.add(property);
            }
        }
        return propertys;
    }

    public synchronized ArrayList<DownloadInfo2> getFileNoneAutoDownloadPropertys(int type) {
        if (this.downloadMap.isEmpty()) {
            return null;
        }

        Iterator<Map.Entry<String, FileDownload>> iter = downloadMap.entrySet().iterator();
        ArrayList<DownloadInfo2> propertys = new ArrayList<>();
        while (iter.hasNext()) {
            Map.Entry<String, FileDownload> entry = iter.next();
            FileDownload task = entry.getValue();
            DownloadInfo2 property = task.mFileProperty;
            if (property.fileType == type && !property.autoDownload) {
                propertys.add(property);
            }
        }
        return propertys;
    }

    public synchronized ArrayList<DownloadInfo2> getFilePropertys(int type) {
        if (this.downloadMap.isEmpty()) {
            return null;
        }

        Iterator<Map.Entry<String, FileDownload>> iter = downloadMap.entrySet().iterator();
        ArrayList<DownloadInfo2> propertys = new ArrayList<>();
        while (iter.hasNext()) {
            Map.Entry<String, FileDownload> entry = iter.next();
            FileDownload task = entry.getValue();
            DownloadInfo2 property = task.mFileProperty;
            if (property.fileType == type) {
                propertys.add(property);
            }
        }
        return propertys;
    }

    public synchronized DownloadInfo2 getProperty(String bookName) {
        if (StringUtil.isEmpty(bookName)) {
            return null;
        }

        if (!downloadMap.isEmpty() && downloadMap.containsKey(bookName)) {
            return downloadMap.get(bookName).mFileProperty;
        }
        return null;
    }

    /**
     * Counts type-6 tasks at status 1; startAPKWaitingTask uses the count to decide how many
     * waiting tasks it may start.
     */
    public synchronized int getRunAPKTaskCount() {
        if (downloadMap == null) {
            return 0;
        }

        Set<String> keySet = downloadMap.keySet();
        FileDownload task = null;
        int runAPKTaskCount = 0;
        for (String key : keySet) {
            task = this.getTask(key);
            if (task != null && task.mDownloadInfo != null && task.mFileProperty != null
                    && task.mFileProperty.fileType == 6 && task.mDownloadInfo.status == 1) {
                runAPKTaskCount++;
            }
        }
        return runAPKTaskCount;
    }

    public synchronized FileDownload getTask(String bookName) {
        if (StringUtil.isEmpty(bookName)) {
            return null;
        }
        if (!downloadMap.isEmpty() && downloadMap.containsKey(bookName)) {
            return downloadMap.get(bookName);
        }
        return null;
    }

    /**
     * Returns a new list so callers can iterate without holding the lock, but the entries are the
     * same task objects the map holds.
     */
    public synchronized ArrayList<FileDownload> getTasks() {
        if (downloadMap.isEmpty()) {
            return null;
        }
        ArrayList<FileDownload> tasks = new ArrayList<>();
        for (FileDownload task : downloadMap.values()) {
            tasks.add(task);
        }
        return tasks;
    }

    public synchronized ArrayList<FileDownload> getTasks(int status) {
        return collectTasksByStatus(status);
    }

    public synchronized ArrayList<DownloadInfo2> getTasks(int status, int type) {
        if (this.downloadMap.isEmpty()) {
            return null;
        }

        Iterator<Map.Entry<String, FileDownload>> iter = downloadMap.entrySet().iterator();
        ArrayList<DownloadInfo2> propertys = new ArrayList<>();
        while (iter.hasNext()) {
            Map.Entry<String, FileDownload> entry = iter.next();
            FileDownload task = entry.getValue();
            DownloadInfo2 property = task.mFileProperty;
            if (property.fileType == type && property.downloadInfo.status == status) {
                propertys.add(property);
            }
        }
        return propertys;
    }

    /**
     * True when any task of any file type has status 1.
     */
    public synchronized boolean hasRunTask() {
        ArrayList<FileDownload> tasks = getTasks(1);
        if (tasks != null && !tasks.isEmpty()) {
            return true;
        }
        return false;
    }

    public boolean isContainBook(String ID) {
        if (TextUtils.isEmpty(ID))
            return false;
        try {
            return downloadMap.containsKey(ID);
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Closes the database and stops the download service; any exception is ignored.
     */
    public synchronized void onQuit(Context context) {
        try {
            downloadDb.close();
            context.stopService(DefaultDownloadListener.getServiceIntent(context));

        } catch (Exception e) {
        }
    }

    public synchronized void pause(String bookName) {
        if (StringUtil.isNullOrEmpty(bookName)) {
            return;
        }
        if (!downloadMap.isEmpty() && downloadMap.containsKey(bookName)) {
            FileDownload task = downloadMap.get(bookName);
            // Only a task at status 1 is paused; tasks with other statuses are left as they are.
            if (task.mFileProperty.downloadInfo.status == 1) {
                task.pause();
            }
        }
    }

    /**
     * Drops the download record keyed by the book's uuid and removes its recommendation
     * preference, whether or not a record existed.
     */
    public synchronized void removeRecommedData(BookInfo localBook) {
        if (localBook != null) {
            removeDownload(localBook.uuid);
            String spKey = getRecommendSpKey(localBook.bookType, localBook.bookId);
            TmpBookPrefs.getInstance().remove(spKey);
        }
    }

    /**
     * The caller must hold the lock; both public callers are synchronized. The database row is
     * deleted only when the map had an entry.
     */
    private boolean removeDownload(String bookName) {
        FileDownload task = downloadMap.remove(bookName);
        if (task != null) {
            downloadDb.delete(bookName);
            return true;
        }
        return false;
    }

    /**
     * Unlike removeRecommedData, this writes the preference only when a record was removed,
     * storing the current time under the recommendation key.
     */
    public synchronized void removeRecommedDb(String bookName, int bookType, int bookId) {
        if (removeDownload(bookName)) {
            String spKey = getRecommendSpKey(bookType, bookId);
            TmpBookPrefs.getInstance().putLong(spKey, System.currentTimeMillis());
        }
    }

    public static String getRecommendSpKey(int bookType, int bookId) {
        String spKey;
        // Example: type 26 with id 100 gives "sp_bkshelf_recommend_bk_26_100"; type 5 with id 100
        // gives "sp_bkshelf_recommend_bk100".
        if (26 == bookType || 27 == bookType) {
            spKey = "sp_bkshelf_recommend_bk" + "_" + bookType + "_" + bookId;
        } else
            spKey = "sp_bkshelf_recommend_bk" + bookId;
        return spKey;
    }

    public static String getFilePath(int bookType, String fileName) {
        // Only book types 26 and 27 get a path; other types and an empty name give "". Otherwise
        // the result is that type's root path followed by "fils/" and the file name.
        if (26 != bookType && 27 != bookType) {
            return "";
        }
        if (StringUtil.isEmpty(fileName)) {
            return "";
        }
        return DownloadTaskManager.getInstance().getPathProvider(bookType).getRootPath() + "fils/" + fileName;
    }

    public synchronized void removeTask(String bookName) {
        removeDownload(bookName);
    }

    /**
     * Looks the task up under the lock and then saves it outside the lock, the same as
     * saveTaskRecord; unknown keys are ignored.
     */
    public void saveTask(String bookName) {
        FileDownload task = getTask(bookName);
        if (task == null) {
            return;
        }
        if (downloadDb != null) {
            downloadDb.save(task);
        }
    }

    public void saveTaskRecord(String bookName) {
        FileDownload task = getTask(bookName);
        if (task == null) {
            return;
        }
        if (downloadDb != null) {
            downloadDb.save(task);
        }
    }

    public synchronized FileDownload start(String bookName) {
        if (StringUtil.isEmpty(bookName)) {
            return null;
        }
        // Returns null when the key is unknown or when the type-6 limit sets the task to waiting.
        // A task already at status 1 is returned without being restarted.
        if (!downloadMap.isEmpty() && downloadMap.containsKey(bookName)) {
            FileDownload task = downloadMap.get(bookName);
            if (this.waitIfApkLimitReached(task)) {
                return null;
            }
            app.download.DownloadInfo2 downloadInfo = task.mDownloadInfo;
            if (downloadInfo.status != 1) {
                task.start();
            }
            return task;
        }
        return null;
    }

    /**
     * The caller holds the lock. Counts type-6 tasks at status 1 and stops at MAX_APK_TASKS.
     * Example: with two running, the count ends at 2 and the task may start; with three running,
     * the count reaches 3, the task is set to waiting and true is returned. Tasks of other types
     * never wait here.
     */
    private boolean waitIfApkLimitReached(FileDownload task) {
        DownloadInfo2 property = task.mFileProperty;
        if (property != null && property.fileType == 6) {
            Set<Map.Entry<String, FileDownload>> entrySet = downloadMap.entrySet();
            int runAPKTaskCount = 0;
            for (Map.Entry<String, FileDownload> entry : entrySet) {
                FileDownload tempTask = entry.getValue();
                property = tempTask.mFileProperty;
                if (property.fileType == 6 && property.downloadInfo.status == 1) {
                    runAPKTaskCount++;
                    if (runAPKTaskCount >= MAX_APK_TASKS) {
                        task.waiting();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Runs after a type-6 task errors, completes, is cancelled or pauses. Example: with one
     * running and four at status 3, the first two waiting tasks in insertion order are started,
     * the count goes 1, 2, 3 and the loop stops.
     */
    public synchronized void startAPKWaitingTask() {
        int runAPKTaskCount = getRunAPKTaskCount();
        if (runAPKTaskCount >= MAX_APK_TASKS) {
            return;
        }
        if (downloadMap == null) {
            return;
        }
        Set<String> keySet = downloadMap.keySet();
        FileDownload task = null;
        for (String key : keySet) {
            task = this.getTask(key);
            if (task != null && task.mDownloadInfo != null && task.mFileProperty != null) {
                if (task.mFileProperty.fileType == 6 && task.mDownloadInfo.status == 3) {
                    // Calls the task's own start, not start(String), so the limit is kept only by
                    // this method's own count.
                    task.start();
                    runAPKTaskCount++;
                    if (runAPKTaskCount >= MAX_APK_TASKS) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * The caller holds the lock. Returns null for an empty map and an empty list when nothing
     * matches.
     */
    private ArrayList<FileDownload> collectTasksByStatus(int stauts) {
        if (downloadMap.isEmpty()) {
            return null;
        }
        ArrayList<FileDownload> tasks = new ArrayList<>();
        Collection<FileDownload> values = downloadMap.values();
        for (FileDownload task : values) {
            if (task.mDownloadInfo.status == stauts) {
                tasks.add(task);
            }
        }
        return tasks;
    }

    /**
     * 入架
     */
    private void saveToBookshelf(DownloadInfo2 downloadInfo){
        if (downloadInfo != null) {
            try {
                String filePathName = downloadInfo.downloadInfo.filePathName;
                BookItem book;
                String coverPath = PATH.getCoverPathName(filePathName);
                // The extension sets the shelf type: "x.ebk3" gives 9, "x.zyepub" gives 24, and
                // anything else, such as "x.txt", also gives 9.
                int type = "ebk3".equalsIgnoreCase(FILE.getExt(filePathName)) ? 9 : "zyepub".equalsIgnoreCase(FILE.getExt(filePathName)) ? 24 : 9;
                book = new BookItem(filePathName);
                File old = new File(PATH.getCoverPathByOld(filePathName));
                File cover = new File(coverPath);
                // A cover stored under the older path naming is moved to the current cover path so
                // the new shelf entry finds it.
                if (old.exists()) {
                    old.renameTo(cover);
                }
                book.mCoverPath = coverPath;
                book.mType = type;
                if (downloadInfo.extras != null) {
                    try {
                        // A missing or non-numeric bookId extra is ignored and mBookID is not set
                        // here.
                        book.mBookID = Integer.parseInt(downloadInfo.extras.get(BOOK_ID));
                    } catch (Exception e) {
                    }
                }
                book.mReadTime = System.currentTimeMillis();
                book.mClass = "\u4e66\u67b6";
                // checkBookAndDeleteRecord passes only type-9 entries, so on that path the source
                // is always 2.
                book.mBookSrc = downloadInfo.fileType == 9 ? 2 : 0;
                DBAdapter.getInstance().insertBook(book);
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }

    private void notifyListeners(DownloadInfo2 property) {
        if (listener == null || property == null) {
            return;
        }

        // A cancel sends event 5 and then event 4, in that order.
        listener.onDownloadEvent(property, 5);
        listener.onDownloadEvent(property, 4);
    }

    public void notifyError(String bookName) {
        if (listener == null) {
            return;
        }

        FileDownload task = getTask(bookName);
        if (task == null) {
            return;
        }

        listener.onDownloadEvent(task.mFileProperty, 3);
    }

    /**
     * Called when a task errors. The database update runs even with no listener set, unlike in
     * onChangeStatus.
     */
    public void notifyStopped(String bookName) {
        FileDownload task = getTask(bookName);
        if (task == null) {
            return;
        }

        downloadDb.update(task);
        if (listener == null) {
            return;
        }

        listener.onDownloadEvent(task.mFileProperty, 1);
    }
}
