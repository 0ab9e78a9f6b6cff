/*
 * Keeps tracking events in a local SQLite table as encrypted blobs and hands them out in batches.
 * A lazily built singleton owns one DatabaseHelper. Inserts are queued onto DbExecutor and run
 * under a lock on that helper, and deleteByIds takes the same lock. loadBatch reads rows in
 * ORDER_BY order, decrypts them and parses them into a JSONArray until a size cap is reached, and
 * the caller later passes the batch ids to deleteByIds. After each insert or delete, BackoffPolicy
 * is told whether rows remain, and a delayed CleanupTask drops rows past the retention window.
 */
package com.xiaomi.onetrack.database;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteBlobTooBigException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.xiaomi.onetrack.core.AppContext;
import com.xiaomi.onetrack.core.EventCallback;
import com.xiaomi.onetrack.crypto.CryptoUtil;
import com.xiaomi.onetrack.crypto.KeyDeriver;
import com.xiaomi.onetrack.crypto.KeySource;
import com.xiaomi.onetrack.upload.BackoffPolicy;
import com.xiaomi.onetrack.util.EventTimeStore;
import com.xiaomi.onetrack.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventCache {
    private static final String TAG = mimo_1011.s.s.s.d(new byte[]{}, "");
    /**
     * Volatile so that the double-checked locking in init sees a fully built instance.
     */
    private static volatile EventCache instance;
    private static final boolean DEBUG_FLAG = false;

    /**
     * Cap in bytes on one encrypted event: 200 * 1024 = 204,800. A larger event is dropped in
     * insert and never stored.
     */
    private static final int MAX_BLOB_SIZE = 200 * 1024;
    /**
     * Cap on one batch in loadBatch, 300 * 1024 = 307,200, compared against decrypted string
     * lengths in chars, not bytes.
     */
    private static final int MAX_TOTAL_SIZE = 300 * 1024;
    private static final int MAX_RECORDS = 300;
    private static final int RETENTION_DAYS = 7;
    /**
     * Shared by every instance and created when the class loads; registerReceiver hooks it to two
     * intent actions.
     */
    private static BroadcastReceiver receiver = new EventCacheReceiver();

    private DatabaseHelper dbHelper;

    /**
     * Runs once, from init. Besides opening the helper, it posts the cleanup task and registers
     * the receiver, so both happen only when the singleton is first built.
     */
    private EventCache() {
        Context context = AppContext.getContext();
        this.dbHelper = new DatabaseHelper(context);
        scheduleCleanup();
        registerReceiver(context);
    }

    /**
     * Static accessor that lets CleanupTask reach the helper of the cache it was given.
     */
    public static DatabaseHelper getDbHelper(EventCache eventCache) {
        return eventCache.dbHelper;
    }

    private static void registerReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(mimo_1011.s.s.s.d(new byte[]{}, ""));
        intentFilter.addAction(mimo_1011.s.s.s.d(new byte[]{}, ""));
        context.registerReceiver(receiver, intentFilter);
    }

    /**
     * Deletes every row by passing a null where clause; loadBatch calls it when a row is too large
     * for the cursor window. Errors are printed and swallowed.
     */
    private void clearAll() {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete(mimo_1011.s.s.s.d(new byte[]{}, ""), null, null);
            Logger.debug(TAG, mimo_1011.s.s.s.d(new byte[]{}, ""));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns 0 on a query error as well as on an empty table, so deleteByIds reports an empty
     * cache in both cases.
     */
    public long count() {
        try {
            return DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(), mimo_1011.s.s.s.d(new byte[]{}, ""));
        } catch (Exception e) {
            Logger.error(TAG, mimo_1011.s.s.s.d(new byte[]{}, "") + e.getMessage());
            return 0;
        }
    }
    
    public static void insertEvent(EventCache eventCache, EventCallback eventCallback) {
        eventCache.insert(eventCallback);
    }
    
    /**
     * If no instance exists yet, builds one; the constructor reads its context from
     * AppContext.getContext() itself.
     */
    public static EventCache getInstance() {
        if (instance == null) init(AppContext.getAppContext());
        return instance;
    }

    /**
     * Runs on the DbExecutor thread, reached from enqueueInsert. An invalid callback is logged and
     * nothing is written.
     */
    private void insert(EventCallback eventCallback) {
        synchronized (dbHelper) {
            if (!eventCallback.isValid()) {
                Logger.warn(TAG, mimo_1011.s.s.s.d(new byte[]{}, "") + eventCallback.getEventName());
                return;
            }
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put(mimo_1011.s.s.s.d(new byte[]{}, ""), eventCallback.getAppId());
            values.put(mimo_1011.s.s.s.d(new byte[]{}, ""), eventCallback.getPackageName());
            values.put(mimo_1011.s.s.s.d(new byte[]{}, ""), eventCallback.getEventName());
            values.put(mimo_1011.s.s.s.d(new byte[]{}, ""), eventCallback.getPriority());
            values.put(mimo_1011.s.s.s.d(new byte[]{}, ""), System.currentTimeMillis());

            // The size limit is checked after encryption, on the encrypted bytes; an event whose
            // blob exceeds 204,800 bytes is logged and skipped.
            byte[] dataBlob = encrypt(eventCallback.getEventJson().toString());
            if (dataBlob.length > MAX_BLOB_SIZE) {
                Logger.error(TAG, mimo_1011.s.s.s.d(new byte[]{}, ""));
                return;
            }

            values.put(mimo_1011.s.s.s.d(new byte[]{}, ""), dataBlob);
            long rowId = db.insert(mimo_1011.s.s.s.d(new byte[]{}, ""), null, values);
            Logger.debug(TAG, mimo_1011.s.s.s.d(new byte[]{}, "") + rowId);
            // SQLiteDatabase.insert returns -1 on failure, and in that case neither is the event
            // time saved nor is the cache marked non-empty.
            if (rowId != -1) {
                if (Logger.debugEnabled) {
                    Logger.debug(TAG, mimo_1011.s.s.s.d(new byte[]{}, "") + count());
                }

                long time = System.currentTimeMillis();
                // Only for one specific event name is the insert time recorded in EventTimeStore.
                if (mimo_1011.s.s.s.d(new byte[]{}, "").equals(eventCallback.getEventName())) {
                    EventTimeStore.save(time);
                }
                // Tells the upload backoff that at least one row is waiting.
                BackoffPolicy.setCacheEmpty(false);
            }
        }
    }
    
    /**
     * The unlocked test skips the monitor once the instance is built; the locked test stops two
     * threads from both constructing it.
     */
    public static void init(Context context) {
        if (instance == null) {
            synchronized (EventCache.class) {
                if (instance == null) instance = new EventCache();
            }
        }
    }

    /**
     * Returns at once, and the insert happens later on the DbExecutor thread, so callers cannot
     * see whether the event was stored.
     */
    public synchronized void enqueueInsert(final EventCallback cb) {
        DbExecutor.post(new Runnable() {
            @Override
            public void run() {
                insertEvent(EventCache.this, cb);
            }
        });
    }
    
    private static final String ORDER_BY = mimo_1011.s.s.s.d(new byte[]{}, "");
    
    /**
     * Returns null when the table is empty, when the first row's priority is above
     * highestPriority, when no row parses, or on any error. Otherwise the batch holds the parsed
     * events, their count and ids, and a flag taken from the row after the batch.
     */
    public EventBatch loadBatch(int highestPriority) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            cursor = db.query(mimo_1011.s.s.s.d(new byte[] {93, 67, 81, 10, 64, 74}, ""), null, null, null, null, null, ORDER_BY);
            ArrayList<Long> ids = new ArrayList<>();
            long id;
            JSONArray events = new JSONArray();
            long createTime;
            String type;
            int count = 0;
            byte[] dataBlob;
            int priority;
            boolean isHighPrior = true;
            int dataSize = 0;
            String dataStr;
            int idCol = cursor.getColumnIndex(mimo_1011.s.s.s.d(new byte[] {62, 93, 85}, ""));
            int eventTypeCol = cursor.getColumnIndex(mimo_1011.s.s.s.d(new byte[] {87, 64, 73, 80, 5}, ""));
            cursor.getColumnIndex(mimo_1011.s.s.s.d(new byte[] {71, 84, 1, 9, 81, 82, 83}, ""));
            cursor.getColumnIndex(mimo_1011.s.s.s.d(new byte[] {3, 19, 87, 90, 68, 109, 88, 88, 88, 0}, ""));
            int priorityCol = cursor.getColumnIndex(mimo_1011.s.s.s.d(new byte[] {64, 65, 12, 12, 19, 15, 66, 64}, ""));
            int blobCol = cursor.getColumnIndex(mimo_1011.s.s.s.d(new byte[] {93, 88, 69, 88}, ""));
            int createTimeCol = cursor.getColumnIndex(mimo_1011.s.s.s.d(new byte[] {18, 12, 85, 6, 17, 66, 87, 84, 69}, ""));

            while (cursor.moveToNext()) {
                id = cursor.getLong(idCol);
                createTime = cursor.getLong(createTimeCol);
                type = cursor.getString(eventTypeCol);

                dataBlob = cursor.getBlob(blobCol);
                dataStr = null;
                if (dataBlob != null) {
                    // A row with a null blob keeps dataStr null and adds no length to dataSize.
                    dataStr = decrypt(dataBlob);
                }

                // only the first row's priority is checked against the requested one
                if(isHighPrior) {
                    priority = cursor.getInt(priorityCol);
                    // With highestPriority 1, for example, a first row of priority 0 or 1 starts
                    // the batch, while priority 2 makes the method return null without reading
                    // further.
                    if (priority <= highestPriority) {
                        isHighPrior = false;
                    }
                    else {
                        Logger.debug(TAG, mimo_1011.s.s.s.d(new byte[] {127, 91, 22, 16, 4, 5, 89, 75, 81, 22, 67, 87, 87, 20, 70, 16, 8, 9, 68, 80, 65, 28, 56}, "")
                                + highestPriority
                                + mimo_1011.s.s.s.d(new byte[] {104, 72, 70, 3, 12, 20, 69, 77, 21, 23, 6, 91, 90, 22, 2, 69, 21, 20, 95, 86, 71, 12, 23, 65, 8}, "")
                                + priority);
                        return null;
                    }
                }

                // A row whose text fails to parse is logged and its id is not added, so
                // deleteByIds does not remove it along with this batch.
                try {
                    events.put(new JSONObject(dataStr));
                    ids.add(id);

                    ++count;

                } catch (Exception ex) {
                    Logger.error(TAG, mimo_1011.s.s.s.d(new byte[] {28, 19, 72, 19, 82, 66, 68, 86, 71, 69, 73, 18, 28}, ""), ex);
                }

                // Length counts even rows that failed to parse, and the check runs after the row
                // is added, so a batch can pass the cap by one row. Four rows of 100,000 chars sum
                // to 300,000 after the third, below 307,200, and to 400,000 after the fourth,
                // which ends the loop with all four kept.
                dataSize += (dataStr == null ? 0 : dataStr.length());
                if (dataSize >= MAX_TOTAL_SIZE) {
                    Logger.debug(TAG, mimo_1011.s.s.s.d(new byte[] {16, 4, 86, 80, 90, 0, 82, 25, 88, 4, 27, 24, 14, 4, 89, 9, 18}, "") + dataSize);
                    break;
                }

            }

            if(ids.size() <= 0)
                return null;

            // Looks one row past the batch. If the loop ran out, isAfterLast gives true. If it
            // broke on size, moveToNext either fails, also giving true, or lands on the next row,
            // whose priority decides: true when it is above highestPriority.
            if(cursor.isAfterLast() || !cursor.moveToNext()) {
                Logger.debug(TAG, mimo_1011.s.s.s.d(new byte[] {85, 20, 64, 69, 10, 70, 22, 80, 70, 36, 5, 76, 83, 19, 126, 87, 22, 64}, ""));
                isHighPrior = true;
            }
            else {
                priority = cursor.getInt(priorityCol);
                isHighPrior = priority > highestPriority;
            }

            return new EventBatch(events, count, ids, isHighPrior);

        } catch (SQLiteBlobTooBigException e) {
            // A row too big for the cursor window wipes the whole table, and the method returns
            // null.
            Logger.error(TAG, mimo_1011.s.s.s.d(new byte[] {3, 90, 12, 3, 21, 16, 89, 86, 21, 7, 10, 95, 65, 28, 73, 75}, ""), e);
            clearAll();
        } catch (Exception ex) {
            Logger.debug(TAG, "", ex);
        } finally {
            // Runs on every return, including the null returns from inside the loop.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
    
    public void scheduleCleanup() {
        // Posts one CleanupTask with a 1000 ms delay.
        DbExecutor.postDelayed(new CleanupTask(this), 1000L);
    }

    /**
     * Shares the helper lock with insert, so deletes and inserts do not interleave. A null or
     * empty list returns 0 without touching the database, and errors are logged and return 0.
     */
    public int deleteByIds(ArrayList<Long> ids) {
        synchronized (dbHelper) {
            if(ids == null || ids.size() == 0) {
                return 0;
            }

            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                // Initial capacity guess: the first id's character length plus one, times the id
                // count, plus 16. Three ids starting with 100 give (3 + 1) * 3 + 16 = 28, and
                // StringBuilder grows past this if later ids are longer.
                int builderSize = (Long.toString(ids.get(0)).length() + 1) * ids.size() + 16;
                StringBuilder where = new StringBuilder(builderSize);
                where.append(mimo_1011.s.s.s.d(new byte[] {}, ""))
                    .append(mimo_1011.s.s.s.d(new byte[] {}, ""))
                    .append(ids.get(0));

                int count=ids.size();
                // Appends the remaining ids, each preceded by the separator string, starting at
                // index 1 because the first id was added above.
                for (int index=1; index<count; ++index) {
                    where.append(mimo_1011.s.s.s.d(new byte[] {}, "")).append(ids.get(index));
                }
                where.append(mimo_1011.s.s.s.d(new byte[] {}, ""));

                int deleted = db.delete(mimo_1011.s.s.s.d(new byte[] {}, ""), where.toString(), null);

                Logger.debug(TAG, mimo_1011.s.s.s.d(new byte[] {}, "") + deleted);

                // Counts through getInstance rather than this, then sets the backoff's empty flag
                // from the number of rows left.
                long remaining = getInstance().count();
                BackoffPolicy.setCacheEmpty(remaining == 0);

                Logger.debug(TAG, mimo_1011.s.s.s.d(new byte[] {}, "") + remaining);
                return deleted;

            } catch (Exception e) {
                Logger.error(TAG, mimo_1011.s.s.s.d(new byte[] {}, "") + e);
                return 0;
            }
        }
    }
    
    /**
     * Derives the key from the seed on every call. The bytes come from getBytes, and decrypt
     * rebuilds text with new String, both in the platform default charset.
     */
    public static byte[] encrypt(String input) {
        String sk = KeyDeriver.derive(KeySource.getSeed(), true);
        return CryptoUtil.encrypt(input.getBytes(), sk.getBytes());
    }

    /**
     * Reverses encrypt with the same derived key.
     */
    public static String decrypt(byte[] data) {
        String sk = KeyDeriver.derive(KeySource.getSeed(), true);
        byte[] result = CryptoUtil.decrypt(data, sk.getBytes());
        return new String(result);
    }

    /**
     * Opens the database at version 1. SQLiteOpenHelper calls onCreate only when the database does
     * not exist yet, and onUpgrade does nothing.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {
        private static final int DB_VERSION = 1;
        public static final String TABLE_NAME = mimo_1011.s.s.s.d(new byte[]{}, "");
        public static final String COLUMN_ID = mimo_1011.s.s.s.d(new byte[]{}, "");
        public static final String COLUMN_CATEGORY = mimo_1011.s.s.s.d(new byte[]{}, "");
        public static final String COLUMN_DATA = mimo_1011.s.s.s.d(new byte[]{}, "");
        public static final String COLUMN_PRIORITY = mimo_1011.s.s.s.d(new byte[]{}, "");
        public static final String COLUMN_TYPE = mimo_1011.s.s.s.d(new byte[]{}, "");
        public static final String COLUMN_CREATE_TIME = mimo_1011.s.s.s.d(new byte[]{}, "");
        public static final String COLUMN_SIZE = mimo_1011.s.s.s.d(new byte[]{}, "");
        public static final String COLUMN_BLOB = mimo_1011.s.s.s.d(new byte[]{}, "");

        private static final String CREATE_TABLE_SQL = mimo_1011.s.s.s.d(new byte[] {}, "");

        public DatabaseHelper(Context context) {
            super(context, mimo_1011.s.s.s.d(new byte[] {}, ""), null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_SQL);
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
    }

    /** Deletes the events older than RETENTION_DAYS. */
    private static class CleanupTask implements Runnable {
        private final EventCache cache;

        CleanupTask(EventCache cache) {
            this.cache = cache;
        }

        @Override
        public void run() {
            // Cutoff in epoch ms: 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms before now, computed in
            // long from the 24L onward.
            long oldest = System.currentTimeMillis() - RETENTION_DAYS * 24L * 60 * 60 * 1000;
            try {
                SQLiteDatabase db = getDbHelper(cache).getWritableDatabase();
                // Deletes rows whose create time is strictly before the cutoff, which is passed as
                // a bound argument. Failures are only logged.
                int deleted = db.delete(DatabaseHelper.TABLE_NAME, DatabaseHelper.COLUMN_CREATE_TIME + " < ?",
                        new String[]{Long.toString(oldest)});
                Logger.debug(TAG, "old events deleted: " + deleted);
            } catch (Exception e) {
                Logger.error(TAG, "old events not deleted: " + e);
            }
        }
    }

}
