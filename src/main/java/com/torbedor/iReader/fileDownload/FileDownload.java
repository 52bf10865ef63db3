/*
 * Wraps one DownloadInfo2 in a DownloadTask and, around the base class's lifecycle steps, reports
 * to the FileDownloadManager singleton by downloadInfo.filePathName so the manager can persist,
 * broadcast or notify. For file type 6, error, completion, cancel and pause each call
 * startAPKWaitingTask so that a waiting type-6 task can take the freed slot. Tasks sort by
 * Priority, then by creation sequence.
 */
package com.torbedor.iReader.fileDownload;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import app.download.DownloadAttCache;
import app.download.DownloadTask;
import download.DownloadInfo2;

public class FileDownload extends DownloadTask implements Comparable<FileDownload> {
    public final DownloadInfo2 mFileProperty;
    /**
     * Field initializers run before the constructor body, so each task draws its number from the
     * shared FileDownloadConfig counter once, at creation. The number stays the same when the
     * manager later copies new properties into the task.
     */
    private final int mSequence = nextSequence();

    public FileDownload(DownloadInfo2 fileProperty) {
        this.mFileProperty = fileProperty;
        init(mFileProperty.downloadInfo);
    }

    @Override
    public void onError() {
        super.onError();
        FileDownloadManager.getInstance().notifyStopped(this.mFileProperty.downloadInfo.filePathName);
        if (mFileProperty.fileType == 6) {
            FileDownloadManager.getInstance().startAPKWaitingTask();
        }
        LOG.I("Download", errorMessage);
    }

    @Override
    public void onFileSizeReceived() {
        FileDownloadManager.getInstance().saveTaskRecord(this.mFileProperty.downloadInfo.filePathName);
    }

    @Override
    public void onComplete() {
        super.onComplete();
        FileDownloadManager.getInstance().onChangeStatus(this.mFileProperty.downloadInfo.filePathName);
        if (mFileProperty.fileType == 6) {
            FileDownloadManager.getInstance().startAPKWaitingTask();
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        if (mFileProperty.fileType == 6) {
            FileDownloadManager.getInstance().startAPKWaitingTask();
        }
    }

    /**
     * compareTo uses ordinal, so the declaration order from LOW to IMMEDIATE is the sort order;
     * reordering the constants changes which tasks come first.
     */
    public enum Priority {
        LOW,
        NORMAL,
        HIGH,
        IMMEDIATE
    }

    @Override
    public void notifyInfoChanged() {
        super.notifyInfoChanged();
        FileDownloadManager.getInstance().notifyError(this.mFileProperty.downloadInfo.filePathName);
    }

    public Priority getPriority() {
        return Priority.NORMAL;
    }

    public void resumeOrPause() {
        // Status 4 restarts only when the target file is gone; if the file is present nothing
        // starts, but the status report below still runs. Any status other than 1, 2 or 4 resets
        // the info when the file is missing and then starts.
        int stauts = mDownloadInfo.status;
        switch (stauts) {
            case 4: {
                if (!FILE.isExist(mDownloadInfo.filePathName)) {
                    mDownloadInfo.reset();
                    start();
                }
            }
            break;
            case 1: {
                pause();
            }
            break;
            case 2: {
                start();
            }
            break;
            default: {
                if (!FILE.isExist(mDownloadInfo.filePathName)) {
                    mDownloadInfo.reset();

                }
                start();
            }
            break;
        }
        FileDownloadManager.getInstance().onChangeStatus(this.mFileProperty.downloadInfo.filePathName);
    }

    public int nextSequence() {
        return FileDownloadConfig.SequenceGenerator.incrementAndGet();
    }

    @Override
    public void pause() {
        super.pause();
        FileDownloadManager.getInstance().onChangeStatus(this.mFileProperty.downloadInfo.filePathName);
        if (mFileProperty.fileType == 6) {
            FileDownloadManager.getInstance().startAPKWaitingTask();
        }
    }

    @Override
    public void start() {
        mDownloadInfo.url = URL.appendURLParam(mDownloadInfo.url);
        // For a type-6 file whose URL has no flag in DownloadAttCache, the temporary file is
        // deleted before the base start runs. URL parameters are appended on every start.
        if (!DownloadAttCache.getInstance().getFlag(mDownloadInfo.url)) {
            if (mFileProperty.fileType == 6) {
                FILE.delete(mDownloadInfo.tmpFilePath);
            }
        }
        super.start();
        FileDownloadManager.getInstance().onChangeStatus(this.mFileProperty.downloadInfo.filePathName);
    }

    @Override
    public void waiting() {
        super.waiting();
        FileDownloadManager.getInstance().onChangeStatus(this.mFileProperty.downloadInfo.filePathName);
    }

    @Override
    public int compareTo(FileDownload another) {
        // Example: two NORMAL tasks with sequences 5 and 8 give Integer.compare(5, 8) = -1, so the
        // older task sorts first. HIGH (ordinal 2) against NORMAL (ordinal 1) gives 1 - 2 = -1, so
        // HIGH comes first.
        Priority left = this.getPriority();
        Priority right = another.getPriority();

        // A higher Priority ordinal sorts first. Equal priorities fall back to the sequence
        // number drawn once when each task was created, earlier tasks first.
        return left == right ?
                Integer.compare(this.mSequence, another.mSequence) :
                right.ordinal() - left.ordinal();

    }
}
