/*
 * Records reading time and feature-use bits on background threads, and uploads them while holding
 * back local writes during the upload. addReadTask splits one session's seconds between today and
 * yesterday and stores them through saveTask. addFeatureTask sets one bit in a FeatureRecord and
 * stores it through saveFeatureTask. uploadTasks sets the shared volatile uploading flag and runs
 * uploadReport, which posts the payload. On an empty payload, an error, a failure event or a
 * response, flushPending replays the queued writes and clears the flag. The save methods and
 * flushPending all lock this instance, so queueing and replay never interleave.
 */
package com.torbedor.iReader.task;

import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import app.store.TaskMgr2;

import readtime.FeatureRecord;
import readtime.ReadTask;
import readtime.ReadUploadJson;

import java.util.Date;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import app.http.FormRequest;
import app.http.DownloadEventListener;
import thread.DigestCallback;

public class TaskMgr {
    public static final String TAG = "TaskMgr";
    /**
     * The single shared instance is created eagerly and returned by getInstance.
     */
    public static TaskMgr sInstance = new TaskMgr();
    /**
     * Holds today's read tasks saved while an upload runs; only flushPending drains it, in arrival
     * order.
     */
    public Queue<ReadTask> pendingTasks = new LinkedList();
    public Queue<ReadTask> pendingReadTasks = new LinkedList();
    public Queue<FeatureRecord> pendingFeatureTasks = new LinkedList();
    /**
     * Volatile so worker threads see the change. It is true from just before uploadReport starts
     * until the end of flushPending.
     */
    public volatile boolean uploading;

    public static TaskMgr getInstance() {
        return sInstance;
    }

    /**
     * Runs on the caller's thread. Any error from the bit helpers or the store is logged, not
     * thrown.
     */
    public void addFeatureTask(final int bit) {
        Date date = new Date(getFixedTimeStamp());

        final FeatureRecord record = new FeatureRecord(date, TaskMgr2.FEATURE_COLUMNS.length);

        try {
            int b = ReadUploadJson.featureBitPosition(bit);
            record.setFeatureBit(ReadUploadJson.featureWordIndex(bit), b);
            // Passes the current flag, so the record is queued if an upload is running.
            saveFeatureTask(record, uploading);
        } catch (Throwable throwable) {
            LOG.E(TAG, throwable.getMessage());
        }
    }

    public void addReadTask(String bookID, String order, int duration, String tag) {
        String token = Account.getInstance().getUserName();
        // Nothing is recorded without a user name. An empty book ID is stored as "0".
        if (TextUtils.isEmpty(token)) return;
        final String bid = TextUtils.isEmpty(bookID) ? "0" : bookID;
        final String account = token;
        DigestCallback.execute(new Runnable() {
            public void run() {
                try {
                    long stamp = getFixedTimeStamp();
                    Date date = new Date(stamp);
                    int rd = duration;
                    // seconds elapsed since the beginning of today
                    int fd = (int) ((stamp - DATE.getDayBegin(stamp)) / 1000);

                    ReadTask task = new ReadTask(date, account, bid, tag, order, duration);
                    // While uploading, the stored total for today is not added, so rd holds only
                    // this session. Example: stored 500, duration 200 gives rd 700.
                    if (!uploading) {
                        rd += TaskMgr2.getInstance().getTodayBookTime(task);
                    }
                    int extra = 0;
                    // Today's total can't exceed the seconds since midnight. Example: at 00:10, fd
                    // is 600; if rd is 900, then extra is 300 and rd becomes 600.
                    if (rd > fd) {
                        extra = rd - fd;
                        rd = fd;
                    }
                    // do the today work first
                    task.setReadTime(rd);
                    task.setEncryptedDuration(ReadUploadJson.encodeIntText(rd));
                    // The uploading value read here is a snapshot; saveTask checks it again under
                    // the lock before queueing.
                    saveTask(task, uploading);

                    // the part exceeding today's elapsed time belongs to yesterday
                    if (extra != 0) {
                        Date yesterday = new Date(stamp - 86400000L);
                        ReadTask yesterdayTask = new ReadTask(yesterday, account, bid, tag, order, extra);
                        saveTask(yesterdayTask, uploading);
                    }

                    // The running total gets only this session's duration, capped at fd, whatever
                    // the stored total is. With duration 900 and fd 600 it gets 600.
                    int newDuration = duration > fd ? fd : duration;
                    ReadTask task2 = new ReadTask(date, account, bid, tag, order, newDuration);
                    TaskMgr2.getInstance().updateTodayAccumulateDuration(task2);
                } catch (Throwable throwable) {
                    LOG.E(TAG, throwable.getMessage(), throwable);
                }
            }
        });
    }

