package http;

/**
 * HttpTask 交给回调的结果形式: 原始字节、按响应字符集解码的字符串, 或失败。
 */
public enum ResponseType {
    Bytes, Strings, Error
}
