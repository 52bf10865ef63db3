/*
 * Encrypts and decrypts strings, byte arrays and whole files with AES, taking every key as a
 * Base64 string. Most methods decode that string, pass it through toSecretKey and run AES/CBC,
 * with the same key bytes serving as the initialization vector. Because the IV must match the
 * 16-byte AES block, those methods work only with 16-byte keys. Output from one method is read
 * back by its counterpart with the same key. generateKey and deriveKey produce keys in the Base64
 * form the other methods expect, while decryptEcbBytes uses the default AES transformation and no
 * IV.
 */
package app.util2;

import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 描述 使用AES密钥加密解密字符串内容。
 */

public class AesUtil {

    /**
     * Algorithm name passed to every SecretKeySpec and to KeyGenerator, as distinct from the full
     * transformation below.
     */
    public static final String ALGORITHM = "AES";
    // 默认的加密算法
    public static final String TRANSFORMATION = "AES/CBC/PKCS7Padding";//AES 是加密方式 CBC 是工作模式 PKCS7Padding 是填充模式
    /**
     * 128 bits gives a 16-byte key, which is also the only length the CBC methods accept, since
     * the key doubles as the IV.
     */
    public static final int KEY_SIZE = 128;
    /**
     * Chunk size for the file copy loops; it affects only how often data is moved, not the output.
     */
    public static final int BUFFER_SIZE = 1024;

    /**
     * Passes the platform-default-charset bytes of tokenKey to KeyDeriver.derive with a length of
     * 16, then Base64-encodes the result. Any exception, including a null tokenKey, is logged and
     * turns into a null return, so callers must check for null.
     */
    public static String deriveKey(String tokenKey) {
        try {
            byte[] tmp = KeyDeriver.derive(tokenKey.getBytes(), 16);
            return BASE64.encode(tmp);
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    /**
     * 加密字符串
     *
     * @param content   需要被加密的字符串
     * @param encodeKey 加密需要的密码
     * @return 密文
     * @throws Exception 抛出异常
     */
    public static String encryptString(String content, String encodeKey) throws Exception {
        // Text is encoded as UTF-8 here, but decryptString rebuilds it with the platform default
        // charset, so the round trip holds where that default is UTF-8.
        byte[] data = content.getBytes("utf-8");
        // Going through toSecretKey and getEncoded yields the same decoded bytes. Malformed Base64
        // or a wrong key length surfaces as an exception to the caller.
        byte[] keyBytes = toSecretKey(BASE64.decode(encodeKey)).getEncoded();
        SecretKeySpec skc = new SecretKeySpec(keyBytes, ALGORITHM);
        // The key bytes themselves become the IV, so the same content and key always produce the
        // same ciphertext.
        IvParameterSpec zeroIv = new IvParameterSpec(keyBytes);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, skc, zeroIv);
        // Padding rounds the output up to the next multiple of 16 bytes and always adds at least
        // one byte. For example, 5 bytes become 16 and 16 bytes become 32.
        byte[] ret = cipher.doFinal(data);//加密操作
        return BASE64.encode(ret);
    }

    /**
     * Same steps as encryptString but on raw bytes and without Base64. Its output is read back by
     * decryptBytes.
     */
    public static byte[] encryptBytes(byte[] data, String encodeKey) throws Exception {
        byte[] keyBytes = toSecretKey(BASE64.decode(encodeKey)).getEncoded();
        SecretKeySpec skc = new SecretKeySpec(keyBytes, ALGORITHM);
        IvParameterSpec zeroIv = new IvParameterSpec(keyBytes);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, skc, zeroIv);
        return cipher.doFinal(data);//加密操作
    }

