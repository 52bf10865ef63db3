/*
 * Splits a payment result string on semicolons and keeps the resultStatus and result values, each
 * taken from between KEY={ and the last closing brace of its part.
 */
package app.pay;

import android.text.TextUtils;

/**
 * 支付宝同步返回的结果串: resultStatus={9000};memo={...};result={...}
 */
public class AlipayResult {
    private String resultStatus;
    private String result;

    public AlipayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        for (String part : rawResult.split(";")) {
            // resultStatus is tested first because it also starts with "result". Any other part
            // starting with "result" goes to valueOf, which returns null unless the part starts
            // with result={.
            if (part.startsWith("resultStatus")) {
                resultStatus = valueOf(part, "resultStatus");
            } else if (part.startsWith("result")) {
                result = valueOf(part, "result");
            }
        }
    }

    private static String valueOf(String part, String key) {
        String prefix = key + "={";
        int end = part.lastIndexOf("}");
        if (!part.startsWith(prefix) || end < prefix.length()) {
            return null;
        }
        return part.substring(prefix.length(), end);
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
