/*
 * Implements IAccountBinder by forwarding calls to the Account singleton, so module code can reach
 * account state through the interface. Most methods pass their arguments and results through
 * unchanged. loadAccount supplies the application instance and a null second argument.
 * getAuthInfo, transact and transactObject ignore their arguments, never touch Account, and return
 * an empty string or null.
 */
package account;

import android.os.Bundle;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.account.IAccountBinder;

public class AccountBinderAdapter implements IAccountBinder {
    @Override
    public void loadAccount() {
        // Uses the application-wide context rather than an activity's, and passes null as the
        // second argument.
        Account.getInstance().loadAccount(IreaderApplication.getInstance(), null);
    }

    @Override
    public boolean hasAccount() {
        return Account.getInstance().hasAccount();
    }

    @Override
    public boolean hasAccountFirstLoad() {
        return Account.getInstance().hasAccountFirstLoad();
    }

    @Override
    public String getUserName() {
        return Account.getInstance().getUserName();
    }

    @Override
    public String getNickName() {
        return Account.getInstance().getNickName();
    }

    @Override
    public boolean hasToken() {
        return Account.getInstance().hasToken();
    }

    @Override
    public String getUserType() {
        return Account.getInstance().getUserType();
    }

    @Override
    public String getUserID() {
        return Account.getInstance().getUserID();
    }

    @Override
    public String getUserSSID() {
        return Account.getInstance().getUserSSID();
    }

    @Override
    public String getUserPhone() {
        return Account.getInstance().getUserPhone();
    }

    @Override
    public String getZyeid() {
        return Account.getInstance().getZyeid();
    }

    @Override
    public boolean hasZyEid() {
        return Account.getInstance().hasZyEid();
    }

    @Override
    public boolean checkRealName() {
        return Account.getInstance().checkRealName();
    }

    @Override
    public void logout() {
        Account.getInstance().logout();
    }

    @Override
    public String getUserAvatar() {
        return Account.getInstance().getUserAvatar();
    }

    @Override
    public String getAuthUID(String type) {
        return Account.getInstance().getAuthUID(type);
    }

    @Override
    public String getAuthInfo(String type) {
        // Always returns an empty string, whatever the type; unlike getAuthUID, Account is not
        // consulted.
        return "";
    }

    @Override
    public String getRecryptString(String data) {
        return Account.getInstance().getRecryptString(data);
    }

    @Override
    public Bundle transact(Bundle params, Callback callback) {
        // Returns null for any params, and callback is never invoked.
        return null;
    }

    @Override
    public Object transactObject(int code, Object params, Callback callback) {
        // Likewise returns null for every code and never invokes callback.
        return null;
    }
}
