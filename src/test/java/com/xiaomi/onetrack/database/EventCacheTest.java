/*
 * Checks the EventCache round trip: the encrypted bytes must differ from the plain bytes, and
 * decrypting them must give back the exact text.
 */
package com.xiaomi.onetrack.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.xiaomi.onetrack.core.AppContext;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventCacheTest {
    @Test
    public void encryptThenDecryptGivesTheTextBack() {
        AppContext.init(RuntimeEnvironment.getApplication());
        String text = "{\"event\":\"open\",\"count\":2}";

        byte[] encrypted = EventCache.encrypt(text);

        // getBytes uses the platform charset, but the text is all ASCII, so these are the same
        // bytes as its UTF-8 encoding.
        assertFalse(Arrays.equals(text.getBytes(), encrypted));
        assertEquals(text, EventCache.decrypt(encrypted));
    }
}
