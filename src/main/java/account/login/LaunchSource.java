package account.login;

/**
 * 登录页的来源, 通过 "LauncherBy" extra 传给 LoginActivity。上报时用 ordinal, 不要调整顺序。
 */
public enum LaunchSource {
    Unknow,
    Person,
    Cloud,
    CloudSync,
    SwitchUser,
    ACCOUNTSAFE,
    AppLock,
    ORDER,
    OnlineShop,
    SEARCH,
    JSBindPhone,
    JSChangePwd
}
