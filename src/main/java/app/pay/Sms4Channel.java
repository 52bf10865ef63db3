/*
 * Sends the server-given command as an SMS to the given number through SmsSender and turns its
 * callback into app messages; parse must succeed before sendResult.
 */
package app.pay;

import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.HandlerMessageHelper;

import org.json.JSONObject;

import app.core.SmsSender;

/**
 * 短信充值: 服务端给出端口号 TailNo 与指令 Command, 由本机发出短信; 扣费由运营商与服务端确认。
 * 短信发出后消息 614, 发送失败消息 615 (带失败 json)。
 */
public class Sms4Channel extends BasePayInfo {
    public String tailNo;
    public String command;

    @Override
    public boolean parse(JSONObject charging) {
        if (charging == null) {
            return false;
        }
        tailNo = charging.optString("TailNo");
        command = charging.optString("Command");
        // Both TailNo and Command are required; a missing key reads as an empty string and fails
        // the check.
        return !TextUtils.isEmpty(tailNo) && !TextUtils.isEmpty(command);
    }

    @Override
    public void sendResult() {
        // Copied to a final local for the callback, so the result carries the type set at send
        // time.
        final int type = payType;
        SmsSender.requestSendSms(tailNo, command, new SmsSender.SmsResultCallback() {
            @Override
            public void onResult(int status, Object extra) {
                if (status == SmsSender.STATUS_SUCCESS) {
                    APP.sendMessage(614, type, 0);
                } else {
                    APP.sendMessage(615, HandlerMessageHelper.getPayResultJson(HandlerMessageHelper.PAY_RESULT_CODE_UNHANDLE));
                }
            }
        }, null, null);
    }
}
