package com.torbedor.iReader.exception;

/**
 * 服务端返回的 json 中 code 不为 0。mCode 为该 code (如 50000 表示登录失效), message 为 msg。
 */
public class JSONCodeException extends Exception {
    public int mCode;

    public JSONCodeException(int code, String msg) {
        super(msg);
        mCode = code;
    }
}
