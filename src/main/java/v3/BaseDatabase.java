/*
 * One-method listener; implementers receive the view that was dragged.
 */
package v3;

import android.view.View;

/**
 * 阅读菜单里跳转进度条拖动结束的回调: progress 为新的进度(页码或万分比).
 */
public interface BaseDatabase {
    void onChangeSeek(View view, int progress);
}
