// Stand-in for the QQ wallet SDK's API handle.
package com.tencent.mobileqq.openpay.api;

import android.content.Intent;

public interface IOpenApi {
    /** Turns a callback intent into a response for the listener; false when there is none. */
    boolean handleIntent(Intent intent, IOpenApiListener listener);
}
