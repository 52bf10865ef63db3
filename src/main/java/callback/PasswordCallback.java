/*
 * Callback interface handing both the old and the new password to its implementer.
 */
package callback;

/**
 * 通过原密码修改密码
 */
public interface PasswordCallback {
    void onChangePassword(String oldPassword, String newPassword);
}
