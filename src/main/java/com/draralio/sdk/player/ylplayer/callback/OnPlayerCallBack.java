/*
 * Receives playback events from the player engine. YLMultiPlayerEngine always passes taskID as
 * null and never calls onStuckStart or onStuckEnd. Its loop count starts at 1 for the first
 * completed pass.
 */
package com.draralio.sdk.player.ylplayer.callback;

/**
 * 播放状态回调: pager 为播放所在页面(如 PAGE_FEED), taskID 为宿主任务号(可为 null)
 */
public interface OnPlayerCallBack {
    void onStart(String pager, String videoid, String taskID);

    void onStuckStart(String pager, String videoid, String taskID);

    void onPause(String pager, String videoid, String taskID);

    void onStuckEnd(String pager, String videoid, String taskID);

    void onResume(String pager, String videoid, String taskID);

    void onError(String pager, String videoid, String taskID);

    void onComplete(String pager, String videoid, String taskID);

    /** 循环播放时每播完一遍回调一次, num 为已播完的遍数 */
    void onLoopComplete(String pager, String videoID, String taskID, int num);

    void onStop(String pager, String videoid, String taskID);
}
