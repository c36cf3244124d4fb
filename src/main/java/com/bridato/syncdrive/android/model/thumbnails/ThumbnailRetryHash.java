/*
 * Remembers, per URL, an error code the thumbnail server returned, keyed by a CRC32 hex hash of
 * the URL. Error codes with expires set live only in a 30-entry RAM map and lapse after a time
 * window; the others also go to a SQLite table, which persists them. containsUrl checks RAM first
 * and falls back to the database, caching any hit in RAM. Every access runs under the static lock,
 * because the CRC32 instance, the RAM map and the database handle are shared. Each database use
 * re-arms a Handler task that closes the database after 30 idle seconds.
 */
package com.bridato.syncdrive.android.model.thumbnails;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Stores the urls for which the thumbnail server returned an error code, so that the thumbnails of those items are
 * not requested again.
 */
@Singleton
public class ThumbnailRetryHash {

    @Inject
    public ThumbnailRetryHash(Context context, Log log) {
        this.context = context;
        this.log = log;
        this.crc = new CRC32();
        this.handler = new Handler();
        // The map keeps insertion order, not access order, so once a put makes the size 31 the
        // earliest-inserted key is evicted; putting an existing key again does not move it to the
        // end.
        this.ramCache = new LinkedHashMap<String, ThumbnailRetryHash.RamHashData>() {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, RamHashData> eldest) {
                return this.size() > CACHE_SIZE;
            }
        };
    }

    private static final String TAG = "ThumbnailRetryHash";

    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_NAME = "thumbnail.db";

    private static final String TABLE_NAME = "retryHash";

    /**
     * Default lifetime, in milliseconds, of an expiring RAM entry; getErrorCode uses it when
     * passed -1, and containsUrl always uses it.
     */
    private static final long FIFTEEN_MINUTES = 900000;

    private static final long IDLE_INTERVAL = 30000;

    private static final int CACHE_SIZE = 30;

    private static final int ERR_CODE_NO_THUMBNAIL = 400;

    /**
     * Static, so every instance, and the idle close task, serialize on the same monitor.
     */
    static Object lock = new Object();

    final Log log;

    private final Context context;

    private SQLiteDatabase database;

    /**
     * Static and created lazily on first open, so later instances reuse the same helper.
     */
    private static OpenHelper openHelper;

    /**
     * Runs on the handler's thread, so it takes the lock to avoid closing the database while
     * another method is using it.
     */
    private final Runnable cleanupTask = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                closeDatabase();
            }
        }
    };

    private final Handler handler;

    private final CRC32 crc;

    private final Map<String, RamHashData> ramCache;

    /**
     * Returns true only when it had to open the database. Both paths push the idle close back by a
     * full IDLE_INTERVAL, so the database stays open while calls keep arriving less than 30 s
     * apart.
     */
    private boolean openDatabaseIfNeeded() {
        boolean opened = false;
        if (database == null || !database.isOpen()) {
            if (openHelper == null) {
                openHelper = new OpenHelper(context);
            }
            database = openHelper.getWritableDatabase();
            opened = true;
        }

        handler.removeCallbacks(cleanupTask);
        handler.postDelayed(cleanupTask, IDLE_INTERVAL);

        return opened;
    }

    final void closeDatabase() {
        if (database != null && database.isOpen()) {
            log.debug(TAG, "closeDatabase. close");
            database.close();
            database = null;
        }
    }

    /**
     * Must run under the lock, since the CRC32 instance is shared. The result is the unpadded hex
     * of a 32-bit value, so it has at most 8 characters and may have fewer. getBytes uses the
     * platform default charset.
     */
    private String computeCrcHash(final String url) {
        crc.reset();
        crc.update(url.getBytes());
        final String crcHash = Long.toHexString(crc.getValue());
        crc.reset();

        return crcHash;
    }

    /**
     * Returns -1 for an empty URL or a failure, Long.MAX_VALUE for a RAM-only entry, and otherwise
     * the row id from insert.
     */
    public final long insertErrorCode(final String url, final int errCode, final boolean expires) {
        long result;

        if (TextUtils.isEmpty(url)) {
            result = -1;
        } else {
            log.debug(TAG, "insertUrlErrCode(%s): %d", url, errCode);

            synchronized (lock) {
                final String hash = computeCrcHash(url);

                // An expiring entry never touches the database, so it is lost when the process
                // ends or the RAM map evicts it.
                if (expires) {
                    // ram storage
                    this.ramCache.put(hash, new RamHashData(errCode, System.currentTimeMillis(), expires));
                    result = Long.MAX_VALUE;
                } else {
                    openDatabaseIfNeeded();

                    final ContentValues values = new ContentValues();
                    try {
                        values.put(TABLE_NAME_MEMBER_URLHASH,
                                computeCrcHash(url));
                        values.put(TABLE_NAME_MEMBER_ERRCODE, errCode);
                        // Because urlHash is UNIQUE, inserting the same hash again violates the
                        // constraint; SQLiteDatabase.insert then returns -1 instead of throwing,
                        // and the RAM entry below is still refreshed.
                        result = database.insert(TABLE_NAME, null, values);

                        // ram storage
                        this.ramCache.put(hash, new RamHashData(errCode, System.currentTimeMillis(), expires));
                    } catch (Exception e) {
                        result = -1;
                        log.error(TAG, "insertItemHash(%s): %s", url, e);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Only expiring RAM entries count; non-expiring entries and the database are never consulted,
     * so -1 comes back for them. Example: an entry stored at time t and queried at t + 960000 ms
     * with timeMergin -1 gives 960000 > 900000, so it returns -1 and drops the entry.
     */
    public final int getErrorCode(final String url, final long timeMergin) {
        int result;

        if (TextUtils.isEmpty(url)) {
            result = -1;
        } else {

            synchronized (lock) {
                final String hash = computeCrcHash(url);

                // lookup in RAM and calculate time diff.
                long timeDiff = timeMergin == -1 ? FIFTEEN_MINUTES : timeMergin;
                final RamHashData ramHashData = this.ramCache.get(hash);
                if ((ramHashData != null) && ramHashData.expires) {
                    final long now = System.currentTimeMillis();
                    // Math.abs makes a clock moved backwards also count as elapsed time.
                    long diff = Math.abs(now - ramHashData.timestamp);
                    if (diff > timeDiff) {
                        result = -1;
                        this.ramCache.remove(hash);
                    } else {
                        result = ramHashData.errorCode;
                    }
                } else {
                    result = -1;
                }
            }
        }

        return result;
    }

    /**
     * Checks whether the url is known to have no thumbnail (error code 400), first in RAM and then in the database.
     */
    public final boolean containsUrl(final String url, final int errcode) {
        boolean result;

        if (TextUtils.isEmpty(url)) {
            result = false;
        } else {
            synchronized (lock) {
                final String hash = computeCrcHash(url);

                // lookup in RAM and calculate time diff.
                final RamHashData ramHashData = this.ramCache.get(hash);
                // A RAM entry with any other code, such as an expiring 500, does not answer the
                // question, so the lookup falls through to the database.
                if ((ramHashData != null) && (ramHashData.errorCode == ERR_CODE_NO_THUMBNAIL)) {
                    if (!ramHashData.expires) {
                        result = true;
                    } else {
                        final long now = System.currentTimeMillis();
                        long diff = Math.abs(now - ramHashData.timestamp);
                        if (diff > FIFTEEN_MINUTES) {
                            result = false;
                            this.ramCache.remove(hash);
                        } else {
                            result = true;
                        }
                    }
                } else {
                    openDatabaseIfNeeded();

                    Cursor cursor = null;
                    try {
                        final String where = TABLE_NAME_MEMBER_URLHASH + " = ? AND " + TABLE_NAME_MEMBER_ERRCODE
                                + " = ?";
                        // The code is passed as text, but the errCode column has INTEGER affinity,
                        // so SQLite converts "400" to a number before it compares.
                        final String[] selectionArgs = { this.computeCrcHash(url),
                                String.valueOf(ERR_CODE_NO_THUMBNAIL) };

                        cursor = database.query(TABLE_NAME, new String[] { TABLE_NAME_MEMBER_URLHASH,
                                TABLE_NAME_MEMBER_ERRCODE }, where, selectionArgs, null, null, null);

                        if ((cursor != null) && (cursor.getCount() > 0)) {
                            result = true;

                            // put in to ram
                            this.ramCache.put(hash, new RamHashData(ERR_CODE_NO_THUMBNAIL, System.currentTimeMillis(),
                                    false));

                            log.debug(TAG, "%s doesn't have a thumbnail", url);
                        } else {
                            result = false;
                        }
                    } catch (Exception e) {
                        result = false;
                        log.error(TAG, "containsUrl(%s): %s", url, e);
                    } finally {
                        closeCursor(cursor);
                    }
                }
            }
        }

        return result;
    }

    private static void closeCursor(Cursor cursor) {
        if ((cursor != null) && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Clears the database.
     * 
     */
    public final void clearDb() {
        // Empties both stores under the lock and closes the database right away; the pending idle
        // task then finds it closed and does nothing.
        synchronized (lock) {
            this.ramCache.clear();
            try {
                openDatabaseIfNeeded();
                int deleted = database.delete(TABLE_NAME, null, null);
                log.debug(TAG, "deleted: %d", deleted);
            } catch (Exception e) {
                log.errorWithThrowable(TAG, "clearDb, e: %s", e);
            } finally {
                closeDatabase();
            }
        }
    }

    private static final String TABLE_NAME_MEMBER_ID = "id";

    private static final String TABLE_NAME_MEMBER_URLHASH = "urlHash";

    private static final String TABLE_NAME_MEMBER_ERRCODE = "errCode";

    private class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The id column becomes the rowid that insert returns; urlHash is UNIQUE, so each hash
            // has at most one row.
            db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s TEXT UNIQUE, %s INTEGER)",

            TABLE_NAME, TABLE_NAME_MEMBER_ID, TABLE_NAME_MEMBER_URLHASH, TABLE_NAME_MEMBER_ERRCODE));
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Cannot upgrade, so drop everything and recreate.
            log.warning(TAG, "Upgrading database, this will drop tables and recreate.");
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_NAME));
            onCreate(db);
        }
    }

    /**
     * errorCode is the server's code, timestamp is the System.currentTimeMillis() value at the
     * time of storage, and expires chooses between the timed RAM-only path and the persistent one.
     */
    class RamHashData {

        public RamHashData(final int errorCode, final long timestamp, final boolean expires) {
            this.errorCode = errorCode;
            this.timestamp = timestamp;
            this.expires = expires;
        }

        int errorCode;

        boolean expires;

        long timestamp;
    }
}