    public void uploadTasks() {
        uploadTasks(Account.getInstance().getUserName());
    }

    /**
     * The flag and token are checked here to avoid scheduling work, and again on the worker
     * thread, because another upload may have started in between.
     */
    public void uploadTasks(final String token) {
        if (!uploading && !TextUtils.isEmpty(token)) {
            DigestCallback.execute(new Runnable() {
                @Override
                public void run() {
                    if (!uploading && !TextUtils.isEmpty(token)) {
                        // Set before the upload starts, so every save from now on is queued
                        // instead of written.
                        uploading = true;
                        uploadReport(token);
                    }
                }
            });
        }
    }

    /**
     * When `postpone` is true and the upload is still running, the task is queued for flushPending
     * instead of written now.
     */
    private synchronized void saveTask(final ReadTask task, final boolean postpone) {
        if (postpone && uploading) {
            pendingTasks.add(task);
        } else {
            // Otherwise the task's time is added to today's stored duration at once.
            TaskMgr2.getInstance().updateTodayDuration(task);
        }
    }

    /**
     * call in subThread
     */
    private void uploadReport(final String token) {
        try {
            // The date is taken before the request, so clearDb clears feature records for the day
            // the payload was built, even if the response arrives after midnight.
            final String date = Util.getTimeFormatStr(new Date(getFixedTimeStamp()), "yyyy-MM-dd");
            final String postJson = ReadUploadJson.buildUploadPayload(token);

            // With nothing to send, no request is made, but flushPending still runs so the flag is
            // reset.
            if (TextUtils.isEmpty(postJson)) {
                flushPending();
                LOG.I(TAG, "postJson is empty");
                return;
            }
            LOG.I(TAG, "postJson \n" + postJson);

            Map<String, String> m = ReadUploadJson.buildParams(token, postJson);

            // do upload
            new FormRequest(new DownloadEventListener() {
                public void onHttpEvent(int what, Object obj) {
                    switch (what) {
                        // request failed
                        case 0:
                            flushPending();
                            LOG.E(TAG, "doUpload fail");
                            break;

                        // response received
                        case 5:
                            // Stored data is cleared only when the response passes isSuccess;
                            // queued writes are replayed either way.
                            if (ReadUploadJson.isSuccess((String) obj)) {
                                // clearDb when success
                                clearDb(token, date, postJson);
                            }
                            flushPending();
                            LOG.I(TAG, "do Uploading success\n");
                            break;

                        default:
                            break;
                    }
                }
            }).postForm(URL.appendURLParamNoSign(URL.URL_ACCOUNT_TASK_REPORT), m);
            LOG.I(TAG, "do Uploading");
        } catch (Exception e) {
            // Any exception while building or posting resets the flag through flushPending.
            flushPending();
            LOG.E(TAG, e.getMessage(), e);
        }
    }

    /**
     * Uses the same queue-or-write rule as saveTask, writing feature records.
     */
    private synchronized void saveFeatureTask(FeatureRecord record, boolean postpone) {
        if (postpone && uploading) {
            pendingFeatureTasks.add(record);
        } else {
            TaskMgr2.getInstance().saveFeatureTask(record);
        }
    }

    /**
     * Uses the same queue-or-write rule, but adds to the history duration instead of today's.
     */
    private synchronized void saveReadTask(ReadTask task, boolean postpone) {
        if (postpone && uploading) {
            pendingReadTasks.add(task);
        } else {
            TaskMgr2.getInstance().updateHistoryDuration(task);
        }
    }

    /**
     * Clears the feature records for the given date and imports the uploaded JSON into the
     * read-time store under this token.
     */
    private void clearDb(String token, String date, String json) {
        TaskMgr2.getInstance().clearFeatureTask(date);
        TaskMgr2.getInstance().importReadTimeJson(json, token);

        LOG.I(TAG, "task.db clear");
    }

    /**
     * Queued writes are replayed first, and the flag is cleared last. Records arriving during the
     * flush wait for the lock and are then written directly, after the queued ones.
     */
    private synchronized void flushPending() {
        ReadTask task;
        while ((task = pendingTasks.poll()) != null) {
            // Passing false writes each record directly even though uploading is still true. The
            // lock is reentrant, so these calls from inside a synchronized method don't block.
            saveTask(task, false);
        }

        while ((task = pendingReadTasks.poll()) != null) {
            saveReadTask(task, false);
        }

        FeatureRecord record;
        while ((record = pendingFeatureTasks.poll()) != null) {
            saveFeatureTask(record, false);
        }

        uploading = false;
    }

    /**
     * Every timestamp in this class comes from here, so days are split on the same clock.
     */
    private long getFixedTimeStamp() {
        return DATE.getFixedTimeStamp();
    }
}
