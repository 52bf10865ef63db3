/*
 * Process-wide singleton that caches the logged-in user in memory and mirrors it as JSON in
 * Preference. The first getUser reads the stored JSON once, and setUser writes both copies. The
 * login and comment checks are derived from the token and mhash fields.
 */
package com.draralio.sdk.data.user;

import android.text.TextUtils;

import com.draralio.sdk.common.util.Item;
import com.draralio.sdk.common.util.Preference;
import com.google.gson.Gson;

/**
 * 视频 SDK 的登录用户, 由宿主登录后 setUser, 退出时 setUser(null); 保存在 Preference 中
 */
public class YLUser {
    private static final YLUser INSTANCE = new YLUser();
    private User mUser;
    /**
     * Set before the stored JSON is read, so the preference is parsed at most once, even when it
     * is empty.
     */
    private boolean mLoaded;

    public static YLUser getInstance() {
        return INSTANCE;
    }

    public synchronized User getUser() {
        if (!mLoaded) {
            mLoaded = true;
            String json = Preference.instance().getString(Item.PREF_USER_JSON);
            if (!TextUtils.isEmpty(json)) mUser = new Gson().fromJson(json, User.class);
        }
        return mUser;
    }

    public synchronized void setUser(User user) {
        mUser = user;
        mLoaded = true;
        // A null user is stored as an empty string, which getUser later reads as no user.
        Preference.instance().putString(Item.PREF_USER_JSON, user == null ? "" : new Gson().toJson(user));
    }

    public boolean isLogin() {
        User u = getUser();
        // A user whose yltoken is empty counts as logged out.
        return u != null && !TextUtils.isEmpty(u.yltoken);
    }

    /**
     * 已绑定手机号的账号才可评论
     */
    public synchronized boolean isValid() {
        return isLogin() && !TextUtils.isEmpty(getUser().mhash);
    }

    public synchronized String getUserHash() {
        // Returns an empty string when not logged in, so callers need not check for null.
        return isLogin() ? getUser().user_hash : "";
    }

    public String getUserJson() {
        User u = getUser();
        return u == null ? "" : new Gson().toJson(u);
    }

    public static class User {
        private String user_hash;
        private String yltoken;
        private String mhash;

        public User(String userHash, String yltoken, String mhash) {
            this.user_hash = userHash;
            this.yltoken = yltoken;
            this.mhash = mhash;
        }

        public String getYltoken() {
            return yltoken;
        }

        public String getMhash() {
            return mhash;
        }
    }
}
