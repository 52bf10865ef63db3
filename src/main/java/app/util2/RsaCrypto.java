/*
 * Wraps RSA encryption, decryption, signing and signature checks for text. Keys arrive as Base64
 * strings, private keys in PKCS#8 form and public keys in X.509 form, and generatePublicKey is the
 * shared step that rebuilds a public key. Every other method catches any exception, logs it and
 * returns null or false, so their failures never reach the caller as exceptions. Text is converted
 * with UTF-8, and ciphertext and signatures are exchanged as Base64, except that
 * decryptWithPublicKey takes raw bytes.
 */
package app.util2;

import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.LOG;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaCrypto {

    public static final String SIGNATURE_ALGORITHM = "SHA1WithRSA";

    public static final String KEY_ALGORITHM = "RSA";

    /**
     * PKCS#1 padding with a single doFinal means each call handles one RSA block. A 2048-bit key
     * takes at most 256 - 11 = 245 plaintext bytes; longer input makes the cipher throw, which the
     * callers turn into null.
     */
    public static final String CIPHER_TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    public static final String CHARSET_NAME = "UTF-8";

    /**
     * 私钥解密
     *
     * @param str        需要解密的内容（经过base64编码）
     * @param privateKey 私钥
     * @return 解密后的内容
     */
    public static String decryptWithPrivateKey(String str, String privateKey) {
        try {
            // Ciphertext is expected as Base64, and the result is decoded as UTF-8; a wrong key or
            // corrupted data throws and yields null.
            byte[] data = BASE64.decode(str);
            // 还原私钥
            PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(BASE64.decode(privateKey));
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
            PrivateKey privateKey1 = keyFactory.generatePrivate(pkcs8KeySpec);

            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, privateKey1);
            byte[] result = cipher.doFinal(data);
            return new String(result, CHARSET_NAME);
        } catch (Exception e) {
            LOG.e(e);
        }
        return null;
    }

    /**
     * 公钥加密
     *
     * @param str       需要加密的明文
     * @param publicKey  公钥
     * @return 加密后的内容
     */
    public static String encryptWithPublicKey(String str, String publicKey) {
        try {
            // 还原公钥
            PublicKey publicKey1 = generatePublicKey(KEY_ALGORITHM, publicKey);

            // 加密数据
            Cipher cp = Cipher.getInstance(CIPHER_TRANSFORMATION);
            cp.init(Cipher.ENCRYPT_MODE, publicKey1);
            // The UTF-8 byte length, not the character count, must fit the block limit; for
            // example, each Chinese character takes three bytes.
            byte[] result = cp.doFinal(str.getBytes(CHARSET_NAME));
            return new String(BASE64.encode(result));
        } catch (Exception e) {
            LOG.e(e);
        }
        return null;
    }

    /**
     * 得到公钥
     *
     * @param algorithm  密钥算法
     * @param publicKey 密钥字符串（经过base64编码）
     * @throws Exception
     */
    public static PublicKey generatePublicKey(String algorithm, String publicKey)
            throws Exception {

        // 通过 X509EncodedKeySpec 的方式还原 publicKey
        X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(BASE64.decode(publicKey));

        // 按指定算法生成公钥
        KeyFactory keyFactory = KeyFactory.getInstance(algorithm);

        // 取公钥匙对象
        PublicKey key = keyFactory.generatePublic(x509EncodedKeySpec);
        // Reached only when decoding and parsing succeed; an earlier failure propagates as an
        // exception instead of being logged, which is why callers wrap this call in try.
        return key;
    }

    /**
     * Signs the UTF-8 bytes of src with SHA1WithRSA and returns the signature in Base64, or null
     * when the key cannot be parsed or signing fails.
     */
    public static String sign(String src, String priKey) {
        try {
            PKCS8EncodedKeySpec encodedKeySpec = new PKCS8EncodedKeySpec(BASE64.decode(priKey));
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PrivateKey privateKey = keyFactory.generatePrivate(encodedKeySpec);
            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initSign(privateKey);
            signature.update(src.getBytes(CHARSET_NAME));
            byte[] signed = signature.sign();
            return BASE64.encode(signed);
        } catch (Exception ex) {
            LOG.e(ex);
        }
        return null;
    }

    /**
     * Takes raw ciphertext bytes rather than Base64, unlike decryptWithPrivateKey, and decrypts
     * with a public key.
     */
    public static String decryptWithPublicKey(byte[] encrypted, String pubKey) {
        try {
            PublicKey publicKey = generatePublicKey(KEY_ALGORITHM, pubKey);
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
            return new String(cipher.doFinal(encrypted), CHARSET_NAME);
        } catch (Exception e) {
            LOG.e(e);
        }
        return null;
    }

    /**
     * Returns false both for a signature that does not match and for any exception, such as
     * malformed Base64 or an unparseable key, so callers cannot tell the two apart.
     */
    public static boolean verify(String info, String sign, String pubKey) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            byte[] encoded = BASE64.decode(pubKey);
            PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(encoded));

            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initVerify(publicKey);
            signature.update(info.getBytes(CHARSET_NAME));
            return signature.verify(BASE64.decode(sign));
        } catch (Exception ex) {
            LOG.e(ex);
        }
        return false;
    }

}
