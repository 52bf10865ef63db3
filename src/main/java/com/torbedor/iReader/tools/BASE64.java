package com.torbedor.iReader.tools;

import android.util.Base64;

/**
 * Standard Base64 (RFC 4648) without line breaks; decode skips whitespace.
 */
public class BASE64 {

    public static String encode(byte[] data) {
        if (data == null) return null;
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String data) {
        if (data == null) return null;
        return Base64.decode(data, Base64.DEFAULT);
    }
}