    /**
     * 生成密钥字符串
     *
     * @return 密钥字符串
     */
    public static String generateKey() {
        String keyStr = "";
        try {
            KeyGenerator kgen = KeyGenerator.getInstance(ALGORITHM);
            // Requests a 128-bit key so the Base64 result decodes to the 16 bytes the CBC methods
            // need.
            kgen.init(KEY_SIZE);
            SecretKey key = kgen.generateKey();
            byte[] b = key.getEncoded();
            keyStr = BASE64.encode(b);
        } catch (NoSuchAlgorithmException e) {
            LOG.e(e);
            // If AES key generation is unavailable, falls back to deriving a key from a fixed
            // input. This path therefore gives the same key every time, or null if derivation
            // fails.
            keyStr = AesUtil.deriveKey("");
        }
        return keyStr;
    }

    /**
     * 加密文件
     *
     * @param encodeKey  加密需要的密码
     * @param source     被加密的文件路径
     * @param targetPath 加密后文件(生成的文件路径)
     * @throws Exception
     * @Description 从文件中读取内容加密, 加密完成后存文件, 通过传入文件
     */
    public static boolean encryptFile(String encodeKey, String source, String targetPath) throws Exception {
        File sourceFile = new File(source);
        File targetFile = new File(targetPath);
        // A missing source or a directory makes the method return false without creating anything.
        if (sourceFile.exists() && sourceFile.isFile()) {//如果文件存在
            if (!targetFile.getParentFile().exists()) {
                //如果文件的所在的文件夹不存在
                targetFile.getParentFile().mkdirs();//创建文件所在的文件夹
            }
            // Does nothing if the file already exists. The FileOutputStream below truncates it
            // either way.
            targetFile.createNewFile(); //创建文件
            InputStream in = new FileInputStream(sourceFile);
            OutputStream out = new FileOutputStream(targetFile);
            byte[] keyBytes = toSecretKey(BASE64.decode(encodeKey)).getEncoded();
            SecretKeySpec skc = new SecretKeySpec(keyBytes, ALGORITHM);
            IvParameterSpec zeroIv = new IvParameterSpec(keyBytes);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, skc, zeroIv);//加密开始
            // CipherInputStream encrypts as it is read. The final padded block is produced only
            // when the source reaches its end, so the loop must run until read returns -1.
            InputStream cipherIn = new CipherInputStream(in, cipher);//加密输入流
            byte[] buffer = new byte[BUFFER_SIZE];
            int length = -1;
            while ((length = cipherIn.read(buffer)) != -1) {
                out.write(buffer, 0, length);
                out.flush();
            }
            // By this point all ciphertext, including the padding block, has already been written,
            // so out can close first.
            out.close();
            cipherIn.close();
            in.close();
            return true;
        }
        return false;
    }

    /**
     * 解密字符串
     *
     * @param content   需要被解密的字符串
     * @param decodeKey 解密需要的密码
     * @return 内容明文
     * @throws Exception 抛出异常
     */
    public static String decryptString(String content, String decodeKey) throws Exception {
        // Unlike the other string method, this one catches every failure, logs it and returns null
        // instead of throwing. A wrong key usually shows up as a padding error at doFinal.
        String result = null;
        try {
            byte[] data = BASE64.decode(content);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // Uses the decoded bytes directly, which equals the toSecretKey route the encrypt
            // methods take.
            byte[] keyBytes = BASE64.decode(decodeKey);
            SecretKeySpec skc = new SecretKeySpec(keyBytes, ALGORITHM);
            IvParameterSpec zeroIv = new IvParameterSpec(keyBytes);
            cipher.init(Cipher.DECRYPT_MODE, skc, zeroIv);//解密
            data = cipher.doFinal(data);
            // Decodes with the platform default charset, not the explicit UTF-8 used by
            // encryptString.
            result = new String(data);
        } catch (Exception e) {
            LOG.e(e);
        }
        return result;
    }

    /**
     * Plain AES names the provider's default transformation, which on the standard providers is
     * ECB with PKCS5 padding. No IV is taken, so each 16-byte block decrypts on its own, and CBC
     * output from this class cannot be read here.
     */
    public static byte[] decryptEcbBytes(byte[] src, String decodeKey) throws Exception {
        byte[] keyBytes = toSecretKey(BASE64.decode(decodeKey)).getEncoded();
        SecretKeySpec skc = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skc);//解密
        return cipher.doFinal(src);
    }

    /**
     * 解密文件
     *
     * @param decodeKey  解密需要的密码
     * @param source     被加密的文件路径
     * @param targetPath 解密后文件(生成的文件路径)
     * @Description 从文件中读取内容解密, 解密完成后存文件, 通过传入文件
     */
    public static boolean decryptFile(String decodeKey, String source, String targetPath) {
        // Returns false on a missing source or on any exception, logging the exception rather than
        // throwing.
        File sourceFile = new File(source);
        File targetFile = new File(targetPath);
        InputStream in = null;
        OutputStream out = null;
        try {
            if (sourceFile.exists() && sourceFile.isFile()) {//如果文件存在
                if (!targetFile.getParentFile().exists()) {
                    //如果文件的所在的文件夹不存在
                    targetFile.getParentFile().mkdirs();//创建文件所在的文件夹
                }
                targetFile.createNewFile(); //创建文件
                in = new FileInputStream(sourceFile);
                out = new FileOutputStream(targetFile);
                byte[] keyBytes = toSecretKey(BASE64.decode(decodeKey)).getEncoded();
                SecretKeySpec skc = new SecretKeySpec(keyBytes, ALGORITHM);
                IvParameterSpec zeroIv = new IvParameterSpec(keyBytes);
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                cipher.init(Cipher.DECRYPT_MODE, skc, zeroIv);//解密
                // CipherOutputStream decrypts as bytes are written and holds back the last block
                // until it is closed, when the padding is checked and stripped.
                OutputStream cipherOut = new CipherOutputStream(out, cipher);//解密输出流
                byte[] buffer = new byte[BUFFER_SIZE];
                int r;
                // The loop reads until -1; read returns 0 only for an empty buffer, so it always
                // makes progress.
                while ((r = in.read(buffer)) >= 0) {
                    cipherOut.write(buffer, 0, r);
                    cipherOut.flush();
                }
                // Must close before out, because this close writes the final plaintext block into
                // out. Without it the file would lose its tail.
                cipherOut.close();
                out.close();
                in.close();
                return true;
            }
            return false;
        } catch (FileNotFoundException e) {
            LOG.e(e);
            return false;
        } catch (IOException e) {
            LOG.e(e);
            return false;
        } catch (Exception e) {
            LOG.e(e);
            return false;
        } finally {
            // Closes again whatever the outcome; a second close of a file stream does nothing.
            // When the source check failed, the streams are still null and the resulting exception
            // is caught and logged here.
            try {
                in.close();
            } catch (Exception e) {
                LOG.e(e);
            }
            try {
                out.close();
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }

    /**
     * Inverse of encryptBytes, and it throws instead of returning null. A wrong key or truncated
     * data fails at doFinal.
     */
    public static byte[] decryptBytes(byte[] src, String decodeKey) throws Exception {
        byte[] keyBytes = toSecretKey(BASE64.decode(decodeKey)).getEncoded();
        SecretKeySpec skc = new SecretKeySpec(keyBytes, ALGORITHM);
        IvParameterSpec zeroIv = new IvParameterSpec(keyBytes);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, skc, zeroIv);//解密
        return cipher.doFinal(src);
    }

    /**
     * 转换密钥
     *
     * @param key 二进制密钥
     * @return Key 密钥
     * @throws Exception
     */
    public static Key toSecretKey(byte[] key) throws Exception {
        // Wraps the bytes without any length check; a bad length is rejected later by Cipher.init.
        SecretKey secretKey = new SecretKeySpec(key, ALGORITHM);
        return secretKey;
    }
}
