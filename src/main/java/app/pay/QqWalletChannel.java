/*
 * Maps a server Charging node onto the QQ pay API's PayApi request. parse fills the fields and may
 * replace the shared static APP_ID. sendResult must follow a successful parse: it first checks
 * that the pay API is available, then sends message 631 before handing the request over. It
 * reports 630 with the unhandled code whenever the request cannot be started.
 */
package app.pay;

import android.text.TextUtils;

import com.tencent.mobileqq.openpay.api.IOpenApi;
import com.tencent.mobileqq.openpay.api.OpenApiFactory;
import com.tencent.mobileqq.openpay.data.pay.PayApi;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.HandlerMessageHelper;

import org.json.JSONObject;

/**
 * QQ 钱包充值: 服务端下单后给出 TokenId 与签名, 交给手机 QQ 支付; 结果由 ActivityQQPayResult
 * 以广播送回 (消息 629 成功 / 630 失败)。手机 QQ 不支持时直接按失败处理。
 */
public class QqWalletChannel extends BasePayInfo {
    /**
     * Set as PayApi.callbackScheme, the scheme through which the payment result comes back to this
     * app.
     */
    public static final String CALLBACK_SCHEME = "qwallet_ireader";
    /** 由服务端下发, ActivityQQPayResult 用它取回调 */
    public static String APP_ID = "";

    public String tokenId;
    public String bargainorId;
    public String nonce;
    public String sig;
    public String sigType;
    public String pubAcc;
    public long timeStamp;

    /**
     * SigType defaults to HMAC-SHA1 and TimeStamp to the current Unix time in seconds. AppId only
     * overwrites APP_ID when present, so a node without it still passes if an earlier node set
     * one. TokenId and Sig are always required.
     */
    @Override
    public boolean parse(JSONObject charging) {
        if (charging == null) {
            return false;
        }
        tokenId = charging.optString("TokenId");
        bargainorId = charging.optString("BargainorId");
        nonce = charging.optString("Nonce");
        sig = charging.optString("Sig");
        sigType = charging.optString("SigType", "HMAC-SHA1");
        pubAcc = charging.optString("PubAcc");
        timeStamp = charging.optLong("TimeStamp", System.currentTimeMillis() / 1000);
        String appId = charging.optString("AppId");
        if (!TextUtils.isEmpty(appId)) {
            APP_ID = appId;
        }
        return !TextUtils.isEmpty(tokenId) && !TextUtils.isEmpty(sig) && !TextUtils.isEmpty(APP_ID);
    }

    @Override
    public void sendResult() {
        IOpenApi api = OpenApiFactory.getInstance(APP.getAppContext(), APP_ID);
        if (api == null || !api.isMobileQQSupportApi("pay")) {
            APP.sendMessage(630, HandlerMessageHelper.getPayResultJson(HandlerMessageHelper.PAY_RESULT_CODE_UNHANDLE));
            return;
        }
        // 631 让当前页面注册结果广播, 再把请求交给手机 QQ
        APP.sendEmptyMessage(631);
        PayApi payApi = new PayApi();
        payApi.appId = APP_ID;
        // The current time in milliseconds serves as this request's serial number.
        payApi.serialNumber = String.valueOf(System.currentTimeMillis());
        payApi.callbackScheme = CALLBACK_SCHEME;
        payApi.tokenId = tokenId;
        payApi.pubAcc = pubAcc;
        payApi.nonce = nonce;
        payApi.timeStamp = timeStamp;
        payApi.bargainorId = bargainorId;
        payApi.sig = sig;
        payApi.sigType = sigType;
        if (!api.execApi(payApi)) {
            APP.sendMessage(630, HandlerMessageHelper.getPayResultJson(HandlerMessageHelper.PAY_RESULT_CODE_UNHANDLE));
        }
    }
}
