/*
 * Keeps client-id/server-id pairs of messages in a SQLite table named message_state. Each call
 * opens the database through the helper and closes it afterwards. Every store method is
 * synchronized on the store. Each method that touches the database closes it only when no iterator
 * is reading. A counter tracks this: iterators raise it on their first query and lower it when
 * they release. The iterator reads rows lazily in batches of maxMessages and keeps its own cursor
 * across calls until the rows run out or reading fails.
 */
package com.bridato.syncdrive.android.model.util.sync.mm;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.Log;

import java.util.ArrayList;
import java.util.NoSuchElementException;

import javax.inject.Inject;

public class MessageStateStoreImpl implements MessageStateStore {

    private final Log log;

    /**
     * Source of the database for every call; closeDatabase leaves what it returns open while any
     * iterator is still reading.
     */
    final MessageStateDatabaseHelper dbHelper;

    /**
     * Rows read per iterator batch, taken once from the configured message-state batch size at
     * construction; e.g. 2 with 5 rows gives batches of 2, 2 and 1.
     */
    int maxMessages;

    // Number of iterators whose database is still in use; guarded by this store's lock.
    private int openIterators;

    @Inject
    public MessageStateStoreImpl(final Log log, MessageStateDatabaseHelper dbHelper,
            final ApiConfigManager apiConfigManager) {
        this.log = log;
        this.dbHelper = dbHelper;
        maxMessages = apiConfigManager.getMessageStateBatchSize();
    }

    /**
     * Returns true when a row was added; an exception and SQLiteDatabase.insert's -1 error result
     * both give false, and the exception is only printed.
     */
    @Override
    public final synchronized boolean insert(final MessageState messageState) {
        SQLiteDatabase db = null;
        long id;
        try {
            db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("client_id", messageState
                    .getClientId());
            values.put("server_id", messageState
                    .getServerId());
            id = db.insert("message_state", null, values);
        } catch (Exception e) {
            e.printStackTrace();
            id = -1L;
        } finally {
            closeDatabase(db);
        }

        return id != -1;
    }

    /**
     * Removes rows matching both ids; failures are printed and swallowed, so the caller cannot
     * tell whether anything was deleted.
     */
    @Override
    public final synchronized void delete(final MessageState messageState) {
        SQLiteDatabase db = null;
        try {
            final String clientId = messageState.getClientId();
            final String serverId = messageState.getServerId();
            // SQL equality never matches NULL, so a missing server id needs IS NULL and only the
            // client id is bound; e.g. (c1, null) deletes rows with client_id c1 whose server_id
            // is NULL.
            String whereClause = serverId == null ? "client_id=? and server_id IS NULL"
                    : "client_id=? and server_id=?";
            String[] whereArgs = serverId == null ? new String[] { clientId }
                    : new String[] { clientId, serverId };
            db = dbHelper.getWritableDatabase();
            db.delete("message_state", whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase(db);
        }
    }

    /**
     * Returns the first matching row's client id paired with the given server id, or null when no
     * row matches; unlike insert and delete, database errors are not caught and reach the caller
     * after cleanup.
     */
    @Override
    public final synchronized MessageState findByServerId(
            final String serverId) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getReadableDatabase();
            cursor = db.query("message_state",
                    new String[] { "client_id" },
                    "server_id=?", new String[] { serverId }, null, null, null);
            if (cursor.moveToFirst()) {
                return new MessageState(cursor.getString(0), serverId);
            }
        } finally {
            closeCursor(cursor);
            closeDatabase(db);
        }

