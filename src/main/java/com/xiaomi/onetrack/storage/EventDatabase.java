/*
 * Stores event records in a local SQLite table and hands them out in batches. One shared instance,
 * created lazily through init or getInstance, owns a single DatabaseHelper. The methods that touch
 * the database lock on that helper, so these calls run one at a time. getRecordCount is the
 * exception, and deleteAll runs only inside the lock that loadEvents already holds. Records go in
 * through insert, directly or through an InsertTask, and come out through loadEvents, which skips
 * rows whose retry backoff has not passed; deleteByIds, markUploaded and cleanExpired then change
 * or remove rows.
 */
package com.xiaomi.onetrack.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteBlobTooBigException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.xiaomi.onetrack.core.AppContext;
import com.xiaomi.onetrack.core.EventCallback;
import com.xiaomi.onetrack.upload.BackoffPolicy;
import com.xiaomi.onetrack.storage.model.EventRecord;
import com.xiaomi.onetrack.storage.query.QueryResult;
import com.xiaomi.onetrack.storage.task.TaskScheduler;
import com.xiaomi.onetrack.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;

import mimo_1011.text.codec.StringCodec;

public class EventDatabase {
    private static final String TAG = StringCodec.decode(new byte[]{}, "");
    private final DatabaseHelper dbHelper;
    private static final String SORT_ORDER = StringCodec.decode(new byte[]{}, "");
    private static final int MAX_DATA_SIZE = 204800;
    private static final int KEY_LENGTH = 7;
    /**
     * Retry level from which isRetryDue never reports a row as due; cleanExpired also passes it,
     * as the text "4", as its selection argument.
     */
    private static final int MAX_RETRY_LEVEL = 4;
    private static final int MAX_QUERY_COUNT = 100;
    /**
     * Volatile so that the double-checked locking in init publishes a fully built instance to
     * other threads.
     */
    private static volatile EventDatabase sInstance = null;
    private static final int EXPIRE_SECONDS = 300;

    /**
     * Private so instances come only from init; building one creates the helper on the AppContext
     * context and schedules a first cleanup.
     */
    private EventDatabase() {
        this.dbHelper = new DatabaseHelper(AppContext.getContext());
        this.scheduleCleanup();
    }

    /**
     * Static bridge that lets code outside this class run the private insert on a given instance
     * and get back its row id or -1.
     */
    public static long insertRecord(EventDatabase database, EventRecord record) {
        return database.insert(record);
    }

    /**
     * Returns the helper, which is also the lock object; code that uses it directly bypasses that
     * lock unless it synchronizes on the helper itself.
     */
    public static DatabaseHelper getHelper(EventDatabase database) {
        return database.dbHelper;
    }

    /**
     * Opens the events database at version 1 under a name from StringCodec, and runs
     * CREATE_TABLE_SQL when the database file is first created.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {
        private static final int DATABASE_VERSION = 1;
        public static final String COLUMN_ID = StringCodec.decode(new byte[]{}, "");
        public static final String COLUMN_EVENT_NAME = StringCodec.decode(new byte[]{}, "");
        public static final String COLUMN_EVENT_DATA = StringCodec.decode(new byte[]{}, "");
        public static final String COLUMN_TIMESTAMP = StringCodec.decode(new byte[]{}, "");
        public static final String COLUMN_PRIORITY = StringCodec.decode(new byte[]{}, "");
        public static final String COLUMN_STATUS = StringCodec.decode(new byte[]{}, "");
        public static final String COLUMN_RETRY_COUNT = StringCodec.decode(new byte[]{}, "");
        public static final String COLUMN_EXTRA = StringCodec.decode(new byte[]{}, "");
        public static final String COLUMN_SESSION = StringCodec.decode(new byte[]{}, "");
        private static final String CREATE_TABLE_SQL = StringCodec.decode(new byte[]{}, "");

        public DatabaseHelper(Context context) {
            super(context, StringCodec.decode(new byte[]{}, ""), null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_SQL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Falls back to init with the AppContext context, so the first caller on any thread triggers
     * creation and later calls return the same instance.
     */
    public static EventDatabase getInstance() {
        if (null == sInstance) {
            init(AppContext.getContext());
        }

        return sInstance;
    }

