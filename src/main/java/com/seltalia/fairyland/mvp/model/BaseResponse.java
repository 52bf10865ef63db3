/*
 * Generic response envelope; the caller picks T to match each endpoint's data.
 */
package com.seltalia.fairyland.mvp.model;

import java.io.Serializable;

/**
 * 接口统一返回：status 200 表示成功，message 为提示，data 为业务数据
 */
public class BaseResponse<T> implements Serializable {

    public static final int STATUS_OK = 200;
    /** token 失效，需要重新登录 */
    public static final int STATUS_TOKEN_INVALID = 401;

    private int status;
    private String message;
    private T data;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    /**
     * Only 200 counts as success. A 401, or a missing status that stays 0, both count as failure.
     */
    public boolean isSuccess() {
        return status == STATUS_OK;
    }
}
