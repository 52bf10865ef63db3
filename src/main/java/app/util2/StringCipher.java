/*
 * Reversibly scrambles a string by XOR with a 32-byte pad derived from MD5 digests. Encryption
 * picks a four-character prefix from the MD5 of the current time, hashes it with a fixed key to
 * make the pad, Base64-encodes the XOR result and prepends the prefix. The same text therefore
 * gives different output from call to call. Decryption reads the prefix back, rebuilds the same
 * pad and applies the same XOR.
 */
package app.util2;

import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.MD5;

import java.nio.charset.Charset;

/**
 * 字符串加解密
 */
public class StringCipher {

    /**
     * 异或加密
     *
     * @param content 加密或解密内容
     * @param option  操作方式  (0：加密 1：解密)
     * @return 加密时返回密文，解密时返回明文
     */
    public static String xorTransform(String content, int option) {
        if (null == content || "".equals(content)) {
            return "";
        }

        // Ciphertext needs the 4-character prefix plus at least one Base64 character.
        if (1 == option && content.length() <= 4) {
            return "";
        }

        String key = MD5.getMD5(MD5.getMD5(MD5.getMD5("")).substring(16, 32));
        byte[] source;
        String time = Long.toString(System.currentTimeMillis());
        String timeCode = MD5.getMD5(time);
        String result = "";
        String prefix = "";

        if (0 == option) {
            prefix = timeCode.substring(0, 4);
        } else {
            // Any option other than 0 takes the decryption path.
            prefix = content.substring(0, 4);
        }

        byte[] pass = MD5.getMD5(prefix + key).getBytes(Charset.forName("UTF-8"));

        if (0 == option) {// 加密流程
            source = content.getBytes(Charset.forName("UTF-8"));
        } else {// 解密流程
            content = content.substring(4);// 去掉时间因子
            source = BASE64.decode(content);
        }

        // 加密或解密
        if (source == null) {
            // A failed Base64 decode leaves source null and yields an empty string.
            result = "";
        } else {
            for (int i = 0; i < source.length; i++) {
                // XOR is its own inverse, so one loop serves both directions. The index i % 32
                // needs at least 32 pad bytes; for example, byte 33 reuses pass[1].
                source[i] ^= pass[i % 32];
            }

            if (0 == option) {
                result = prefix + BASE64.encode(source);
            } else {
                result = new String(source, Charset.forName("UTF-8"));
            }
        }

        return result;
    }
}
