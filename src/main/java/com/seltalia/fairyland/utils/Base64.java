package com.seltalia.fairyland.utils;

/**
 * 标准 Base64 编解码（无换行）
 */
public class Base64 {

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String str) {
        return java.util.Base64.getDecoder().decode(str);
    }
}
