/*
 * Wraps the shelf guide popup. pause and resume only toggle the content view's visibility, so the
 * popup keeps its place on screen. dismiss closes the popup and clears window, after which pause
 * and resume do nothing.
 */
package banner;

import android.view.View;
import android.widget.PopupWindow;

/**
 * 书架引导浮窗：页面暂停时隐藏，恢复时再显示，书架数据变化时关闭
 */
public class BannerHelper {

    public PopupWindow window;
    public boolean paused;

    public BannerHelper(PopupWindow window) {
        this.window = window;
    }

    public void pause() {
        paused = true;
        View content = window == null ? null : window.getContentView();
        if (content != null) {
            content.setVisibility(View.INVISIBLE);
        }
    }

    public void resume() {
        paused = false;
        View content = window == null ? null : window.getContentView();
        if (content != null) {
            content.setVisibility(View.VISIBLE);
        }
    }

    public void dismiss() {
        if (window != null && window.isShowing()) {
            window.dismiss();
        }
        window = null;
    }
}
