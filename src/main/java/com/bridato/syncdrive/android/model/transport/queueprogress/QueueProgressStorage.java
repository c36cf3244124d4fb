package com.bridato.syncdrive.android.model.transport.queueprogress;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class QueueProgressStorage {

    private static final String TAG = "QueueProgressStorage";

    private final ProgressDb db;
    final Log log;

    /**
     *
     * QueueProgressStorage contructor
     *
     * @param context
     *           Context
     * @param log
     *           Log
     */
    @Inject
    public QueueProgressStorage(Context context, Log log) {
        this.log = log;
        db = new ProgressDb(context);
    }

    /**
     *
     * This method is used to store the progress.
     *
     * @param queueId
     *           int
     * @param dataType
     *           int
     * @param dataId
     *           int
     * @param data
     *           byte[]
     */
    public final synchronized void storeProgress(int queueId, int dataType, int dataId, byte[] data) {
        log.debug(TAG, "store starts");
        long start = System.currentTimeMillis();

        SQLiteDatabase db = null;
        try {
            // Every caller opens and closes its own handle; the synchronized methods keep these
            // open and close cycles from overlapping.
            db = openDatabase(true);
            // always stored for queue 1 with data id 0
            insertProgress(db, 1, dataType, 0, data);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }

        long time = System.currentTimeMillis() - start;
        log.debug(TAG, "store took %d ms", time);
    }

    /**
     *
     * This method is used to store the progress in a batch.
     *
     * @param queueId
     *           int
     * @param dataType
     *           int[]
     * @param dataId
     *           int[]
     * @param data
     *           byte[][]
     *
     */
    public final synchronized void storeProgressBatch(int queueId, int[] dataType, int[] dataId, byte[][] data) {
        log.debug(TAG, "store(multi) starts");
        long start = System.currentTimeMillis();

        SQLiteDatabase db = null;
        try {
            db = openDatabase(true);
            // One transaction for the whole batch: an SQLException rolls back every insert,
            // because setTransactionSuccessful is then skipped.
            db.beginTransaction();
            try {
                int len = data.length;
                for (int i = 0; i < len; ++i) {
                    log.debug(TAG, "Executing insert %d of %d", i + 1, len);
                    // always stored for queue 1
                    insertProgress(db, 1, dataType[i], dataId[i], data[i]);
                }
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        } finally {
            if (db != null) {
                db.close();
            }
        }

        long time = System.currentTimeMillis() - start;
        log.debug(TAG, "store(multi) took %d ms", time);
    }

    /**
     *
     * This method is used to delete the progress.
     *
     * @param queueId
     *            int
     * @param dataId
     *            int
     * @param dataType
     *            int
     * @return deleted The number of rows deleted
     */
    public final synchronized int deleteProgress(int queueId, int dataId, int dataType) {
        log.debug(TAG, "delete starts");
        long start = System.currentTimeMillis();
        SQLiteDatabase db = null;
        int deleted = 0;
        try {
            db = openDatabase(true);
            // deletes everything stored for queue 1
            QueueProgressStorage$WhereData where = new QueueProgressStorage$WhereData(this, 1, -1, -1);
            // A null whereClause would also delete all rows; "1" states that explicitly for the
            // case of no filter.
            deleted = db.delete("progress", TextUtils.isEmpty(where.whereClause) ? "1" : where.whereClause,
                    where.whereArgs);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        long time = System.currentTimeMillis() - start;
        log.debug(TAG, "delete took %d ms", time);
        return deleted;
    }

    /**
     *
     * This method is used to read progress.
     *
     * @param queueId
     *            int
     * @param dataId
     *            int
     * @param processor
     *            QueueProgressStorage$DataProcessor<?>
     * @return The number of rows processed
     */
    public final synchronized int readProgress(int queueId, int dataId, QueueProgressStorage$DataProcessor<?> processor) {
        log.debug(TAG, "read starts");
        long start = System.currentTimeMillis();
        // start and finish are called even when opening or querying fails, so a processor always
        // sees a matched pair.
        processor.start();
        int rows = 0;
        SQLiteDatabase db = null;
        Cursor cur = null;
        try {
            db = openDatabase(false);
            boolean go = true;
            // reads everything stored for queue 1
            QueueProgressStorage$WhereData where = new QueueProgressStorage$WhereData(this, 1, -1, -1);
            cur = db.query("progress", ProgressDb$ProgressColumns.columnNames, where.whereClause, where.whereArgs,
                    null, null, "queue_id, data_type, data_id");
            // A false from process stops the loop, and that row is not counted in the returned
            // total.
            while (go && cur.moveToNext()) {
                int dataType = 0;
                int rowDataId = 0;
                byte[] data = null;
                try {
                    // Values are cast from long to int, so a stored value outside the int range
                    // would wrap.
                    dataType = (int) cur.getLong(1);
                    rowDataId = (int) cur.getLong(2);
                    data = cur.getBlob(3);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Rethrown as SQLException so the outer catch ends the read and the cursor and
                    // database are still closed.
                    throw new SQLException("Column value could not be read");
                }
                go = processor.process(dataType, rowDataId, data);
                if (go) {
                    ++rows;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
            if (db != null) {
                db.close();
            }
        }
        processor.finish();
        long time = System.currentTimeMillis() - start;
        log.debug(TAG, "read took %d ms (incl. DataProcessor time)", time);
        return rows;
    }

    /**
     * This method is used to open the database.Returns {@link SQLiteDatabase} for reading or writing database.
     *
     * @param writable
     *            boolean which signifies whether it is opened for writing or for reading.
     * @return Returns {@link SQLiteDatabase} for reading or writing database.
     */
    private SQLiteDatabase openDatabase(boolean writable) {
        long start = System.currentTimeMillis();
        SQLiteDatabase database = writable ? db.getWritableDatabase() : db.getReadableDatabase();
        long time = System.currentTimeMillis() - start;
        log.debug(TAG, "- opening db took %d ms", time);
        return database;
    }

    /**
     * This method is used for inserting progress data.
     *
     */
    private void insertProgress(SQLiteDatabase db, int queueId, int dataType, int dataId, byte[] data) {
        log.debug(TAG, "Compiling insert (queueId=%d, dataType=%d, dataId=%d, data)", queueId, dataType, dataId);
        // The statement is compiled per insert and closed right after, so nothing stays bound to a
        // closed database.
        SQLiteStatement stmt = db
                .compileStatement("insert into progress (queue_id, data_type, data_id, data) values (?,?,?,?)");
        log.debug(TAG, "Binding params to insert (queueId=%d, dataType=%d, dataId=%d, data)", queueId, dataType, dataId);
        stmt.bindLong(1, queueId);
        stmt.bindLong(2, dataType);
        stmt.bindLong(3, dataId);
        stmt.bindBlob(4, data);
        long res = stmt.executeInsert();
        if (res < 0) {
            log.debug(TAG, "Invalid insert return value for (queueId=%d, dataType=%d, dataId=%d, data)", queueId,
                    dataType, dataId);
        }
        stmt.clearBindings();
        stmt.close();

    }
}
