/*
 * Callback interface with one no-argument method for advancing a form.
 */
package callback;

/**
 * 表单的下一步（如“忘记密码”）
 */
public interface NextStepCallback {
    void onNext();
}
