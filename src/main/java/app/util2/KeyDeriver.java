/*
 * Stretches a seed into a key of any length by chaining SHA-256, where each 32-byte block is the
 * hash of the block before it. For length 40, bytes 0 to 31 are SHA-256(seed) and bytes 32 to 39
 * are the first 8 bytes of SHA-256 of that block; length 0 gives an empty array.
 */
package app.util2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 由种子字节确定地导出定长密钥: SHA-256(种子), 不够长时对上一段再做 SHA-256 续接, 截取前 length 字节
 */
public class KeyDeriver {

    public static byte[] derive(byte[] seed, int length) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] out = new byte[length];
        byte[] block = digest.digest(seed);
        int filled = 0;
        while (filled < length) {
            int n = Math.min(block.length, length - filled);
            System.arraycopy(block, 0, out, filled, n);
            filled += n;
            block = digest.digest(block);
        }
        return out;
    }
}
