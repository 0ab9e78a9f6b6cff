/*
 * A singleton built when the class loads: the random UUID text and its SHA-256 hex are made once
 * and never change after that, so each process gets its own pair.
 */
package com.xiaomi.onetrack.crypto;

import java.util.UUID;

/** A key made once at random, and the token derived from it, for the life of the process. */
public class KeyManager {
    private static final KeyManager INSTANCE = new KeyManager();
    private final String[] keys;

    private KeyManager() {
        String key = UUID.randomUUID().toString();
        keys = new String[]{key, DigestUtil.hash(key)};
    }

    public static KeyManager getInstance() {
        return INSTANCE;
    }

    /** The key, then the token. */
    public String[] getKeys() {
        // Returns a copy, so writing into the returned array leaves the held pair as it was.
        return keys.clone();
    }
}
