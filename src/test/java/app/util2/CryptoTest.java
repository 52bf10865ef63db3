/*
 * Checks the crypto helpers with throwaway RSA pairs: AES payloads whose key is wrapped by RSA,
 * RSA signatures, and DES-CBC. Keys move between the helpers as BASE64 text of the encoded key
 * bytes.
 */
package app.util2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.tools.BASE64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 登录、配置校验与绑定信息所用的加解密: 加密的能原样解回, 签名只认原文与配对的公钥 */
@RunWith(RobolectricTestRunner.class)
public class CryptoTest {

    /** 密码登录: 每次新 AES 密钥加密数据, 再以 RSA 公钥包住密钥; 服务端用私钥解出密钥再解数据 */
    @Test
    public void loginPayloadRoundTripsThroughAesAndRsa() throws Exception {
        KeyPair pair = rsaPair();
        // getEncoded() gives X.509 bytes for the public key and PKCS#8 for the private one.
        String pub = BASE64.encode(pair.getPublic().getEncoded());
        String pri = BASE64.encode(pair.getPrivate().getEncoded());
        String aesKey = AesUtil.generateKey();
        assertNotEquals("a new key for each request", aesKey, AesUtil.generateKey());

        String wrappedKey = RsaCrypto.encryptWithPublicKey(aesKey, pub);
        String data = AesUtil.encryptString("{\"password\":\"密码123\"}", aesKey);
        // Only checks that the plain text is not visible in the output.
        assertFalse(data.contains("密码123"));

        String key = RsaCrypto.decryptWithPrivateKey(wrappedKey, pri);
        assertEquals(aesKey, key);
        assertEquals("{\"password\":\"密码123\"}", AesUtil.decryptString(data, key));
        // A wrong key must return some other text; an exception here would fail the test.
        assertNotEquals("a wrong key does not open it", "{\"password\":\"密码123\"}", AesUtil.decryptString(data, AesUtil.generateKey()));
    }

    /** 远程配置与 DNS 配置: 验签通过才采用; 改过的内容、别的密钥签的都拒绝 */
    @Test
    public void signatureIsVerifiedOnlyForTheSignedTextAndItsKey() throws Exception {
        KeyPair pair = rsaPair();
        String pub = BASE64.encode(pair.getPublic().getEncoded());
        String sign = RsaCrypto.sign("{\"dns\":\"a\"}", BASE64.encode(pair.getPrivate().getEncoded()));

        assertTrue(RsaCrypto.verify("{\"dns\":\"a\"}", sign, pub));
        assertFalse(RsaCrypto.verify("{\"dns\":\"b\"}", sign, pub));
        // The public key of a second, unrelated pair.
        assertFalse(RsaCrypto.verify("{\"dns\":\"a\"}", sign, BASE64.encode(rsaPair().getPublic().getEncoded())));
        assertFalse("a malformed signature is a refusal", RsaCrypto.verify("{\"dns\":\"a\"}", "not-base64!", pub));
    }

    /** 第三方绑定信息: DES-CBC 加密, 以同一密钥解回 */
    @Test
    public void bindInfoRoundTripsThroughDesCbc() throws Exception {
        // Both keys are 8 characters, the DES key size, so the second case tests a wrong key, not
        // a bad length.
        byte[] enc = DesUtil.encryptDesCbc("uid=42&nick=读者".getBytes(StandardCharsets.UTF_8), "k3y8byte");
        assertEquals("uid=42&nick=读者", DesUtil.decryptDesBase64(BASE64.encode(enc), "k3y8byte"));
        // As with AES, a wrong key gives other text rather than an exception.
        assertNotEquals("uid=42&nick=读者", DesUtil.decryptDesBase64(BASE64.encode(enc), "other8by"));
    }

    private static KeyPair rsaPair() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        // 1024 bits; each call yields a new pair.
        g.initialize(1024);
        return g.generateKeyPair();
    }
}
