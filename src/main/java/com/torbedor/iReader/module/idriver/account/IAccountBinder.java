/*
 * Declares account queries (user ids, names, phone, avatar, token and auth info) and actions
 * (load, logout) on top of the generic transact calls inherited from IBinder.
 */
package com.torbedor.iReader.module.idriver.account;

import com.torbedor.iReader.module.idriver.IBinder;

/**
 * 账号模块对外的接口(宿主由 AccountBinderAdapter 实现, 经 AccountModule 提供)
 */
public interface IAccountBinder extends IBinder {
    void loadAccount();

    boolean hasAccount();

    boolean hasAccountFirstLoad();

    String getUserName();

    String getNickName();

    boolean hasToken();

    String getUserType();

    String getUserID();

    String getUserSSID();

    String getUserPhone();

    String getZyeid();

    boolean hasZyEid();

    boolean checkRealName();

    void logout();

    String getUserAvatar();

    String getAuthUID(String type);

    String getAuthInfo(String type);

    String getRecryptString(String data);
}
