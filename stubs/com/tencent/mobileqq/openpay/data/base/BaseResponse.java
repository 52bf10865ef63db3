// Stand-in for the QQ wallet SDK's base response.
package com.tencent.mobileqq.openpay.data.base;

public class BaseResponse {
    public int retCode = -1;
    public String retMsg = "";

    public boolean isSuccess() {
        return retCode == 0;
    }
}
