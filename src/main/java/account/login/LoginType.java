/*
 * Maps each login or bind mode to the integer the server uses, with a lookup back.
 */
package account.login;

/**
 * 登录/绑定请求的方式。code 为服务端短信通道等配置里使用的整数值。
 */
public enum LoginType {
    Phone(1),
    TorbedorId(2),
    AuthCode(3),
    Forget(4),
    ChangePwd(5),
    BundPhone(6),
    NeedBindPhone(7),
    NeedVerify(8);

    public final int code;

    LoginType(int code) {
        this.code = code;
    }

    /**
     * 未知的 code 按手机号登录处理
     */
    public static LoginType fromCode(int code) {
        // Linear scan over the values; e.g. fromCode(6) gives BundPhone and fromCode(99) falls
        // back to Phone.
        for (LoginType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return Phone;
    }
}
