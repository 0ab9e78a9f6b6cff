/*
 * Checks EventDatabase.isRetryDue(now, lastTime, level) against BackoffPolicy: level 0 is due at
 * once, level 1 waits delayFor(0), and level 4 is still not due a day later.
 */
package com.xiaomi.onetrack.storage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.xiaomi.onetrack.core.AppContext;
import com.xiaomi.onetrack.upload.BackoffPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventDatabaseTest {
    @Test
    public void retryIsDueAfterTheBackoffOfTheLevelBelow() {
        AppContext.init(RuntimeEnvironment.getApplication());
        EventDatabase database = EventDatabase.getInstance();
        long last = 1_000_000L;
        // delayFor(0) is 60,000 ms, so with last at 1,000,000 the level-1 limit is 1,060,000: at
        // 1,059,999 a retry is not due, at 1,060,000 it is.
        long delay = BackoffPolicy.delayFor(0);

        assertTrue(database.isRetryDue(last, last, 0));
        assertFalse(database.isRetryDue(last + delay - 1, last, 1));
        assertTrue(database.isRetryDue(last + delay, last, 1));
        // A day is 86,400,000 ms. Level 4 lies past the three levels BackoffPolicy has delays for,
        // and the test expects no retry to be due even then.
        assertFalse(database.isRetryDue(last + 24L * 60 * 60 * 1000, last, 4));
    }
}
