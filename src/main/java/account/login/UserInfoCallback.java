/*
 * User-info lookup callback: a start hook, a result hook with a Bundle, and key constants.
 */
package account.login;

import android.os.Bundle;

public interface UserInfoCallback {
    void onStart();

    void onResult(boolean success, Bundle result);

    String KEY_ERRNO = "errno";
    String KEY_ERRMSG = "errmsg";
    String KEY_SEX = "sex";
    String KEY_PHONE = "phone";
    String KEY_AVATAR = "avatar";
    String KEY_NICK = "nick";
}
