/*
 * Runs under Robolectric so that Android classes work in a plain JVM. It gives AppContext the test
 * application, then calls encryption, event caching, request signing, a GET and the event database
 * once each, and prints every result instead of asserting on it.
 */
package com.xiaomi.onetrack;

import com.xiaomi.onetrack.core.AppContext;
import com.xiaomi.onetrack.core.EventCallback;
import com.xiaomi.onetrack.database.EventCache;
import com.xiaomi.onetrack.network.HttpHelper;
import com.xiaomi.onetrack.storage.EventDatabase;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Does the host app's part, then calls each job once and prints what comes back. Run: mvn -B -q test -Dtest=Example */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // Must come first, because everything below that reaches AppContext would otherwise find a
        // null context.
        AppContext.init(RuntimeEnvironment.getApplication());
        String packageName = AppContext.getContext().getPackageName();

        String json = "{\"page\":\"home\",\"seconds\":12}";
        // The encrypted bytes should differ from the JSON, and decrypt should give the JSON back,
        // which is what EventCacheTest asserts.
        byte[] encrypted = EventCache.encrypt(json);
        System.out.println("EventCache.encrypt: " + Arrays.toString(encrypted));
        System.out.println("EventCache.decrypt: " + EventCache.decrypt(encrypted));

        EventCache cache = EventCache.getInstance();
        // Both inserts are handed to the single background thread, so the count and batch printed
        // next may not include them yet.
        cache.enqueueInsert(new EventCallback("app-1", packageName, "open", 1, new JSONObject(json)));
        cache.enqueueInsert(new EventCallback("app-1", packageName, "close", 2, new JSONObject("{\"page\":\"home\"}")));
        System.out.println("EventCache.enqueueInsert: two events handed to the background thread");
        System.out.println("EventCache.count: " + cache.count());
        System.out.println("EventCache.loadBatch: " + cache.loadBatch(2));

        // A TreeMap keeps the parameters in key order. HttpHelperTest shows that the signature
        // does not depend on order anyway.
        Map<String, String> params = new TreeMap<>();
        params.put("appId", "app-1");
        params.put("event", "open");
        System.out.println("HttpHelper.sign: " + HttpHelper.sign(params));
        // Needs a server on localhost:8080; without one, what prints depends on how HttpHelper.get
        // handles a failed connection.
        System.out.println("HttpHelper.get: " + HttpHelper.get("http://localhost:8080/config", params));

        EventDatabase database = EventDatabase.getInstance();
        // Also only queued on the background thread, so loadEvents just below may not see this
        // event yet.
        database.insertAsync(new EventCallback("app-1", packageName, "retry", 0, new JSONObject(json)));
        System.out.println("EventDatabase.insertAsync: handed to the background thread");
        System.out.println("EventDatabase.loadEvents: " + database.loadEvents());
        long now = System.currentTimeMillis();
        // Going by EventDatabaseTest, level 1 waits BackoffPolicy.delayFor(0), which is 60,000 ms.
        // Here no time has passed since the last try, so this prints false.
        System.out.println("EventDatabase.isRetryDue(level 1, just tried): " + database.isRetryDue(now, now, 1));
    }
}
