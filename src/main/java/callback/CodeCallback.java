package callback;

/**
 * 请求发送验证码
 */
public interface CodeCallback {
    /**
     * @param phone 接收验证码的手机号
     * @param mode  发送方式, 0 为短信
     */
    void onGetCode(String phone, int mode);
}
