/*
 * Runs AES for both directions through one crypt method, which builds a fresh Cipher on each call
 * and uses the given key bytes directly as the AES key.
 */
package com.xiaomi.onetrack.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** AES with the given key (16 bytes for AES-128). */
public class CryptoUtil {
    private static final String ALGORITHM = "AES";

    public static byte[] encrypt(byte[] data, byte[] key) {
        return crypt(Cipher.ENCRYPT_MODE, data, key);
    }

    public static byte[] decrypt(byte[] data, byte[] key) {
        return crypt(Cipher.DECRYPT_MODE, data, key);
    }

    private static byte[] crypt(int mode, byte[] data, byte[] key) {
        try {
            // The bare "AES" name leaves mode and padding to the provider's defaults, so decrypt
            // reads data back only under the same defaults. A key that is not 16, 24 or 32 bytes,
            // or bad padding on decrypt, raises a GeneralSecurityException, which comes back out
            // as an unchecked IllegalStateException.
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(mode, new SecretKeySpec(key, ALGORITHM));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
