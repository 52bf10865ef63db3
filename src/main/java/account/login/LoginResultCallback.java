/*
 * Callback receiving a login outcome as a success flag plus a rollback flag.
 */
package account.login;

public interface LoginResultCallback {
    void onResult(boolean success, boolean rollback);
}
