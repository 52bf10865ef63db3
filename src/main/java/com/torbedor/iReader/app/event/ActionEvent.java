/*
 * Plain data holder for one action: the constructor sets only the account, and name, password and
 * id are assigned directly on the public fields.
 */
package com.torbedor.iReader.app.event;

/**
 * 一次用户操作（如第三方平台登录）的记录: 账号、操作对象名、凭据及编号。
 * 凭据只给发起方使用, EventDispatcher 不把它转发出去。
 */
public class ActionEvent {
    public String account;
    public String name;
    public String password;
    public long id;

    public ActionEvent(String account) {
        this.account = account;
    }
}
