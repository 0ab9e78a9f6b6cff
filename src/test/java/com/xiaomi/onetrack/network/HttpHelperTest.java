/*
 * Pins two HttpHelper rules: sign depends on the keys and values but not on their order and leaves
 * out an entry with an empty key, and checkUrl accepts an empty string.
 */
package com.xiaomi.onetrack.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {
    @Test
    public void signIgnoresOrderAndEmptyKeysAndFollowsValues() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("b", "2");
        params.put("a", "1");
        Map<String, String> reordered = new LinkedHashMap<>();
        reordered.put("a", "1");
        reordered.put("b", "2");
        // The only other difference from params is the order, so equal signatures show that an
        // entry with an empty key is left out of the signature.
        reordered.put("", "left out");
        // Starts as a copy of params; only the value of a then changes, from 1 to 3, so the
        // signatures must differ.
        Map<String, String> changed = new HashMap<>(params);
        changed.put("a", "3");

        assertEquals(HttpHelper.sign(params), HttpHelper.sign(reordered));
        assertNotEquals(HttpHelper.sign(params), HttpHelper.sign(changed));
    }

    @Test
    public void checkUrlPassesAnEmptyUrl() {
        assertTrue(HttpHelper.checkUrl(""));
    }
}
