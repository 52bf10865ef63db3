package account.login;

/**
 * 登录页的用途, 通过 "LauncherFor" extra 传给 LoginActivity / LoginFragment, 决定展示哪个页面。
 */
public enum LaunchPurpose {
    /** 登录（验证码 / 账号密码） */
    LOGIN,
    /** 修改密码 */
    CHANGE_PWD,
    /** 绑定手机 */
    BIND_PHONE,
    /** 新设备登录, 需用已绑定手机的验证码校验账号（服务端 30054） */
    NEED_VERIFY,
    /** 账号需先绑定手机才能登录（服务端 30055） */
    NEED_BIND
}
