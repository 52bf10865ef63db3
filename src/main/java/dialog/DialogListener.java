package dialog;

/**
 * BaseDialog 被取消时回调，参数是对话框携带的 payload。
 */
public interface DialogListener {
    void onCancelled(Object payload);
}
