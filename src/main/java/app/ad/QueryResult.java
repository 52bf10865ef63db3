/*
 * Generic reply with a typed body parsed from "body". Success needs both code 0 and a non-null
 * body.
 */
package app.ad;

import com.alibaba.fastjson.annotation.JSONField;

public class QueryResult<T> extends BaseResult {

    @JSONField(name = "body")
    public T body;

    public QueryResult() {
    }

    @Override
    public boolean isSuccess() {
        return super.isSuccess() && hasBody();
    }

    public boolean hasBody() {
        return body != null;
    }

    @Override
    public String toString() {
        return "QueryResult{" +
                "body=" + body +
                "}";
    }

    /**
     * Copies only code and message, so body stays null and isSuccess on the copy returns false.
     */
    public QueryResult(QueryResult rawResult) {
        this.code = rawResult.code;
        this.message = rawResult.message;
    }
}
