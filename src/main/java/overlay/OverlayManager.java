/*
 * Process-wide holder of one overlay listener and one permission callback; callers reach it
 * through getInstance and replace either reference with its setters.
 */
package overlay;

/**
 * 悬浮窗（浮层）的单例管理：持有当前页面设置的浮层监听与回调。
 * 页面退出时置空两者，单例便不再引用已结束的 Activity。
 */
public class OverlayManager {

    /** 浮层显示/关闭 */
    public interface OverlayListener {
        void onOverlayChanged(boolean shown);
    }

    /** 浮层权限申请结果 */
    public interface OverlayCallback {
        void onPermissionResult(boolean granted);
    }

    /**
     * volatile makes the instance published inside the lock visible, fully built, to threads that
     * skip the lock on the fast path.
     */
    private static volatile OverlayManager sInstance;

    private OverlayListener mListener;
    private OverlayCallback mCallback;

    public static OverlayManager getInstance() {
        if (sInstance == null) {
            synchronized (OverlayManager.class) {
                // The second check inside the lock stops two threads that both saw null from
                // creating two instances.
                if (sInstance == null) {
                    sInstance = new OverlayManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Each setter replaces the previous reference; passing null releases it.
     */
    public synchronized void setOverlayListener(OverlayListener listener) {
        mListener = listener;
    }

    public synchronized void setOverlayCallback(OverlayCallback callback) {
        mCallback = callback;
    }
}
