/*
 * Both callbacks get the old and new user names and return a boolean to whoever fires them.
 */
package com.torbedor.iReader.account;

/**
 * 帐号切换回调，切换前后各通知一次
 */
public interface IAccountChangeCallback {
    boolean onBeforeAccountChange(String oldUserName, String newUserName);

    boolean onAfterAccountChange(String oldUserName, String newUserName);
}
