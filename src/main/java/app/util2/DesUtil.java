/*
 * Encrypts and decrypts with DES, taking the key as a string whose bytes form the DES key;
 * DESKeySpec reads the first 8 bytes and throws if there are fewer. encryptDes and
 * encryptDesString use the provider's default DES transformation, while encryptDesCbc and
 * decryptDesBase64 use CBC with PKCS5 padding and the key's UTF-8 bytes as the IV. Only the CBC
 * pair reverses each other here. Every method logs failures and returns null instead of throwing.
 */
package app.util2;

import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.LOG;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * 描    述 使用密钥加密解密字符串内容。
 * @Deprecated DES algorithm is not safe, should not be used.
 */
@Deprecated
public class DesUtil {
	/**
	 * 功能：加密数据。
	 * @param src 数据源
	 * @param key 密钥，长度至少8字节
	 * @return 加密后的数据
	 */
	public static byte[] encryptDes(byte[] src, String key) {
		// Stays null when any Throwable is caught, so null is the only failure signal.
		byte[] retByte = null;
		try {
			// Passed to init as the random source; the default transformation takes no IV.
			SecureRandom sr = new SecureRandom();
			DESKeySpec dks = new DESKeySpec(key.getBytes());
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey securekey = keyFactory.generateSecret(dks);
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.ENCRYPT_MODE, securekey, sr);

			retByte = cipher.doFinal(src);
		} catch (Throwable e) {
			LOG.e(e);
		}

		return retByte;
	}

	/**
	 * Same as encryptDes after encoding ps as UTF-8; the result is raw bytes, not Base64.
	 */
	public static byte[] encryptDesString(String ps, String key) {
		byte[] retByte = null;
		try {
			SecureRandom sr = new SecureRandom();
			DESKeySpec dks = new DESKeySpec(key.getBytes());
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey securekey = keyFactory.generateSecret(dks);

			// Cipher对象实际完成加密操作
			Cipher cipher = Cipher.getInstance("DES");

			// 用密钥初始化Cipher对象
			cipher.init(Cipher.ENCRYPT_MODE, securekey, sr);

			// 现在，获取数据并加密
			retByte = cipher.doFinal(ps.getBytes("utf-8"));
		} catch (Throwable e) {
			LOG.e(e);
		}

		return retByte;
	}

	/**
	 * 功能：解密DES字符串。
	 * <p>使用密钥字符串的字节数据做初始矢量。
	 * @param ps 字符串内容
	 * @param key 加解密需要的密钥
	 * @return 内容明文
	 */
	public static String decryptDesBase64(String ps, String key) {
		String decrypt = null;
		try {
			DESKeySpec dks = new DESKeySpec(key.getBytes());
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey securekey = keyFactory.generateSecret(dks);

			// Cipher对象实际完成解密操作
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");

			// A DES CBC IV must be exactly 8 bytes, so the key string must encode to exactly 8
			// bytes. For example, "abcdefgh" works, while a 9-character key passes DESKeySpec but
			// fails at init.
			IvParameterSpec iv = new IvParameterSpec(key.getBytes("utf-8"));

			// 用密钥初始化Cipher对象
			cipher.init(Cipher.DECRYPT_MODE, securekey, iv);

			// 现在，获取数据并解密
			byte[] arrPs = BASE64.decode(ps);
			// A wrong key or corrupted input normally fails here with a padding error and ends in
			// the null return.
			byte[] arrB = cipher.doFinal(arrPs);

			decrypt = new String(arrB,"utf-8");

		} catch (Exception e) {
			LOG.e(e);
			return null;
		}
		return decrypt;
	}

	/**
	 * 加密数据
	 * <p>使用密钥字符串的字节数据做初始矢量。
	 * @param src 数据
	 * @param key 密钥
	 * @return 密文字节数组
	 */
	public static byte[] encryptDesCbc(byte[] src, String key) {
		// Counterpart of decryptDesBase64 once the caller Base64-encodes this output with the same
		// key.
		byte[] retByte = null;
		try {
			DESKeySpec dks = new DESKeySpec(key.getBytes());
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey securekey = keyFactory.generateSecret(dks);

			// Cipher对象实际完成加密操作
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");

			IvParameterSpec iv = new IvParameterSpec(key.getBytes("utf-8"));

			cipher.init(Cipher.ENCRYPT_MODE, securekey, iv);

			// 现在，获取数据并加密
			retByte = cipher.doFinal(src);
		} catch (Throwable e) {
			LOG.e(e);
		}

		return retByte;
	}
}
