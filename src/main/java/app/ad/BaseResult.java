/*
 * Base of the replies fastjson parses: code starts at -1, and only code 0 counts as success.
 */
package app.ad;

import com.alibaba.fastjson.annotation.JSONField;

public class BaseResult {

    public static final int CODE_SUCCESS = 0;

    public static final int CODE_FAILURE = 1;

    @JSONField(name = "code")
    public int code = -1;

    @JSONField(name = "msg")
    public String message = "";

    public boolean isSuccess() {
        return  code == CODE_SUCCESS;
    }
}
