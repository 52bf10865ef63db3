/*
 * Single callback that BookPlayHelper invokes on the main thread after a reload.
 */
package shelfdata;

/**
 * 书架数据变化回调：后台任务改完书架数据后通知界面重新载入
 */
public interface ShelfCursorData {
    void onChanged();
}