        return null;
    }

    /**
     * Returns the first row for the client id, keeping a NULL server_id as a null server id; null
     * when no row matches, and errors propagate.
     */
    @Override
    public final synchronized MessageState findByClientId(
            final String clientId) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getReadableDatabase();
            cursor = db.query("message_state",
                    new String[] { "server_id" },
                    "client_id=?", new String[] { clientId }, null, null, null);
            if (cursor.moveToFirst()) {
                return new MessageState(clientId, getStringOrNull(cursor, 0));
            }
        } finally {
            closeCursor(cursor);
            closeDatabase(db);
        }

        return null;
    }

    /**
     * Tests for SQL NULL before reading the column as a string, so a NULL column comes back as
     * Java null.
     */
    static String getStringOrNull(Cursor cursor, int column) {
        return !cursor.isNull(column) ? cursor.getString(column) : null;
    }

    /**
     * Deletes every row; the database info is logged before opening, and failures are printed and
     * swallowed.
     */
    @Override
    public final synchronized void clear() {
        SQLiteDatabase db = null;
        log.debug("MessageStateStoreImpl", "clear() : %s", dbHelper.getDatabaseInfo());
        try {
            db = dbHelper.getWritableDatabase();
            db.delete("message_state", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase(db);
        }
    }

    /**
     * Counts by opening a cursor over all rows and reading its row count; a null cursor from query
     * becomes a MessageException.
     */
    @Override
    public final synchronized int count() throws MessageException {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            cursor = db.query("message_state", null, null, null, null, null, null);
            if (cursor == null) {
                throw new MessageException();
            }

            return cursor.getCount();
        } finally {
            closeCursor(cursor);
            closeDatabase(db);
        }
    }

    @Override
    public final synchronized MessageStateIterator iterator() {
        // Lazy, batched iterator. It is not synchronized with the store; other store calls leave
        // the shared database open while it is in use.
        return new MessageStateIterator() {
            // Set on the first load and kept for the iterator's life; release closes it together
            // with the cursor.
            private SQLiteDatabase db = null;
            private Cursor cursor = null;
            // Guards release so the counter is lowered and the cursor closed only once.
            private boolean released;
            // Set once the last row has been read into a batch; later loads return false.
            private boolean closed;
            private boolean failed;
            // Separates the first load, which opens and queries, from later loads that only
            // advance the cursor.
            private boolean dbQueryExecuted;
            // Rows of the current batch not yet handed out; null means the next hasNext or next
            // must load.
            private ArrayList<MessageState> batch;
            private int batchPosition;

            // Reads up to maxMessages rows per call; the cursor and database stay open until the
            // rows are exhausted or reading fails.
            private boolean loadNextBatch() throws MessageException {
                if (!dbQueryExecuted) {
                    // Getting the database and raising the counter under the store lock keeps a
                    // concurrent store call from closing it between the two steps.
                    synchronized (MessageStateStoreImpl.this) {
                        db = dbHelper.getReadableDatabase();
                        openIterators++;
                    }
                    cursor = null;
                    try {
                        cursor = db.query("message_state",
                                new String[] { "client_id",
                                        "server_id" }, null, null, null, null, null);
                        if (cursor == null) {
                            throw new MessageException();
                        }
                        dbQueryExecuted = true;
                        // An empty table closes the iterator at once, so hasNext returns false and
                        // finally releases the database.
                        if (cursor.getCount() > 0) {
                            int readCount = 0;
                            batch = new ArrayList<>();
                            // The count test comes first so the cursor is not advanced once the
                            // batch is full; with maxMessages 2 and 5 rows the first batch reads
                            // rows 0 and 1 and leaves the cursor on row 1.
                            while (readCount++ < maxMessages && cursor.moveToNext()) {
                                batch.add(
                                        new MessageState(cursor.getString(0), getStringOrNull(cursor, 1)));
                            }
                            // isLast catches a batch that ended exactly on the final row,
                            // isAfterLast one that ran out; e.g. 4 rows in batches of 2 close
                            // after the second batch, with no third empty read.
                            if (cursor.isLast() || cursor.isAfterLast()) {
                                closed = true;
                            }
                            batchPosition = 0;
                            return true;
                        } else {
                            closed = true;
                            return false;
                        }
                    } catch (Exception e) {
                        // Marks the failure so finally releases the database before the wrapped
                        // exception leaves.
                        failed = true;
                        throw new MessageException(e);
                    } finally {
                        // Releases as soon as the rows are exhausted rather than when the caller
                        // finishes, since the batch already holds what is left.
                        if (closed || failed) {
                            release();
                        }
                    }
                } else if (!closed) {
                    try {
                        int readCount = 0;
                        batch = new ArrayList<>();
                        // Continues from where the previous batch left the cursor.
                        while (readCount++ < maxMessages && cursor.moveToNext()) {
                            batch.add(
                                    new MessageState(cursor.getString(0), getStringOrNull(cursor, 1)));
                        }
                        if (cursor.isLast() || cursor.isAfterLast()) {
                            closed = true;
                        }
                        batchPosition = 0;
                        return true;
                    } catch (Exception e) {
                        failed = true;
                        throw new MessageException(e);
                    } finally {
                        if (closed || failed) {
                            release();
                        }
                    }
                }
                // Reached once closed: every further load reports no more rows.
                return false;
            }

            // Lowers the counter before closing, so closeDatabase sees zero and closes the
            // database when this was the last reader.
            private void release() {
                synchronized (MessageStateStoreImpl.this) {
                    if (!released) {
                        released = true;
                        openIterators--;
                        closeCursor(cursor);
                        closeDatabase(db);
                    }
                }
            }

            @Override
            public boolean hasNext() throws MessageException {
                // next clears a batch when its last row is taken, so a non-null batch is one still
                // being handed out.
                return batch != null || loadNextBatch();
            }

            @Override
            public MessageState next() throws MessageException {

                // Loads on demand so next works without a preceding hasNext;
                // NoSuchElementException signals that the rows are exhausted.
                if (batch == null && !loadNextBatch()) {
                    throw new NoSuchElementException();
                }
                MessageState state = batch.get(batchPosition++);
                // Clearing the finished batch makes the following call load the next one.
                if (batchPosition == batch.size()) {
                    batch = null;
                    batchPosition = 0;
                }
                return state;
            }

        };
    }

    private static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Skips closing while any iterator is reading, since closing here would pull the database out
     * from under that iterator's open cursor.
     */
    private void closeDatabase(SQLiteDatabase db) {
        if (db != null && openIterators == 0) {
            db.close();
        }
    }
}
