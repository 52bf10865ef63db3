package account.login;

/**
 * 账号检查（拉取 zyeid 等）的回调
 */
public interface AccountCheckCallback {
    void onStart();

    /**
     * @param success   检查通过, 结果已写入 Account
     * @param errorCode 服务端返回码, 网络失败为 -1
     */
    void onResult(boolean success, int errorCode);
}