    /**
     * The outer check skips the class lock once the instance exists; the inner check stops two
     * threads that both saw null from building two instances.
     */
    public static void init(Context context) {
        if (null == sInstance) {
            synchronized (EventDatabase.class) {
                if (null == sInstance) {
                    sInstance = new EventDatabase();
                }
            }
        }
    }

    /**
     * Moves the insert off the calling thread by handing an InsertTask to TaskScheduler; if
     * scheduling throws, the error is only logged and nothing here invokes the callback.
     */
    public void insertAsync(EventCallback callback) {
        try {
            TaskScheduler.execute(new InsertTask(this, callback));
        } catch (Throwable throwable) {
            Logger.info(TAG, StringCodec.decode(new byte[]{}, "") + throwable.getMessage());
        }

    }

    /**
     * Returns the new row id, or -1 when the record fails isValid, when SQLiteDatabase.insert
     * reports an error, or when anything throws; the row count is logged only in debug mode, since
     * it costs an extra query.
     */
    private long insert(EventRecord record) {
        synchronized (this.dbHelper) {
            try {
                if (!record.isValid()) {
                    Logger.warn(TAG, StringCodec.decode(new byte[]{}, "") + record.getSession());
                    return -1;
                } else {
                    SQLiteDatabase db = this.dbHelper.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put(StringCodec.decode(new byte[]{}, ""), record.getEventName());
                    values.put(StringCodec.decode(new byte[]{}, ""), record.getEventData());
                    values.put(StringCodec.decode(new byte[]{}, ""), record.getSession());
                    values.put(StringCodec.decode(new byte[]{}, ""), record.getTimestamp());
                    values.put(StringCodec.decode(new byte[]{}, ""), record.getExtra());
                    long id = db.insert(StringCodec.decode(new byte[]{}, ""), null, values);
                    Logger.info(TAG, StringCodec.decode(new byte[]{}, "") + id);
                    if (Logger.debugEnabled) {
                        Logger.info(TAG, StringCodec.decode(new byte[]{}, "") + this.getRecordCount());
                    }

                    return id;
                }
            } catch (Throwable throwable) {
                Logger.info(TAG, StringCodec.decode(new byte[]{}, "") + throwable.getMessage());
                return -1L;
            }
        }
    }

    /**
     * Deletes the listed rows and returns how many were removed; a null or empty list, or any
     * exception, yields 0.
     */
    public int deleteByIds(ArrayList<Integer> ids) {
        synchronized (this.dbHelper) {
            try {
                if (ids != null && ids.size() != 0) {
                    SQLiteDatabase db = this.dbHelper.getWritableDatabase();
                    // Capacity is only a hint based on the first id's digit count: for ids [12,
                    // 345, 6] it is (2 + 1) * 3 + 16 = 25, and the builder grows if later ids are
                    // longer.
                    StringBuilder sb = new StringBuilder(((Long.toString(ids.get(0))).length() + 1) * ids.size() + 16);
                    // The where clause is built by hand from the first id, then each further id
                    // behind a separator, then a closing piece; the ids go straight into the text,
                    // with no selection arguments.
                    sb.append(StringCodec.decode(new byte[]{}, "")).append(StringCodec.decode(new byte[]{}, ""));
                    sb.append(ids.get(0));
                    int i = 1;

                    for(int len = ids.size(); i < len; ++i) {
                        sb.append(StringCodec.decode(new byte[]{}, "")).append(ids.get(i));
                    }

                    sb.append(StringCodec.decode(new byte[]{}, ""));
                    int rows = db.delete(StringCodec.decode(new byte[]{}, ""), sb.toString(), null);
                    Logger.info(TAG, StringCodec.decode(new byte[]{}, "") + rows);
                    if (Logger.debugEnabled) {
                        Logger.info(TAG, StringCodec.decode(new byte[]{}, "") + this.getRecordCount());
                    }

                    return rows;
                } else {
                    return 0;
                }
            } catch (Exception exception) {
                Logger.error(TAG, StringCodec.decode(new byte[]{}, "") + exception);
                return 0;
            }
        }
    }

