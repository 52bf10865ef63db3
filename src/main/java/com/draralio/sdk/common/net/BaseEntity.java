/*
 * Read-only status fields for response subclasses; with no setters, Gson fills them by reflection.
 */
package com.draralio.sdk.common.net;

/**
 * 接口返回的公共部分: code 为 0 表示成功
 */
public class BaseEntity {
    protected int code;
    protected String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public boolean isOk() {
        return code == 0;
    }
}
