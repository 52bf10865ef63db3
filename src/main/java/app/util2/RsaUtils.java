/*
 * Wraps JCE RSA for signing, verifying, encrypting and decrypting. Keys arrive as Base64 strings
 * and are decoded on every call into a PKCS#8 private key or an X.509 public key; no key or Cipher
 * is kept between calls. generateKeyPair builds a 1024-bit pair in a map, and encodePublicKey and
 * encodePrivateKey turn its entries into the strings the other methods accept. The String methods
 * process data in chunks, use Base64 for ciphertext, and log any exception and return null. The
 * byte-array methods make a single doFinal call and pass exceptions to the caller.
 */
package app.util2;

import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.LOG;

import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * RSA加密
 */
public abstract class RsaUtils {
	/**
	 * 加密算法RSA
	 */
	public static final String ALGORITHM_RSA = "RSA";

	/**
	 * 签名算法
	 */
	public static final String SIGNATURE_ALGORITHM = "MD5withRSA";

	/**
	 * 获取公钥的key
	 */
	public static final String PUBLIC_KEY_MAP_KEY = "RSAPublicKey";

	/**
	 * 获取私钥的key
	 */
	public static final String PRIVATE_KEY_MAP_KEY = "RSAPrivateKey";

	/**
	 * <p>
	 * 用私钥对信息生成数字签名
	 * </p>
	 * 
	 * @param data 待签名数据
	 * @param privateKey 私钥(BASE64编码)
	 * 
	 * @return 数字签名(BASE64编码)
	 * @throws Exception
	 */
	public static String sign(byte[] data, String privateKey) throws Exception {
		byte[] keyBytes = BASE64.decode(privateKey);
		PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(keyBytes);
		KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM_RSA);
		PrivateKey privateK = keyFactory.generatePrivate(pkcs8KeySpec);
		// verify uses the same constant, so a signature made here checks out there against the
		// matching public key.
		Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
		signature.initSign(privateK);
		signature.update(data);
		return BASE64.encode(signature.sign());
	}

	/**
	 * <p>
	 * 校验数字签名
	 * </p>
	 * 
	 * @param data 被签名的数据
	 * @param publicKey 公钥(BASE64编码)
	 * @param sign 数字签名
	 * 
	 * @return 签名是否有效
	 * @throws Exception
	 * 
	 */
	public static boolean verify(byte[] data, String publicKey, String sign) throws Exception {
		byte[] keyBytes = BASE64.decode(publicKey);
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
		KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM_RSA);
		PublicKey publicK = keyFactory.generatePublic(keySpec);
		Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
		signature.initVerify(publicK);
		signature.update(data);
		// A non-matching signature gives false, while a key that fails to decode throws instead.
		return signature.verify(BASE64.decode(sign));
	}

	/**
	 * <p>
	 * 私钥加密
	 * </p>
	 * 
	 * @param data 待加密数据
	 * @param privateKey 密钥
	 * @return 加密数据(BASE64编码)，失败返回null
	 */
	public static String encryptByPrivateKey(String data, String privateKey) {
		try {
			// 对密钥解密
			byte[] keyBytes = BASE64.decode(privateKey);
			// Plaintext is taken as UTF-8, the charset decryptByPrivateKey and decryptByPublicKey
			// use to rebuild the string.
			byte[] dataBytes = data.getBytes("utf-8");
			// 取得私钥
			PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(keyBytes);
			KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM_RSA);
			// 生成私钥
			PrivateKey privateK = keyFactory.generatePrivate(pkcs8KeySpec);
			// 数据加密
			Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());
			// The Cipher is requested by the factory's name "RSA", which leaves mode and padding
			// to the provider default, whereas the decrypt methods name RSA/ECB/PKCS1Padding.
			cipher.init(Cipher.ENCRYPT_MODE, privateK);

			int blockSize = cipher.getBlockSize();

			// When the provider reports a block size of 0, the input is cut into 50-byte chunks.
			if (blockSize == 0) {
				blockSize = 50;
			}

			// 分段加密
			int blockCount = (dataBytes.length - 1) / blockSize + 1;
			// 按加密块加密后块大小分配输出
			byte[] endbuf = new byte[cipher.getOutputSize(blockSize) * blockCount];
			int bufindex = 0;
			int outindex = 0;
			// blockCount rounds up: 120 input bytes with 50-byte chunks give 119 / 50 + 1 = 3
			// chunks of 50, 50 and 20 bytes, and endbuf holds three outputs of getOutputSize(50)
			// bytes, 128 each for a 1024-bit key. Empty data still gives one chunk, because -1 /
			// 50 is 0 in Java.
			for (int index = 0; index < blockCount; index++) {
				if (index < blockCount - 1) {
					// Each non-final chunk moves outindex by the bytes written, so the next
					// ciphertext lands right after it; the final chunk takes every remaining input
					// byte.
					outindex += cipher.doFinal(dataBytes, bufindex, blockSize, endbuf, outindex);
					bufindex += blockSize;
				} else {
					cipher.doFinal(dataBytes, bufindex, dataBytes.length - bufindex, endbuf, outindex);
				}
			}

			// All of endbuf is encoded, so the Base64 covers blockCount times
			// getOutputSize(blockSize) bytes.
			return new String(BASE64.encode(endbuf));
		} catch (Exception e) {
			// Any failure, from a badly encoded key to a chunk the key cannot take, ends here and
			// the method returns null.
			LOG.e(e);
		}
		return null;
	}

	/**
	 * <p>
	 * 公钥加密
	 * </p>
	 * 
	 * @param data 源数据
	 * @param publicKey 公钥(BASE64编码)
	 * 
	 * @return 加密数据(BASE64编码)，失败返回null
	 */
	public static String encryptByPublicKey(String data, String publicKey) {
		// Uses the same chunking as encryptByPrivateKey; only the key is read as an X.509 public
		// key.
		try {
			byte[] keyBytes = BASE64.decode(publicKey);
			byte[] src = data.getBytes("utf-8");
			X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
			KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM_RSA);
			PublicKey puk = keyFactory.generatePublic(x509KeySpec);

			// 对数据加密
			Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());
			cipher.init(Cipher.ENCRYPT_MODE, puk);

			int blockSize = cipher.getBlockSize();

			if (blockSize == 0) {
				blockSize = 50;
			}
			// 分段加密
			int blockCount = (src.length - 1) / blockSize + 1;
			// 按加密块加密后块大小分配输出
			byte[] endbuf = new byte[cipher.getOutputSize(blockSize) * blockCount];
			int bufindex = 0;
			int outindex = 0;
			for (int index = 0; index < blockCount; index++) {
				if (index < blockCount - 1) {
					outindex += cipher.doFinal(src, bufindex, blockSize, endbuf, outindex);
					bufindex += blockSize;
				} else {
					cipher.doFinal(src, bufindex, src.length - bufindex, endbuf, outindex);
				}
			}

			return new String(BASE64.encode(endbuf));
		} catch (Exception e) {
			LOG.e(e);
		}
		return null;
	}

	/**
	 * <p>
	 * 私钥解密
	 * </p>
	 * 
	 * @param data 已加密数据(BASE64编码)
	 * @param privateKey 私钥(BASE64编码)
	 * 
	 * @return 解密后的字符串，失败返回null
	 */
	public static String decryptByPrivateKey(String data, String privateKey) {
		try {
			byte[] src = BASE64.decode(data);
			byte[] keyBytes = BASE64.decode(privateKey);
			PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(keyBytes);
			KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM_RSA);
			PrivateKey privateK = keyFactory.generatePrivate(pkcs8KeySpec);

			// 数据解密
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, privateK);
			// 128 bytes is the ciphertext length of one block under a 1024-bit key, the size
			// generateKeyPair makes.
			int maxBlock = 128;
			int inputLen = src.length;

			// 256 input bytes give 2 blocks, at offsets 0 and 128, and a 256-byte result. 300
			// bytes also give 2, and the second call receives the last 172 bytes. Fewer than 128
			// bytes give 0 blocks, an empty result and an empty string.
			int blockCount = inputLen / maxBlock;
			// Each block decrypts to fewer bytes than it takes in, so zero bytes remain in result
			// after the plaintext.
			byte[] result = new byte[blockCount * maxBlock];
			int offSet = 0;
			int i = 0;

			// 分段解密，最后一段包含剩余的全部数据
			for (int j = 0; j < blockCount; j++) {
				if (j < blockCount - 1) {
					i += cipher.doFinal(src, offSet, maxBlock, result, i);
					offSet += maxBlock;
				} else {
					i += cipher.doFinal(src, offSet, inputLen - offSet, result, i);
				}
			}

			// trim drops characters at or below U+0020, which removes those trailing zeros and
			// also any spaces or control characters at either end of the real text.
			return new String(result, "utf-8").trim();
		} catch (Exception e) {
			LOG.e(e);
		}
		return null;
	}

	/**
	 * <p>
	 * 公钥解密
	 * </p>
	 * 
	 * @param data 已加密数据(BASE64编码)
	 * @param publicKey 公钥(BASE64编码)
	 * 
	 * @return 解密后的字符串，失败返回null
	 */
	public static String decryptByPublicKey(String data, String publicKey) {
		// Mirrors decryptByPrivateKey with an X.509 public key, the counterpart of
		// encryptByPrivateKey.
		try {
			byte[] src = BASE64.decode(data);
			byte[] keyBytes = BASE64.decode(publicKey);
			X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
			KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM_RSA);
			PublicKey publicK = keyFactory.generatePublic(x509KeySpec);
			// 数据解密
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, publicK);
			int maxBlock = 128;
			int inputLen = src.length;
			int blockCount = inputLen / maxBlock;
			byte[] result = new byte[blockCount * maxBlock];
			int offSet = 0;
			int i = 0;

			// 分段解密，最后一段包含剩余的全部数据
			for (int j = 0; j < blockCount; j++) {
				if (j < blockCount - 1) {
					i += cipher.doFinal(src, offSet, maxBlock, result, i);
					offSet += maxBlock;
				} else {
					i += cipher.doFinal(src, offSet, inputLen - offSet, result, i);
				}
			}

			return new String(result, "utf-8").trim();
		} catch (Exception e) {
			LOG.e(e);
		}
		return null;
	}

	/**
	 * <p>
	 * 私钥加密
	 * </p>
	 * 
	 * @param data 待加密数据
	 * @param privateKey 私钥(BASE64编码)
	 *
	 * @return 加密数据
	 * @throws Exception
	 */
	public static byte[] encryptBytesByPrivateKey(byte[] data, String privateKey) throws Exception {
		byte[] keyBytes = BASE64.decode(privateKey);
		PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(keyBytes);
		KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM_RSA);
		PrivateKey privateK = keyFactory.generatePrivate(pkcs8KeySpec);
		Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());
		cipher.init(Cipher.ENCRYPT_MODE, privateK);
		// A single doFinal means data must fit one RSA block; with PKCS#1 v1.5 padding a 1024-bit
		// key takes at most 128 - 11 = 117 bytes.
		byte[] result = cipher.doFinal(data);
		return result;
	}

	/**
	 * <p>
	 * 公钥解密
	 * </p>
	 * 
	 * @param data 已加密数据
	 * @param publicKey 公钥(BASE64编码)
	 *
	 * @return 解密数据
	 * @throws Exception
	 *
	 */
	public static byte[] decryptBytesByPublicKey(byte[] data, String publicKey) throws Exception {
		byte[] keyBytes = BASE64.decode(publicKey);
		X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
		KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM_RSA);
		PublicKey privateK = keyFactory.generatePublic(x509KeySpec);
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, privateK);
		// Same single-block rule: the input is exactly one ciphertext block, 128 bytes for a
		// 1024-bit key.
		byte[] result = cipher.doFinal(data);
		return result;
	}

	/**
	 * <p>
	 * 公钥加密
	 * </p>
	 * 
	 * @param data 源数据
	 * @param publicKey 公钥(BASE64编码)
	 *
	 * @return 加密数据
	 * @throws Exception
	 */
	public static byte[] encryptBytesByPublicKey(byte[] data, String publicKey) throws Exception {
		byte[] keyBytes = BASE64.decode(publicKey);
		X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
		KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM_RSA);
		PublicKey publicK = keyFactory.generatePublic(x509KeySpec);

		// 对数据加密
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, publicK);
		// The result is one ciphertext block, 128 bytes for a 1024-bit key, whatever the input
		// length up to 117 bytes.
		byte[] result = cipher.doFinal(data);
		return result;
	}

	/**
	 * <p>
	 * 私钥解密
	 * </p>
	 * 
	 * @param data 已加密数据
	 * @param privateKey 私钥(BASE64编码)
	 *
	 * @return 解密数据
	 * @throws Exception
	 */
	public static byte[] decryptBytesByPrivateKey(byte[] data, String privateKey) throws Exception {
		byte[] keyBytes = BASE64.decode(privateKey);
		PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(keyBytes);
		KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM_RSA);
		PrivateKey privateK = keyFactory.generatePrivate(pkcs8KeySpec);
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, privateK);
		return cipher.doFinal(data);
	}

	/**
	 * 取得公钥
	 * 
	 * @param keyMap 密钥map
	 *
	 * @return 公钥(BASE64编码)
	 */
	public static String encodePublicKey(Map<String, Object> keyMap) {
		// The cast expects the Key object generateKeyPair stores under this name; a missing entry
		// makes getEncoded throw NullPointerException. An RSA public key encodes as X.509, the
		// format verify and encryptByPublicKey decode.
		Key key = (Key) keyMap.get(PUBLIC_KEY_MAP_KEY);
		return BASE64.encode(key.getEncoded());
	}

	/**
	 * 取得私钥
	 * 
	 * @param keyMap 密钥map
	 *
	 * @return 私钥(BASE64编码)
	 */
	public static String encodePrivateKey(Map<String, Object> keyMap) {
		// An RSA private key encodes as PKCS#8, the format sign and decryptByPrivateKey decode.
		Key key = (Key) keyMap.get(PRIVATE_KEY_MAP_KEY);
		return BASE64.encode(key.getEncoded());
	}

	/**
	 * 初始化密钥
	 * 
	 * @return 包含公钥和私钥的map
	 * @throws Exception
	 */
	public static Map<String, Object> generateKeyPair() throws Exception {
		KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(ALGORITHM_RSA);
		// 1024 bits gives 128-byte blocks, the size the String decrypt methods assume.
		keyPairGen.initialize(1024);
		KeyPair keyPair = keyPairGen.generateKeyPair();
		// 公钥
		RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
		// 私钥
		RSAPrivateKey privateKey = (RSAPrivateKey) keyPair.getPrivate();
		Map<String, Object> keyMap = new HashMap<String, Object>(2);
		keyMap.put(PUBLIC_KEY_MAP_KEY, publicKey);
		keyMap.put(PRIVATE_KEY_MAP_KEY, privateKey);
		return keyMap;
	}
}
