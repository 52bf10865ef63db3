package shelfload;

import app.bookshelf.CloudSyncManager;

/**
 * 书架数据是否已加载完毕：CloudSyncManager 在 reload 之后清除 needReload。
 */
public class ShelfLoadState {

    public static boolean isReady() {
        return !CloudSyncManager.getInstance().isNeedReload();
    }
}
