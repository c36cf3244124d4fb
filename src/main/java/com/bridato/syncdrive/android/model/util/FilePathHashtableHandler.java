/*
 * Keeps a persistent set of pending files in SQLite. Each DescriptionItem is identified by the
 * CRC32 hex of its local path and tagged with an integer type. Every public method takes the
 * static lock, opens the database through the shared open helper, runs its query, insert or
 * delete, and closes the database in a finally block, so no connection stays open between calls.
 * The CRC32 instance and the database field are shared state guarded by that lock. Most failures
 * are logged and returned as false, 0, -1 or a partial count rather than thrown.
 */
package com.bridato.syncdrive.android.model.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionHelper;

import java.util.List;
import java.util.zip.CRC32;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FilePathHashtableHandler {
    private static final String TAG = "FilePathHashtableHandler";

    private final Context context;
    /**
     * Reused for every hash. The lock keeps concurrent calls from interleaving its reset, update
     * and read.
     */
    private final CRC32 crc;
    /**
     * Open only while a public method runs, and closed and nulled in each method's finally block.
     */
    private       SQLiteDatabase database;
    /**
     * Static, so the first instance to open the database fixes the helper's context and the
     * handler whose log onUpgrade writes to.
     */
    private static FilePathHashtableHandler$OpenHelper openHelper;
    private final LocalDescriptionHelper descriptionHelper;
    /**
     * Package-visible so the open helper can log upgrades.
     */
    final Log log;
    /**
     * Static, so database work is serialized across all instances, matching the static helper.
     */
    private static Object lock = new Object();




    @Inject
    public FilePathHashtableHandler(Context context, LocalDescriptionHelper descriptionHelper, Log log) {
        this.context = context;
        this.descriptionHelper = descriptionHelper;
        this.log = log;
        this.crc = new CRC32();
    }
    /**
     * Opens the writable database only when the field is null or closed. It returns true only when
     * it actually opened one, and callers ignore the result. It must run under the lock because it
     * reads and writes shared fields.
     */
    private boolean openDatabase() {
        boolean ret = false;

        if ( database == null || !database.isOpen() ) {
            if (openHelper == null) {
                openHelper = new FilePathHashtableHandler$OpenHelper(this,context);
            }
            database = openHelper.getWritableDatabase();
            ret = true;
        }
        return ret;
    }

    /**
     * Nulling the field after closing makes the next openDatabase reopen through the helper.
     */
    private void closeDatabase() {
        if ( database != null && database.isOpen() ) {
            database.close();
            database = null;
        }
    }

    // CRC32 of the item's local path, as a hex string
    private String computeHash(DescriptionItem item) {
        // getBytes uses the platform default charset, so the hash depends on it. A null path
        // throws here, and every caller catches and logs that.
        String localPath = item.getLocalFilePath();

        this.crc.reset();
        this.crc.update(localPath.getBytes());
        // toHexString drops leading zeros, so hashes vary in length. For example, a CRC of
        // 0x0000ABCD becomes "abcd".
        return Long.toHexString(this.crc.getValue());
    }

    /**
     * Returns true when at least one row carries the item's hash. Any error also yields false, the
     * same result as absent.
     */
    public final boolean containsItem(DescriptionItem item) {
        boolean containItem = false;
        Cursor cursor = null;

        synchronized(lock) {
            openDatabase();
            try {
                String fileHash = computeHash(item);
                cursor = database.query("PendingItems", new String[] { "fileHash" },
                        "fileHash = ?", new String[] { fileHash }, null, null, null);

                if (cursor != null) {
                    containItem = cursor.getCount() > 0;
                }
            } catch (Exception ex) {
                log.error(TAG, "containsItems(%s): %s", item, ex);
            } finally {
                descriptionHelper.closeCursor(cursor);
                closeDatabase();
            }
        }
        return containItem;
    }

    /**
     * Inserts each item's hash with the given type in one transaction and returns how many inserts
     * succeeded. A failing item, such as a duplicate hash or a null path, is logged and skipped
     * without aborting the batch. For example, three items where one hash is already stored return
     * 2.
     */
    public final int addAllItemsHash(List<DescriptionItem> items, int type) {
        int count = 0;
        synchronized(lock) {
            try {
                openDatabase();
                database.beginTransaction();
                try {
                    for (int i = 0; i < items.size(); ++i) {
                        try {
                            ContentValues values = new ContentValues();
                            values.put("fileHash", computeHash(items.get(i)));
                            values.put("hashType", type);
                            long ret = database.insert("PendingItems", null, values);
                            if (ret != -1L) {
                                ++count;
                            }
                        } catch (Exception ex) {
                            log.error(TAG, "addAllItemsHash(%s), %s", items.get(i), ex);
                        }
                    }
                    // Reached even when some rows failed, so the rows that did insert are
                    // committed.
                    database.setTransactionSuccessful();
                } finally {
                    try {
                        // Errors from ending the transaction are only logged, so the count is
                        // still returned.
                        database.endTransaction();
                    } catch (Exception ex) {
                        log.errorWithThrowable(TAG, "addAllItemsHash, endTransaction, exc: %s", ex);
                    }
                }
            } finally {
                closeDatabase();
            }
            log.debug(TAG, "addAllItemsHash, type: %d, insertedCount: %d", type, count);
            return count;
        }
    }

    /**
     * Returns the new row id, or -1 when the insert fails, including when the hash is already
     * stored.
     */
    public final long insertItemHash(DescriptionItem item, int type) {
        long ret = -1L;

        synchronized(lock) {
            openDatabase();
            ContentValues values = new ContentValues();
            try {
                String fileHash = computeHash(item);
                values.put("fileHash", fileHash);
                values.put("hashType", type);
                ret = database.insert("PendingItems", null, values);
            } catch (Exception ex) {
                log.error(TAG, "insertItemHash(%s): %s", item, ex);
            } finally {
                closeDatabase();
            }
            return ret;
        }
    }

    /**
     * Returns true only when at least one row with the item's hash was deleted. No match and an
     * error both give false.
     */
    public final boolean removeItemHash(DescriptionItem item) {
        boolean bReturn = true;

        synchronized(lock) {
            try {
                openDatabase();
                String whereClause = String.format("%s = ?", "fileHash");
                String fileHash = computeHash(item);
                String[] whereArgs = new String[] { fileHash };
                int ret = database.delete("PendingItems", whereClause, whereArgs);
                if (ret == 0) {
                    bReturn = false;
                }
            } catch (Exception ex) {
                log.error(TAG, "removeItemHash(%s), %s", item, ex);
                bReturn = false;
            } finally {
                closeDatabase();
            }
            return bReturn;
        }
    }

    /**
     * Deletes rows matching any item's hash and returns the total deleted. Null or empty input
     * returns 0 without opening the database. An error returns -1 even if earlier batches already
     * removed rows.
     */
    public final int removeItemsHash(List<DescriptionItem> items) {
        int numberDeleted = 0;
        if ((items == null) || (items.size() == 0)) {
            return numberDeleted;
        }

        synchronized(lock) {
            try {
                openDatabase();
                int size = items.size();
                StringBuilder query = new StringBuilder();
                int i = 0;
                // delete in batches of at most 450 hashes per statement
                while (i < size) {
                    int n = i;
                    // Builds a WHERE clause of up to 450 OR-joined equality terms. For example,
                    // 1000 items run three deletes covering 450, 450 and 100 hashes.
                    while ((n - i < 450) && (n < size)) {
                        query.append("fileHash = '" + computeHash(items.get(n)) + "' OR ");
                        ++n;
                    }
                    i = n;
                    // Strips the trailing " OR " left after the last term of the batch.
                    if ((query.length() > 4)
                            && (query.subSequence(query.length() - 4, query.length()).equals(" OR "))) {
                        query.delete(query.length() - 4, query.length());
                    }
                    numberDeleted += database.delete("PendingItems", query.toString(), null);
                    // Empties the builder so the next batch starts from a fresh clause.
                    query.setLength(0);
                }
            } catch (Exception ex) {
                log.errorWithThrowable(TAG, "removeItemsHash()", ex);
                numberDeleted = -1;
            } finally {
                closeDatabase();
            }
            return numberDeleted;
        }
    }

    /**
     * Counts rows whose hashType equals type by fetching them and reading the cursor size. Errors
     * yield 0.
     */
    public final int getItemHashCount(int type) {
        int count = 0;
        Cursor cursor = null;
        synchronized(lock) {
            openDatabase();
            try {
                // type is an int, so it is formatted straight into the selection with no argument
                // binding.
                String selection = String.format("%s = %d", "hashType",type);
                cursor = database.query("PendingItems", new String[] { "fileHash" },
                        selection, null, null, null, null);
                if (cursor != null) {
                    count = cursor.getCount();
                }
            } catch (Exception ex) {
                log.error(TAG, "getItemHashCount(%d), %s", type, ex);
            } finally {
                descriptionHelper.closeCursor(cursor);
                closeDatabase();
            }
            return count;
        }
    }

    /**
     * Deletes every row but keeps the table. The number deleted is only logged.
     */
    public final void clearDb() {
        synchronized(lock) {
            try {
                openDatabase();
                int deleted = database.delete("PendingItems", null, null);
                log.debug(TAG, "deleted: %d", deleted);
            } catch (Exception ex) {
                log.errorWithThrowable(TAG, "clearDb, e: %s", ex);
            } finally {
                closeDatabase();
            }
        }
    }

}
