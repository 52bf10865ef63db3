/*
 * Keeps the logged-in user's data as string and boolean entries in a PreferencesService taken from
 * the application context, behind one lazily created shared instance. saveUserInfo copies a login
 * response's token and consumer fields into those entries. The getters and setters read or
 * overwrite single entries. userLogout removes most entries and drops the shared instance. Login
 * state is not stored as its own flag: it is whether the is_temp_user entry, written from mobile
 * and openid, is non-empty. Each accessor does nothing and returns null or false when the
 * preference store is null.
 */
package com.seltalia.fairyland.manager;

import android.text.TextUtils;

import com.seltalia.fairyland.MintsApplication;
import com.seltalia.fairyland.mvp.model.UserBean;
import com.seltalia.fairyland.utils.PreferencesService;

/**
 * Description: 用户信息管理
 */
public class UserManager {

    /**
     * Preference keys: a saved value is found only by its exact key string, so renaming a key
     * leaves data saved earlier unread.
     */
    private static final String USER_ID = "userId";
    private static final String TOKEN_ID = "tokenId";
    private static final String CODE_ID = "codeId";
    private static final String REAL_NAME = "realName";
    /**
     * Holds mobile and openid joined together; userIsLogin treats any non-empty value here as
     * logged in, so this key doubles as the login flag.
     */
    private static final String IS_TEMP_USER = "is_temp_user";
    private static final String MOBILE = "mobile";
    private static final String ALIPAY_ACCOUNT = "alipay_account";
    private static final String USER_GOLD = "user_gold";
    private static final String USER_CASH = "user_cash";
    private static final String USER_OLD = "user_old";
    private static final String AD_SHOW_FLAG = "ad_show_flag";
    private static final String GAME_INFO = "game_info";
    private static final String WX_NAME = "wx_name";
    private static final String WX_HEADER = "wx_header";
    private static final String WX_OPENID = "wx_openid";


    /**
     * Shared instance, created on the first getInstance call and set back to null by userLogout.
     */
    private static UserManager _inst;
    private PreferencesService ps;

    public static UserManager getInstance() {
        if (_inst != null) {
            return _inst;
        }
        _inst = new UserManager();
        return _inst;
    }

    private UserManager() {
        init();
    }

    private void init() {
        ps = PreferencesService.getInstance(MintsApplication.getContext());
    }

    /**
     * 保存用户登录信息
     */
    public void saveUserInfo(UserBean userinfo) {
        // userinfo must not be null, since getConsumer is called on it without a check; only the
        // store itself is guarded.
        if (ps == null) {
            return;
        }
        UserBean.ConsumerBean user = userinfo.getConsumer();
        String token = userinfo.getToken();
        // A null token leaves any token saved earlier in place, so a response without a token
        // keeps the old session token.
        if (token != null) {
            ps.putString(TOKEN_ID, token);
        }
        // When the consumer is null, only the token is updated and every other user entry keeps
        // its old value.
        if (user != null) {
            //微信登录和手机号登录为全局登录，记录一个手机号加微信openid
            String mobile = user.getMobile();
            String openid = user.getOpenid();
            // With both mobile and openid empty, the login flag is removed and userIsLogin turns
            // false; otherwise their concatenation is stored, e.g. mobile "m1" and openid "" gives
            // "m1".
            if (TextUtils.isEmpty(mobile) && TextUtils.isEmpty(openid)) {
                ps.removeByKey(IS_TEMP_USER);
            } else {
                ps.putString(IS_TEMP_USER, mobile + openid);
            }
            // pk_id (a long) and coin (an int) are saved as decimal text, e.g. 1024 becomes
            // "1024".
            ps.putString(USER_ID, String.valueOf(user.getPk_id()));
            ps.putString(CODE_ID, user.getIdcode());
            ps.putString(MOBILE, mobile);
            ps.putString(ALIPAY_ACCOUNT, user.getAlipay_account());
            ps.putString(USER_GOLD, String.valueOf(user.getCoin()));
            // The balance is kept as text with two decimals: surplus 3.5 is stored as "3.50".
            ps.putString(USER_CASH, String.format("%.2f", user.getSurplus()));
            // The old-user flag is the inverse of firstSignInApp: a first sign-in stores false,
            // and any later one stores true.
            ps.putBoolean(USER_OLD, !user.isFirstSignInApp());
            ps.putString(WX_NAME, user.getNickName());
            ps.putString(WX_HEADER, user.getHead());
            ps.putString(WX_OPENID, openid);
        }
    }