    // Reads up to MAX_QUERY_COUNT events whose retry backoff has elapsed.
    public QueryResult loadEvents() {
        synchronized (this.dbHelper) {
            Cursor cursor = null;

            try {
                SQLiteDatabase db = this.dbHelper.getReadableDatabase();
                // Reads every row in SORT_ORDER and filters in Java, so the batch limit counts
                // only rows that pass the backoff check, not every row scanned.
                cursor = db.query(StringCodec.decode(new byte[]{11, 94, 12, 88, 76, 93, 68}, ""), null, null, null, null, null, SORT_ORDER);
                int idx = cursor.getColumnIndex(StringCodec.decode(new byte[]{60, 94, 6}, ""));
                cursor.getColumnIndex(StringCodec.decode(new byte[]{0, 70, 21, 91, 6}, ""));
                cursor.getColumnIndex(StringCodec.decode(new byte[]{64, 7, 84, 94, 89, 86, 83}, ""));
                cursor.getColumnIndex(StringCodec.decode(new byte[]{87, 18, 85, 10, 65, 59, 88, 88, 88, 0}, ""));
                int timestamp = cursor.getColumnIndex(StringCodec.decode(new byte[]{23, 94, 12, 92, 75, 77, 87, 84, 69}, ""));
                int name = cursor.getColumnIndex(StringCodec.decode(new byte[]{16, 16, 94}, ""));
                int retryCount = cursor.getColumnIndex(StringCodec.decode(new byte[]{70, 80, 91, 5, 59, 2, 89, 76, 91, 17}, ""));
                int data = cursor.getColumnIndex(DatabaseHelper.COLUMN_EVENT_DATA);
                ArrayList<EventRecord> events = new ArrayList<>();
                long now = System.currentTimeMillis();
                int cnt = 0;

                while(cursor.moveToNext()) {
                    // The stored timestamp serves as the time of the last attempt: at retry level
                    // 2, a row is taken only once at least BackoffPolicy.delayFor(1) milliseconds
                    // have passed since it.
                    int count = cursor.getInt(retryCount);
                    long time = cursor.getLong(timestamp);
                    if (!this.isRetryDue(now, time, count)) {
                        continue;
                    }

                    EventRecord record = new EventRecord();
                    record.setEventName(cursor.getString(name));
                    record.setEventData(cursor.getString(data));
                    record.setId(cursor.getInt(idx));
                    record.setTimestamp(time);
                    record.setRetryCount(count);
                    events.add(record);
                    // cnt always equals events.size(); the break leaves the cursor on the last row
                    // taken.
                    ++cnt;
                    if (cnt >= MAX_QUERY_COUNT) {
                        break;
                    }
                }

                // Stays true unless rows were left unread after the batch limit.
                boolean fullQuery = true;
                if (events.size() > 0) {
                    Logger.info(TAG, StringCodec.decode(new byte[]{86, 93, 70, 20, 80, 80, 22, 84, 90, 11, 10, 76, 94, 74, 18, 71, 88, 78, 83, 25, 15}, "") + events.size());
                    // When the loop runs to its natural end, the cursor sits past the last row;
                    // any other position means the loop stopped at MAX_QUERY_COUNT.
                    if (!cursor.isAfterLast()) {
                        fullQuery = false;
                    } else {
                        Logger.info(TAG, StringCodec.decode(new byte[]{86, 70, 74, 22, 11, 74, 22, 80, 70, 36, 5, 76, 80, 65, 116, 4, 23, 76}, ""));
                    }
                }

                return new QueryResult(cnt, events, fullQuery);
            } catch (SQLiteBlobTooBigException blobException) {
                Logger.errorWithCause(TAG, StringCodec.decode(new byte[]{82, 92, 95, 3, 22, 77, 89, 86, 21, 7, 10, 95, 16, 26, 26, 75}, ""), blobException);
                this.deleteAll();
                return null;
            } catch (Exception exception) {
                Logger.infoWithCause(TAG, "", exception);
                return null;
            } finally {
                // The cursor is closed on every path, including the null returns.
                if (cursor != null) {
                    cursor.close();
                }

            }
        }
    }

