/*
 * Receives QQ wallet payment results. The activity hands its launch intent, or a later new intent,
 * to the QQ open-pay API. That API calls onOpenResponse, which sends a success or failure
 * broadcast and then closes the activity.
 */
package com.torbedor.iReader.thirdplatform.qqpay.ui;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.mobileqq.openpay.api.IOpenApi;
import com.tencent.mobileqq.openpay.api.IOpenApiListener;
import com.tencent.mobileqq.openpay.api.OpenApiFactory;
import com.tencent.mobileqq.openpay.data.base.BaseResponse;
import com.tencent.mobileqq.openpay.data.pay.PayResponse;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.online.OnlineHelper;

import app.pay.QqWalletChannel;

public class ActivityQQPayResult extends ActivityBase implements IOpenApiListener {
    public IOpenApi openApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openApi =OpenApiFactory.getInstance(this, QqWalletChannel.APP_ID);
        if (openApi != null) {
            openApi.handleIntent(getIntent(), this);
        } else {
            // Without an API instance nothing can be handled, so the activity closes at once.
            finish();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that getIntent returns the latest one.
        setIntent(intent);
        if (openApi != null) {
            openApi.handleIntent(intent, this);
        }
    }

    @Override
    public void onOpenResponse(BaseResponse response) {
        // These defaults mean a null response or a non-PayResponse counts as a failure with result
        // -1.
        int result = -1;
        String errStr = "";
        boolean success = false;
        if (response != null) {
            if (response instanceof PayResponse) {
                PayResponse payResponse = (PayResponse) response;
                result = payResponse.retCode;
                errStr = payResponse.retMsg;
                success = payResponse.isSuccess();
            }
        }
        if (success) {
            Intent intent = new Intent("com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_OK");
            sendBroadcast(intent);
        } else {
            Intent intent = new Intent("com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_FAIL");
            // Result -1011 becomes -9001; -1004 or -1 becomes -9000; any other code becomes -8000.
            // The chosen code is turned into JSON by getPayResultJson and sent with the failure
            // broadcast.
            int msgCode = -8000;
            if (result == -1011) {
                msgCode = -9001;
            } else if (result == -1004 || result == -1) {
                msgCode = -9000;
            }
            intent.putExtra("KEY_PAY_RESULT_JSON", OnlineHelper.getPayResultJson(msgCode));
            sendBroadcast(intent);
        }
        finish();
    }
}
