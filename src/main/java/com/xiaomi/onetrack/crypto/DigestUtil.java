/*
 * Turns text into its SHA-256 digest, written as 64 lower-case hex characters; KeyDeriver and
 * KeyManager build their values from it.
 */
package com.xiaomi.onetrack.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtil {
    /** The lower-case hex of the text's SHA-256 digest. */
    public static String hash(String text) {
        try {
            // The text is hashed as UTF-8, so the same string gives the same digest on any device;
            // null text throws a NullPointerException.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // %02x writes each byte as two hex digits with the sign dropped, so the byte -1
                // becomes "ff" and 32 bytes give 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // every Java platform has SHA-256
            throw new IllegalStateException(e);
        }
    }
}
