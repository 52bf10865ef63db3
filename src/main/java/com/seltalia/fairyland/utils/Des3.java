package com.seltalia.fairyland.utils;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * 3DES(CBC/PKCS5Padding) 加解密，密钥24位，密文为 Base64 字符串
 */
public class Des3 {

    private static final String IV = "01234567";

    public static String encode(String plainText, String secretKey) {
        if (plainText == null || plainText.length() == 0) {
            return "";
        }
        try {
            return Base64.encode(cipher(Cipher.ENCRYPT_MODE, secretKey).doFinal(plainText.getBytes("UTF-8")));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String decode(String encryptText, String secretKey) {
        if (encryptText == null || encryptText.length() == 0) {
            return "";
        }
        try {
            return new String(cipher(Cipher.DECRYPT_MODE, secretKey).doFinal(Base64.decode(encryptText)), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Cipher cipher(int mode, String secretKey) throws Exception {
        DESedeKeySpec spec = new DESedeKeySpec(secretKey.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
        cipher.init(mode, SecretKeyFactory.getInstance("desede").generateSecret(spec),
                new IvParameterSpec(IV.getBytes("UTF-8")));
        return cipher;
    }
}
