/*
 * Starts cloud backup, restore, delete and list-fetch jobs, each a new CloudTask built with the
 * account's user name, token and a URL passed through URL.appendURLParam. It also keeps a per-key
 * queue of ids waiting to sync. Every job is launched by calling cancel() on the task, which in
 * CloudTask records the start time and starts the task's thread; the methods that return the task
 * let callers keep hold of it. uploadBookId, restoreBook and both queueing methods do nothing when
 * the read config's mEnableAutoCloud is off. Every method that reads or changes the shared pending
 * map is synchronized on the manager.
 */
package app.cloud.sync;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Config.ConfigMgr;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import app.util2.StringUtil;
import reader.idea.NoteIdea;
import sync.model.BookListCallback;
import sync.model.BookRecord;
import sync.model.SyncCallback;

/**
 * 云同步管理
 *
 */
public class CloudSyncManager {

    /**
     * Volatile for the double-checked locking in getInstance.
     */
    public static volatile CloudSyncManager instance;
    /**
     * Keyed by URL or id string; a LinkedHashMap keeps keys in the order they were first added,
     * and each list keeps its ids in insertion order.
     */
    public LinkedHashMap<String, ArrayList<String>> pending = new LinkedHashMap<String, ArrayList<String>>();//待同步id列表

    public static CloudSyncManager getInstance() {
        if (instance == null) {
            synchronized (CloudSyncManager.class) {
                if (CloudSyncManager.instance == null) {
                    CloudSyncManager.instance = new CloudSyncManager();
                }
                return CloudSyncManager.instance;
            }
        }
        return instance;
    }

    public CloudSyncManager() {
    }

    /**
     * 根据url返回相对应的待同步列表
     */
    public synchronized ArrayList<String> getPendingList(String url) {
        if (StringUtil.isBlank(url)) {
            return null;
        }
        // Returns the stored list itself, not a copy, so changes by the caller show in pending; a
        // blank or unknown key gives null.
        return pending.get(url);
    }

    /**
     * 上传书籍备份
     */
    public void uploadBookId(long bookId,String items) {
        if (!ConfigMgr.getInstance().getReadConfig().mEnableAutoCloud) {
            return;
        }
        // An id of 0 is ignored and no task starts.
        if(bookId == 0){
            return;
        }
        // The single id is wrapped in a list because the task takes its ids as a list.
        ArrayList<Long> ids = new ArrayList<Long>();
        ids.add(bookId);
        CloudTask cloudSync = new SyncTask(ids,
                URL.appendURLParam(URL.URL_BACKUP),
                Account.getInstance().getUserName(),
                Account.getInstance().getUserSSID(),items);
        // cancel() is what starts the thread and marks this task as the latest started, so
        // isRunning becomes false on earlier tasks.
        cloudSync.cancel();

    }

    /**
     * 上传笔记
     */
    public void uploadItem(BookRecord bookRecord,NoteIdea idea,String items) {
        // Unlike uploadBookId, this runs whatever mEnableAutoCloud is set to.
        CloudTask cloudSync = new NoteSyncTask(bookRecord,idea,
                URL.appendURLParam(URL.URL_BACKUP),
                Account.getInstance().getUserName(),
                Account.getInstance().getUserSSID(),items);
        cloudSync.cancel();
    }

    /**
     * 恢复书籍
     */
    public void restoreBook(LayoutCore layoutCore, long syncId,SyncCallback callback) {
        if (!ConfigMgr.getInstance().getReadConfig().mEnableAutoCloud) {
            return;
        }
        if(syncId == 0){
            return;
        }
        CloudTask cloudSync = new RestoreBookTask(layoutCore, syncId,
                URL.appendURLParam(URL.URL_RESTORE),
                Account.getInstance().getUserName(),
                Account.getInstance().getUserSSID());
        // The callback is set before cancel() starts the thread, so the thread never runs without
        // it.
        cloudSync.setCallback(callback);
        cloudSync.cancel();

    }
    /**
     * 恢复文件
     */
    public CloudTask restoreFile( String path,SyncCallback callback) {
        CloudTask cloudSync = new RestoreFileTask(path,
                URL.appendURLParam(URL.URL_RESTORE),
                Account.getInstance().getUserName(),
                Account.getInstance().getUserSSID());
        cloudSync.setCallback(callback);
        cloudSync.cancel();
        // The returned task gives the caller isRunning and cancelRequest.
        return cloudSync;
    }


