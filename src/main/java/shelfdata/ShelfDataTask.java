/*
 * One-shot worker: start() forces a shelf reload, marking the data dirty first, then notifies the
 * Handler.
 */
package shelfdata;

import android.os.Handler;

import app.bookshelf.CloudSyncManager;
import app.util2.StorageUtils;

/**
 * 书架数据整理任务：在后台线程重新载入书架数据，完成后向书架发送 207（刷新书架并关闭进度框）。
 * cancel() 之后不再发送结果。
 */
public class ShelfDataTask extends Thread {

    public static final int MSG_SHELF_DATA_DONE = 207;

    private final Handler mHandler;
    private final boolean mNeedSdcard;
    private volatile boolean mCancelled;

    public ShelfDataTask(Handler handler, boolean needSdcard) {
        mHandler = handler;
        mNeedSdcard = needSdcard;
    }

    public void cancel() {
        // run() reads this flag only after the reload step.
        mCancelled = true;
        interrupt();
    }

    @Override
    public void run() {
        // 需要 SD 卡而 SD 卡不可用时不整理
        if (!mNeedSdcard || StorageUtils.isExternalStorageAvailable()) {
            CloudSyncManager.getInstance().markDirty();
            CloudSyncManager.getInstance().reload();
        }
        // Also reached when the storage check skipped the reload, so the page still refreshes.
        if (!mCancelled && mHandler != null) {
            mHandler.sendEmptyMessage(MSG_SHELF_DATA_DONE);
        }
    }
}
