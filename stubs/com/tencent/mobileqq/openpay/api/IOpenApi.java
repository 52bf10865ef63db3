// Stand-in for the QQ wallet SDK's API handle.
package com.tencent.mobileqq.openpay.api;

import android.content.Intent;

import com.tencent.mobileqq.openpay.data.pay.PayApi;

public interface IOpenApi {
    /** Turns a callback intent into a response for the listener; false when there is none. */
    boolean handleIntent(Intent intent, IOpenApiListener listener);

    boolean isMobileQQSupportApi(String api);

    /** Hands the request to QQ; false when it could not be sent. */
    boolean execApi(PayApi api);
}
