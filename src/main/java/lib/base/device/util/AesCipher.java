/*
 * Decrypts Base64 text with AES in CBC mode, using the key passed to decrypt and the iv given to
 * the constructor.
 */
package lib.base.device.util;

import android.util.Base64;

import app.file.LogUtil;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding 解密；密钥和向量取字符串的 UTF-8 字节，密文为 Base64
 */
public class AesCipher {

    public String key;
    public String iv;

    public AesCipher(String key, String iv) {
        this.key = key;
        this.iv = iv;
    }

    /**
     * 解密失败（密钥长度不对、密文不是 Base64、填充错误等）时返回空字符串
     */
    public String decrypt(String cipherText, String key) {
        try {
            // AES needs 16, 24 or 32 key bytes, so a key string of 16 ASCII characters gives
            // AES-128. Any other length fails into the empty-string result.
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
            // CBC needs a 16-byte IV, so iv must encode to exactly 16 UTF-8 bytes.
            IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            byte[] plain = cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogUtil.error("AesCipher", "decrypt failed: " + e);
            return "";
        }
    }
}
