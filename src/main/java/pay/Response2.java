/*
 * Static, synchronized once-only gate that turns a billing page outcome into an app message.
 */
package pay;

import com.torbedor.iReader.app.APP;

/**
 * 计费页(充值、订购、订购前登录)的结果：页面关闭前报告一次，已经处理过的结果不再报告
 */
public class Response2 {

    /** 当前计费流程的结果是否已经交回调用方 */
    private static boolean sHandled;

    public static synchronized void setHandled(boolean handled) {
        sHandled = handled;
    }

    /**
     * 计费流程尚未交回结果时，以支付成功(614)/失败(615)消息报告，并记为已处理
     */
    public static synchronized void notifyPayResult(boolean success) {
        // The flag is checked and set inside one synchronized method, so only the first call after
        // setHandled(false) sends a message.
        if (sHandled) {
            return;
        }
        sHandled = true;
        APP.sendMessage(success ? 614 : 615, null);
    }
}
