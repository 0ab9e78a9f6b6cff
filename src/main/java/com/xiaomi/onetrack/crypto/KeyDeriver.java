/*
 * Derives a key as the first 16 hex characters of the seed's SHA-256 and caches the last seed and
 * key in static fields guarded by the class lock.
 */
package com.xiaomi.onetrack.crypto;

public class KeyDeriver {
    private static final int KEY_LENGTH = 16;
    private static String lastSeed;
    private static String lastKey;

    /** A 16-character key (AES-128) from the seed; with reuse, the key already derived from that seed is handed back. */
    public static synchronized String derive(String seed, boolean reuse) {
        // The cache only hits on the last seed used. For seeds a, b, a with reuse on, a is hashed
        // twice, because b replaced the cache in between.
        if (reuse && lastKey != null && seed.equals(lastSeed)) {
            return lastKey;
        }
        lastSeed = seed;
        lastKey = DigestUtil.hash(seed).substring(0, KEY_LENGTH);
        return lastKey;
    }
}
