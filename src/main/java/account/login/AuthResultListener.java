package account.login;

/**
 * 第三方平台登录（PlatformLoginHelper）的结果回调。三个方法都是可选的: 只关心其中一部分的监听者
 * （如登录页 presenter）不必实现其余的。
 */
public interface AuthResultListener {
    /** 登录请求已发出 */
    default void onLoginStart() {
    }

    /**
     * @param success   登录成功且数据已保存
     * @param errorCode 服务端返回码, 网络失败为 -1
     */
    default void onLoginResult(boolean success, int errorCode) {
    }

    /** 参数不全未发请求, 或结果到达时本请求已被新请求取代 */
    default void onLoginCancel() {
    }
}
