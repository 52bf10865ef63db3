package app.pay;

import com.torbedor.iReader.app.APP;

import org.json.JSONObject;

/**
 * 一种充值渠道: parse 读服务端给的 Charging 节点, sendResult 发起支付 (结果经 APP 消息 613-631 回到页面)。
 * payType: 1 来自订单, 2 来自充值。
 */
public abstract class BasePayInfo {
    public int payType;

    /** false when the channel's fields are missing; the caller then reports the failure. */
    public abstract boolean parse(JSONObject charging);

    public abstract void sendResult();

    public void showProgress(String msg) {
        APP.showProgressDialog(msg);
    }
}
