package account.login;

/**
 * 本地没有账号时, LoginRequirement 申请设备账号的结果回调
 */
public interface LoginCallback {
    void onStart();

    /**
     * @param success   已拿到账号并保存
     * @param errorCode 服务端返回码, 网络失败为 -1
     */
    void onResult(boolean success, int errorCode);
}