    /** 用户登录标志(phone/wx) */
    public boolean userIsLogin() {
        if (ps == null) {
            return false;
        }
        // Reads only the flag entry written by saveUserInfo; a saved token or user id alone does
        // not count as logged in.
        return !TextUtils.isEmpty(ps.getString(IS_TEMP_USER));
    }
    /** 获得手机号 */
    public String getMobile() {
        if (ps == null) {
            return null;
        }
        return ps.getString(MOBILE);
    }
    /** 获得用户id */
    public String getUserID() {
        if (ps == null) {
            return null;
        }
        return ps.getString(USER_ID);
    }
    /** 获得tokenid */
    public String getTokenID() {
        if (ps == null) {
            return null;
        }
        return ps.getString(TOKEN_ID);
    }
    /** 获得邀请码 */
    public String getCodeID() {
        if (ps == null) {
            return null;
        }
        return ps.getString(CODE_ID);
    }
    /** 获得实名 */
    public String getRealName() {
        if (ps == null) {
            return null;
        }
        return ps.getString(REAL_NAME);
    }
    /**
     * saveUserInfo never writes REAL_NAME, so this setter is the only place the real name gets
     * stored.
     */
    public void setRealName(String realName) {
        if (ps == null) {
            return;
        }
        ps.putString(REAL_NAME, realName);
    }
    /** 获得新老用户标识 */
    public boolean getUserOld() {
        if (ps == null) {
            return false;
        }
        // A missing entry reads as false, so a user with no saved flag counts as new.
        return ps.getBoolean(USER_OLD, false);
    }
    /** 获得广告显示标识 */
    public boolean getAdShowFlag() {
        if (ps == null) {
            return false;
        }
        return ps.getBoolean(AD_SHOW_FLAG, false);
    }
    /** 设置新老用户标识 */
    public void setUserOld(boolean isOld) {
        if (ps == null) {
            return;
        }
        ps.putBoolean(USER_OLD, isOld);
    }
    /** 获得支付宝信息 */
    public String getAlipayAccount() {
        if (ps == null) {
            return null;
        }
        return ps.getString(ALIPAY_ACCOUNT);
    }
    public void setAlipayAccount(String alipay) {
        if (ps == null) {
            return;
        }
        ps.putString(ALIPAY_ACCOUNT, alipay);
    }
    /** 获得用户金币 */
    public String getUserGold() {
        if (ps == null) {
            return null;
        }
        return ps.getString(USER_GOLD);
    }
    /**
     * Gold is stored as text, the same way saveUserInfo writes it, so callers pass and get back
     * strings, not numbers.
     */
    public void setUserGold(String coin) {
        if (ps == null) {
            return;
        }
        ps.putString(USER_GOLD, coin);
    }
    /** 获得用户现金 */
    public String getUsercash() {
        if (ps == null) {
            return null;
        }
        return ps.getString(USER_CASH);
    }
    /** 游戏信息 */
    public String getGameInfo() {
        if (ps == null) {
            return null;
        }
        return ps.getString(GAME_INFO);
    }
    /** 微信名称 */
    public String getWxName() {
        if (ps == null) {
            return null;
        }
        return ps.getString(WX_NAME);
    }
    /** 微信头像 */
    public String getWxHeader() {
        if (ps == null) {
            return null;
        }
        return ps.getString(WX_HEADER);
    }
    /** 微信openid */
    public String getWxOpenid() {
        if (ps == null) {
            return null;
        }
        return ps.getString(WX_OPENID);
    }

    public void setUsercash(String usercash) {
        if (ps == null) {
            return;
        }
        ps.putString(USER_CASH, usercash);
    }
    /**
     * saveUserInfo does not copy the consumer's game info, so this entry changes only through this
     * setter.
     */
    public void setGameInfo(String gameInfo) {
        if (ps == null) {
            return;
        }
        ps.putString(GAME_INFO, gameInfo);
    }
    public void setWxName(String wxName) {
        if (ps == null) {
            return;
        }
        ps.putString(WX_NAME, wxName);
    }
    public void setWxHeader(String wxHeader) {
        if (ps == null) {
            return;
        }
        ps.putString(WX_HEADER, wxHeader);
    }
    public void setMobile(String Mobile) {
        if (ps == null) {
            return;
        }
        ps.putString(MOBILE, Mobile);
    }
    public void setAdShowFlag(boolean show) {
        if (ps == null) {
            return;
        }
        ps.putBoolean(AD_SHOW_FLAG, show);
    }
    /**
     * 退出登录
     */
    public void userLogout() {
        if (ps == null) {
            return;
        }
        // Removes the session and account entries; MOBILE, CODE_ID, WX_OPENID, AD_SHOW_FLAG and
        // GAME_INFO are left stored and stay readable after logout.
        ps.removeByKey(USER_ID);
        ps.removeByKey(TOKEN_ID);
        ps.removeByKey(REAL_NAME);
        ps.removeByKey(IS_TEMP_USER);
        ps.removeByKey(ALIPAY_ACCOUNT);
        ps.removeByKey(USER_GOLD);
        ps.removeByKey(USER_CASH);
        ps.removeByKey(USER_OLD);
        ps.removeByKey(WX_NAME);
        ps.removeByKey(WX_HEADER);
        // With the shared instance dropped, the next getInstance creates a new UserManager and
        // fetches the store again; references held elsewhere still point at the old instance.
        _inst = null;
    }

}