    /**
     * Runs one statement per id, formatted from StringCodec pieces and the id, inside a single
     * transaction, so either every listed row changes or, if any statement throws, none do.
     */
    public void markUploaded(ArrayList<Integer> ids) {
        synchronized (this.dbHelper) {
            try {
                if (ids != null && ids.size() > 0) {
                    SQLiteDatabase database = null;

                    try {
                        database = this.dbHelper.getWritableDatabase();
                        database.beginTransaction();
                        Iterator<Integer> iterator = ids.iterator();

                        while(iterator.hasNext()) {
                            int id = iterator.next();
                            database.execSQL(String.format(StringCodec.decode(new byte[]{}, ""), StringCodec.decode(new byte[]{}, ""), StringCodec.decode(new byte[]{}, ""), StringCodec.decode(new byte[]{}, ""), StringCodec.decode(new byte[]{}, ""), id));
                        }

                        // Reached only if every execSQL succeeded; without it, endTransaction
                        // rolls the whole batch back.
                        database.setTransactionSuccessful();
                    } catch (Exception exception) {
                        Logger.error(TAG, StringCodec.decode(new byte[]{}, "") + exception.getMessage());
                    } finally {
                        if (database != null) {
                            try {
                                // endTransaction commits or rolls back, then the database is
                                // closed; SQLiteOpenHelper reopens it on the next
                                // getWritableDatabase or getReadableDatabase call.
                                database.endTransaction();
                                database.close();
                            } catch (Exception closeException) {
                                Logger.error(TAG, StringCodec.decode(new byte[]{}, "") + closeException.getMessage());
                            }
                        }

                    }

                }
            } catch (Throwable throwable) {
                Logger.info(TAG, StringCodec.decode(new byte[]{}, "") + throwable.getMessage());
            }
        }
    }

    /**
     * Counts all rows without taking the helper lock; any failure reads as 0.
     */
    public long getRecordCount() {
        try {
            return DatabaseUtils.queryNumEntries(this.dbHelper.getReadableDatabase(), StringCodec.decode(new byte[]{}, ""));
        } catch (Exception exception) {
            Logger.error(TAG, StringCodec.decode(new byte[]{}, "") + exception.getMessage());
            return 0L;
        }
    }

    /**
     * Removes every row; it takes no lock itself and is called only from loadEvents, which already
     * holds the lock.
     */
    private void deleteAll() {
        try {
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();
            db.delete(StringCodec.decode(new byte[]{}, ""), null, null);
            Logger.info(TAG, StringCodec.decode(new byte[]{}, ""));
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    // Levels below MAX_RETRY_LEVEL wait for the backoff delay of the previous level; the others are never due.
    public boolean isRetryDue(long nowTime, long lastRetryTime, int retryLevel) {
        // A level of 0 or below is always due; Math.abs keeps the check working if the clock moved
        // back, so a gap of -5000 ms counts as 5000.
        if (retryLevel <= 0) {
            return true;
        } else if (retryLevel < MAX_RETRY_LEVEL) {
            int retryDelay = BackoffPolicy.delayFor(retryLevel - 1);
            return Math.abs(nowTime - lastRetryTime) >= retryDelay;
        } else {
            return false;
        }
    }

    /**
     * Runs a CleanupTask for this instance through TaskScheduler after a 1000 ms delay; the
     * constructor calls this once.
     */
    public void scheduleCleanup() {
        TaskScheduler.schedule(new CleanupTask(this), 1000L);
    }

    /**
     * Queries first and deletes only when some row matches the selection, with MAX_RETRY_LEVEL as
     * its argument; failures are logged at debug level and the lock is released as the block
     * exits.
     */
    public void cleanExpired() {
        synchronized (this.dbHelper) {
            Cursor cursor = null;

            try {
                SQLiteDatabase db = this.dbHelper.getWritableDatabase();
                String selection = StringCodec.decode(new byte[]{}, "");
                // The same array feeds both the query and the delete, so both apply the same
                // condition.
                String[] args = new String[]{Long.toString(MAX_RETRY_LEVEL)};
                cursor = db.query(StringCodec.decode(new byte[]{}, ""), new String[]{StringCodec.decode(new byte[]{}, "")}, selection, args, null, null, SORT_ORDER);
                if (cursor.getCount() != 0) {
                    int count = db.delete(StringCodec.decode(new byte[]{}, ""), selection, args);
                    Logger.info(TAG, StringCodec.decode(new byte[]{}, "") + count);
                }

                if (Logger.debugEnabled) {
                    Logger.info(TAG, StringCodec.decode(new byte[]{}, "") + this.getRecordCount());
                }
            } catch (Exception exception) {
                Logger.debug(TAG, StringCodec.decode(new byte[]{}, "") + exception);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

            }

        }
    }
}