    /**
     * 添加id到待同步列表
     *
     * @param idList
     */
    public void queueIdList(int bookType, String idString, ArrayList<String> idList) {
        if (!ConfigMgr.getInstance().getReadConfig().mEnableAutoCloud) {
            return;
        }
        // Ids are stored under idString through addPendingList, which does not drop duplicates.
        addPendingList(idString, idList);
    }

    /**
     * 从云端删除
     */
    public CloudTask deleteFromCloud(int bookType, String idString, ArrayList<String> idList, SyncCallback callback) {
        CloudTask cloudSync = new DeleteFromCloudTask(
                bookType,
                idString,
                idList,
                Account.getInstance().getUserName(),
                Account.getInstance().getUserSSID(),
                URL.appendURLParam(URL.URL_CLOUD_DEL));
        cloudSync.setCallback(callback);
        cloudSync.cancel();
        return cloudSync;
    }


    public void queueIdListTyped(String url, int type, ArrayList<String> idList) {
        if (!ConfigMgr.getInstance().getReadConfig().mEnableAutoCloud) {
            return;
        }
        addPendingList(url, idList);
    }


    public void fetchBookListPage(BookListCallback fileListCallback,
                                  int pageIndex) {
        CloudTask cloudSync = new FetchBookListPageTask(
                fileListCallback,
                1,
                Account.getInstance().getUserName(),
                Account.getInstance().getUserSSID(),
                URL.appendURLParam(URL.URL_CLOUDBOOKLIST
                        + "?cloudType=1&pageIndex=" + pageIndex));
        cloudSync.cancel();
    }

    public CloudTask fetchUpdatedBooks( BookListCallback fileListCallback, long updateTime) {
        CloudTask cloudSync = new FetchUpdatedBooksTask(
                fileListCallback,
                1,
                Account.getInstance().getUserName(),
                Account.getInstance().getUserSSID(),
                URL.appendURLParam(URL.URL_CLOUDBOOKLIST_ALL
                        + "?cloudType=1&updateTime=" + updateTime));
        cloudSync.cancel();
        return cloudSync;
    }


    public CloudTask fetchNotebooks(SyncCallback callback) {
        // queryType=2 is appended with "&" after appendURLParam has processed the base URL.
        String url = URL.appendURLParam(URL.URL_CLOUD_MY_NOTEBOOK) + "&queryType=2";
        CloudTask cloudSync = new FetchNotebooksTask(url,
                Account.getInstance().getUserName(),
                Account.getInstance().getUserSSID());
        cloudSync.setCallback(callback);
        cloudSync.cancel();
        return cloudSync;
    }

    /**
     * 根据url添加id
     *
     * @param url
     * @param id
     */
    public synchronized void addPending(String url, String id) {
        // Blank ids are dropped before anything is looked up.
        if (StringUtil.isBlank(id)) {
            return;
        }
        if (pending != null) {
            ArrayList<String> list = pending.get(url);
            // A missing key gets a fresh list, which the put below stores.
            if (list == null) {
                list = new ArrayList<String>();
            }
            // This check keeps a url's list free of duplicates: adding "7" twice leaves one "7".
            if (list.contains(id)) {
                return;
            }
            list.add(id);
            pending.put(url, list);
        }
    }

    /**
     * 根据url将ids添加到该url的待同步列表中
     *
     * @param url
     * @param ids
     */
    public synchronized void addPendingList(String url, ArrayList<String> ids) {
        if (StringUtil.isBlank(url)) {
            return;
        }
        // Null or empty id lists are ignored.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        if (pending != null) {
            ArrayList<String> list = pending.get(url);
            if (list == null) {
                list = new ArrayList<String>();
            }
            // No duplicate check here: adding ["1","2"] twice under one url leaves four entries.
            list.addAll(ids);
            pending.put(url, list);
        }
    }

    /**
     * 根据url移除该url对应的待同步列表
     */
    public synchronized void removePending(String url) {
        if (StringUtil.isBlank(url)) {
            return;
        }
        // Removes all queued ids for this url at once.
        pending.remove(url);
    }


}
