package com.seltalia.fairyland.utils;

import java.security.MessageDigest;

/**
 * MD5 摘要，输出32位小写十六进制
 */
public class MD5 {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String GetMD5Code(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            char[] out = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                out[i * 2] = HEX[(digest[i] >> 4) & 0x0f];
                out[i * 2 + 1] = HEX[digest[i] & 0x0f];
            }
            return new String(out);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
