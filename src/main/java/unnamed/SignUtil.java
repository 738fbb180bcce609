package unnamed;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with a fixed 16-byte key, so AES-128; both sides must share the same key.
 */
public class SignUtil {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final SecretKeySpec KEY = new SecretKeySpec("obretor.push.key".getBytes(UTF8), "AES");

    public static byte[] encryptBytes(String text) {
        return crypt(Cipher.ENCRYPT_MODE, text.getBytes(UTF8));
    }

    public static String decryptBytes(byte[] data) {
        return new String(crypt(Cipher.DECRYPT_MODE, data), UTF8);
    }

    private static byte[] crypt(int mode, byte[] data) {
        try {
            // Padding rounds up to whole 16-byte blocks: 5 bytes encrypt to 16, and 16 bytes to
            // 32.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, KEY);
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
