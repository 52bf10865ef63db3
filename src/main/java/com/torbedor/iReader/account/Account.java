package com.torbedor.iReader.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;

import org.json.JSONObject;

import java.util.UUID;

import account.login.AccountChangeNotifier;
import account.login.LoginType;

/**
 * 当前帐号: user name, nickname, avatar, token (session id), bound phone and zyeid, kept in their
 * own preferences file. Switching to another user notifies the IAccountChangeCallback listeners
 * before and after the change.
 */
public class Account {
    public static final String PREFS_NAME = "com.torbedor.iReader.account";
    /** rgt parameter sent with every account request */
    public static final String RIGHTS = "7";
    /** a token older than this is refreshed */
    public static final long TOKEN_REFRESH_INTERVAL = 7L * 24 * 60 * 60 * 1000;

    private static final String KEY_NAME = "name";
    private static final String KEY_NICK = "nick";
    private static final String KEY_AVATAR = "avatar";
    private static final String KEY_REG_TYPE = "reg_type";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_TOKEN_TIME = "token_time";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_ZYEID = "zyeid";
    private static final String KEY_EXT = "ext";
    private static final String KEY_P1 = "p1";
    private static final String KEY_FIRST_LAUNCH = "first_launch";
    private static final String KEY_LOGIN_TYPE_PREFIX = "login_type_";
    private static final String KEY_AUTH_UID_PREFIX = "auth_uid_";

    private static final Account INSTANCE = new Account();

    private SharedPreferences mSP;
    private boolean mLoaded;
    private boolean mOldUser;
    private String mUserName = "";
    private String mNickName = "";
    private String mAvatar = "";
    private String mUserType = "";
    private String mToken = "";
    private long mTokenTime;
    private String mPhone = "";
    private String mZyeid = "";
    private String mExtInfo = "";
    private String mP1 = "";

    public static Account getInstance() {
        return INSTANCE;
    }

    private synchronized SharedPreferences sp() {
        if (mSP == null) {
            mSP = APP.getAppContext().getSharedPreferences(PREFS_NAME, APP.getPreferenceMode());
        }
        return mSP;
    }

