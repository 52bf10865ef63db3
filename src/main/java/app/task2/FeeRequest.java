/*
 * Mutable holder for one fee request, filled by ActionManager2 and read on its worker and UI
 * threads.
 */
package app.task2;

import java.util.ArrayList;

/**
 * 一次音频计费请求。action 是它在 ActionManager2 中的键, 形如 "play_1001_5"。
 * scene 为发起场景(播放原因、下载等), 由 FeeQueryTask 决定是否先查本地资源、是否下单。
 */
public class FeeRequest {
    public int reqType;
    public int albumId;
    public ArrayList<Integer> chapterIds;
    public String action;
    public String fromType;
    public int scene;
    public boolean batch;
    public boolean preview;
    /**
     * Volatile, so a cancel from one thread is seen by the others.
     */
    public volatile boolean canceled;
    public app.callback.ActionCallback<AssetInfo> callback;
    /**
     * 成功后在主线程执行
     */
    public Runnable onSuccess;

    public int getAudioId() {
        // For example, [5, 6] gives 5.
        return chapterIds != null && !chapterIds.isEmpty() ? chapterIds.get(0) : -1;
    }
}
