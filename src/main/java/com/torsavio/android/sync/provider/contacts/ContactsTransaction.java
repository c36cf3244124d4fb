/*
 * Records which databases have an open SQLite transaction for one thread's work, keyed by a tag so
 * each database is begun only once. startTransactionForDb begins a transaction, markSuccessful
 * flags each one successful and finish ends them, newest first, since each database is added at
 * the front of the list. For a batch, markSuccessful and finish do nothing unless batchOverride is
 * true, so only a call passing true commits or rolls back. A dirty flag is set by markDirty and
 * reset by finish.
 */
package com.torsavio.android.sync.provider.contacts;

import android.annotation.TargetApi;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteTransactionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Contacts Transaction holds references to the Transaction state. Not
 * Thread-Safe by itself, but is used only by ThreadLocal variables so should be
 * thread-safe in its use.
 */
public class ContactsTransaction {
    private final boolean                                                                                            mBatch;
    private final List<SQLiteDatabase>                                                                               mDatabasesForTransaction;
    private final Map<String, SQLiteDatabase> mDatabaseTagMap;
    private boolean                                                                                                  mIsDirty;

    /**
     * Creates thread-local transaction
     * 
     * @param callerIsBatch true if batch operation
     */
    public ContactsTransaction(boolean callerIsBatch) {
        mBatch = callerIsBatch;
        mDatabasesForTransaction = new ArrayList<SQLiteDatabase>();
        mDatabaseTagMap = new HashMap<String, SQLiteDatabase>();
        mIsDirty = false;
    }

    /**
     * True if is batch operation
     * 
     * @return true if is batch operation
     */
    public boolean isBatch() {
        return mBatch;
    }

    public boolean isDirty() {
        return mIsDirty;
    }

    public void markDirty() {
        mIsDirty = true;
    }

    @TargetApi(5)
    public void startTransactionForDb(SQLiteDatabase db, String tag,
            SQLiteTransactionListener listener) {
        // A tag already present is ignored, so a second start for the same tag neither nests a
        // transaction nor registers the listener again.
        if (!this.hasDbInTransaction(tag)) {
            mDatabasesForTransaction.add(0, db);
            mDatabaseTagMap.put(tag, db);
            if (null != listener) {
                db.beginTransactionWithListener(listener);
            } else {
                db.beginTransaction();
            }
        }
    }

    public boolean hasDbInTransaction(String tag) {
        return mDatabaseTagMap.containsKey(tag);
    }

    public SQLiteDatabase getDbForTag(String tag) {
        return mDatabaseTagMap.get(tag);
    }

    /**
     * Drops the database from both collections without ending its transaction, so finish will no
     * longer end it; an unknown tag returns null.
     */
    public SQLiteDatabase removeDbForTag(String tag) {
        SQLiteDatabase db = mDatabaseTagMap.get(tag);
        mDatabaseTagMap.remove(tag);
        mDatabasesForTransaction.remove(db);
        return db;
    }

    public void markSuccessful(boolean batchOverride) {
        if (!mBatch || batchOverride) {
            for (SQLiteDatabase db : mDatabasesForTransaction) {
                db.setTransactionSuccessful();
            }
        }
    }

    private String getTagForDb(SQLiteDatabase db) {
        Set<String> keySet = mDatabaseTagMap.keySet();
        for (String tag : keySet) {
            if (db == mDatabaseTagMap.get(tag)) {
                return tag;
            }
        }
        return null;
    }

    /**
     * endTransaction commits only the databases that markSuccessful flagged; the others roll back.
     */
    public void finish(boolean batchOverride) {
        if (!mBatch || batchOverride) {
            for (SQLiteDatabase db : mDatabasesForTransaction) {
                db.endTransaction();
            }
            mDatabasesForTransaction.clear();
            mDatabaseTagMap.clear();
            mIsDirty = false;
        }
    }

}