    /**
     * Reads the stored account. The first load on an install records the launch, so isOldUser is
     * false only on the very first run.
     */
    public synchronized void loadAccount(Context context, Runnable onLoaded) {
        if (context != null && mSP == null) {
            mSP = context.getSharedPreferences(PREFS_NAME, APP.getPreferenceMode());
        }
        SharedPreferences sp = sp();
        mUserName = sp.getString(KEY_NAME, "");
        mNickName = sp.getString(KEY_NICK, "");
        mAvatar = sp.getString(KEY_AVATAR, "");
        mUserType = sp.getString(KEY_REG_TYPE, "");
        mToken = sp.getString(KEY_TOKEN, "");
        mTokenTime = sp.getLong(KEY_TOKEN_TIME, 0);
        mPhone = sp.getString(KEY_PHONE, "");
        mZyeid = sp.getString(KEY_ZYEID, "");
        mExtInfo = sp.getString(KEY_EXT, "");
        mP1 = sp.getString(KEY_P1, "");
        if (TextUtils.isEmpty(mP1)) {
            mP1 = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(KEY_P1, mP1).apply();
        }
        mOldUser = sp.contains(KEY_FIRST_LAUNCH);
        if (!mOldUser) {
            sp.edit().putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis()).apply();
        }
        mLoaded = true;
        if (onLoaded != null) {
            onLoaded.run();
        }
    }

    private void ensureLoaded() {
        if (!mLoaded) {
            try {
                loadAccount(null, null);
            } catch (Exception e) {
                // no context yet: stay empty until a later call can read storage
                LOG.e(e);
            }
        }
    }

    /**
     * Stores a login result. A different user name is a switch, reported to the listeners
     * before and after the stored values change.
     */
    public void saveUserInfo(String avatar, String name, String regType, String nick, String token, String phone) {
        ensureLoaded();
        String oldName = mUserName;
        boolean switched = !TextUtils.equals(oldName, name == null ? "" : name);
        if (switched) {
            AccountChangeNotifier.getInstance().notifyBeforeAccountChange(oldName, name);
        }
        synchronized (this) {
            mAvatar = nonNull(avatar);
            mUserName = nonNull(name);
            mUserType = nonNull(regType);
            mNickName = nonNull(nick);
            mToken = nonNull(token);
            mTokenTime = System.currentTimeMillis();
            mPhone = nonNull(phone);
            if (switched) {
                mZyeid = "";
                mExtInfo = "";
            }
            sp().edit().putString(KEY_AVATAR, mAvatar).putString(KEY_NAME, mUserName)
                    .putString(KEY_REG_TYPE, mUserType).putString(KEY_NICK, mNickName)
                    .putString(KEY_TOKEN, mToken).putLong(KEY_TOKEN_TIME, mTokenTime)
                    .putString(KEY_PHONE, mPhone).putString(KEY_ZYEID, mZyeid)
                    .putString(KEY_EXT, mExtInfo).commit();
        }
        if (switched) {
            AccountChangeNotifier.getInstance().notifyAfterAccountChange(oldName, name);
        }
    }

    /**
     * Login data handed over by the web page: a JSON object with the login response fields
     * (name, token, nick, avatar, reg_type, phone, zyeid), optionally wrapped in "body".
     * Returns whether it carried login data (a name) and was saved.
     */
    public boolean setLoginData(String loginData, boolean keepNick) {
        try {
            JSONObject json = new JSONObject(loginData);
            if (json.has("body")) {
                json = json.getJSONObject("body");
            }
            String name = json.optString(KEY_NAME, "");
            if (TextUtils.isEmpty(name)) {
                return false;
            }
            String nick = keepNick && TextUtils.equals(name, getUserName()) ? mNickName : json.optString(KEY_NICK, "");
            saveUserInfo(json.optString(KEY_AVATAR, ""), name, json.optString(KEY_REG_TYPE, ""), nick,
                    json.optString(KEY_TOKEN, ""), json.optString(KEY_PHONE, ""));
            if (json.has(KEY_ZYEID)) {
                setZyeid(json.optString(KEY_ZYEID, ""));
            }
            return true;
        } catch (Exception e) {
            LOG.e(e);
        }
        return false;
    }

    public synchronized void saveLoginType(String account, LoginType type) {
        if (TextUtils.isEmpty(account) || type == null) {
            return;
        }
        sp().edit().putInt(KEY_LOGIN_TYPE_PREFIX + account, type.code).apply();
    }

    /** Clears the user; the install id and first-launch record stay. */
    public void logout() {
        ensureLoaded();
        String oldName = mUserName;
        AccountChangeNotifier.getInstance().notifyBeforeAccountChange(oldName, "");
        synchronized (this) {
            mUserName = mNickName = mAvatar = mUserType = mToken = mPhone = mZyeid = mExtInfo = "";
            mTokenTime = 0;
            sp().edit().remove(KEY_NAME).remove(KEY_NICK).remove(KEY_AVATAR).remove(KEY_REG_TYPE)
                    .remove(KEY_TOKEN).remove(KEY_TOKEN_TIME).remove(KEY_PHONE).remove(KEY_ZYEID)
                    .remove(KEY_EXT).commit();
        }
        AccountChangeNotifier.getInstance().notifyAfterAccountChange(oldName, "");
    }

    /** The server rejected the token: drop it, keep the user, so the next login can refresh it. */
    public synchronized void handleTokenInvalid() {
        ensureLoaded();
        mToken = "";
        mTokenTime = 0;
        sp().edit().remove(KEY_TOKEN).remove(KEY_TOKEN_TIME).commit();
    }

    public synchronized void setZyeid(String zyeid) {
        ensureLoaded();
        mZyeid = nonNull(zyeid);
        sp().edit().putString(KEY_ZYEID, mZyeid).apply();
    }

    public synchronized void updateExtInfo(String ext) {
        ensureLoaded();
        mExtInfo = nonNull(ext);
        sp().edit().putString(KEY_EXT, mExtInfo).apply();
    }

    public void addAccountChangeCallback(IAccountChangeCallback callback) {
        AccountChangeNotifier.getInstance().addListener(callback);
    }

    public void registerAccountChangeCallback(IAccountChangeCallback callback) {
        AccountChangeNotifier.getInstance().addListener(callback);
    }

    public void removeAccountChangeCallback(IAccountChangeCallback callback) {
        AccountChangeNotifier.getInstance().removeListener(callback);
    }

    public String getUserName() {
        ensureLoaded();
        return mUserName;
    }

    public String getUserID() {
        return getUserName();
    }

    public String getNickName() {
        ensureLoaded();
        return mNickName;
    }

    public String getUserAvatar() {
        ensureLoaded();
        return mAvatar;
    }

    public String getUserType() {
        ensureLoaded();
        return mUserType;
    }

    public String getUserPhone() {
        ensureLoaded();
        return mPhone;
    }

    public String getZyeid() {
        ensureLoaded();
        return mZyeid;
    }

    /** The login token; it is also the session id sent as zysid. */
    public String getUserSSID() {
        ensureLoaded();
        return mToken;
    }

    public String getSessionId() {
        return getUserSSID();
    }

    public String getP1() {
        ensureLoaded();
        return mP1;
    }

    public String getDeviceId() {
        return DeviceInfor.getIMEI();
    }

    public String getRights() {
        return RIGHTS;
    }

    public String getAuthUID(String type) {
        return sp().getString(KEY_AUTH_UID_PREFIX + type, "");
    }

    public boolean hasAccount() {
        return !TextUtils.isEmpty(getUserName());
    }

    public boolean hasAccountFirstLoad() {
        if (!mLoaded) {
            loadAccount(null, null);
        }
        return hasAccount();
    }

    public boolean hasUserName() {
        return hasAccount();
    }

    public boolean hasToken() {
        return !TextUtils.isEmpty(getUserSSID());
    }

    public boolean hasZyeid() {
        return !TextUtils.isEmpty(getZyeid());
    }

    public boolean hasZyEid() {
        return hasZyeid();
    }

    /** Logged in: a user name with a token. */
    public boolean isLogin() {
        return hasAccount() && hasToken();
    }

    public boolean isLoggedIn() {
        return isLogin();
    }

    public boolean hasLoggedIn() {
        return isLogin();
    }

    public boolean isLoginValid() {
        return isLogin();
    }

    /** A local account name without a login token. */
    public boolean isTemporary() {
        return hasAccount() && !hasToken();
    }

    public boolean isBindPhone() {
        return !TextUtils.isEmpty(getUserPhone());
    }

    /** Logged in with a bound phone, which is what posting content requires. */
    public boolean isAuthorized() {
        return isLogin() && isBindPhone();
    }

    public boolean checkRealName() {
        return isBindPhone();
    }

    public boolean needRefreshToken() {
        ensureLoaded();
        return hasToken() && System.currentTimeMillis() - mTokenTime > TOKEN_REFRESH_INTERVAL;
    }

    /** True from the second launch on (the first launch is recorded by loadAccount). */
    public boolean isOldUser() {
        ensureLoaded();
        return mOldUser;
    }

    /** New users start on the book store. */
    public boolean needEnterStore() {
        return !isOldUser();
    }

    /** Key byte for the locally scrambled per-user records, derived from the user name. */
    public int getDataKey() {
        return (getUserName().hashCode() & 0x7F) | 0x1;
    }

    /** Sign of a sorted parameter string with the current token as the key. */
    public String getSign(String raw) {
        return MD5.getMD5(nonNull(raw) + getUserSSID());
    }

    public String sign(String raw) {
        return getSign(raw);
    }

    public String getRecryptString(String data) {
        return getSign(data);
    }

    /** usr, rgt, zysid, zyeid and p1 parameters, e.g. "usr=u1&rgt=7&zysid=t&zyeid=&p1=ab". */
    public String getUrlParams() {
        return "usr=" + Uri.encode(getUserName()) + "&rgt=" + RIGHTS + "&zysid=" + Uri.encode(getUserSSID())
                + "&zyeid=" + Uri.encode(getZyeid()) + "&p1=" + Uri.encode(getP1());
    }

    public String getAccountParam() {
        return "usr=" + Uri.encode(getUserName()) + "&rgt=" + RIGHTS;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
