/*
 * Wraps every write in a ContactsTransaction kept per thread in the subclass's ThreadLocal, and
 * leaves the real work to the InTransaction methods. A single call starts, marks and ends its own
 * transaction. applyBatch starts a batch transaction; the insert, update and delete calls its
 * operations make find it on the thread and join it without ending it. Any call that changes rows
 * sets the dirty flag, and notifyChange runs once after the outermost end.
 */
package com.torsavio.android.sync.provider.contacts;

import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteTransactionListener;
import android.net.Uri;

import com.torsavio.android.dsp.log.Log;
import com.torsavio.android.dsp.log.LogImpl;

import java.util.ArrayList;

/**
 * Base of the cloud contacts provider: every insert, update and delete, and every batch, runs in
 * one database transaction held per calling thread. A single call commits at once; a batch
 * commits when its last operation has been applied, and is rolled back if one of them fails.
 * Observers are told once the transaction ends with changes.
 */
@TargetApi(5)
public abstract class AbstractContactsContentProvider extends ContentProvider {

    private static final String TRANSACTION_TAG = "contacts";

    protected Log mLog;

    @Override
    public boolean onCreate() {
        // Logging is ready once onCreate has run; returning true reports the provider as loaded.
        mLog = LogImpl.getInstance();
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContactsTransaction transaction = startTransaction(false);
        try {
            Uri result = insertInTransaction(uri, values);
            // Only a non-null URI marks the transaction dirty, so a failed insert sends no
            // notification.
            if (result != null) {
                transaction.markDirty();
            }
            // Reached only when insertInTransaction returned normally; an exception skips it, and
            // endTransaction still runs on an unmarked transaction.
            transaction.markSuccessful(false);
            return result;
        } finally {
            endTransaction(false);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContactsTransaction transaction = startTransaction(false);
        try {
            int updated = updateInTransaction(uri, values, selection, selectionArgs);
            // Zero changed rows leave the transaction clean; delete follows the same rule.
            if (updated > 0) {
                transaction.markDirty();
            }
            transaction.markSuccessful(false);
            return updated;
        } finally {
            endTransaction(false);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        ContactsTransaction transaction = startTransaction(false);
        try {
            int deleted = deleteInTransaction(uri, selection, selectionArgs);
            if (deleted > 0) {
                transaction.markDirty();
            }
            transaction.markSuccessful(false);
            return deleted;
        } finally {
            endTransaction(false);
        }
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        ContactsTransaction transaction = startTransaction(true);
        try {
            // Each operation gets the results so far, so it can back-reference an earlier result
            // by index, such as the row id returned by an insert at position 0.
            final ContentProviderResult[] results = new ContentProviderResult[operations.size()];
            for (int i = 0; i < operations.size(); i++) {
                results[i] = operations.get(i).apply(this, results, i);
            }
            // Reached only if every operation applied; any exception leaves the batch unmarked
            // when endTransaction(true) finishes it.
            transaction.markSuccessful(true);
            return results;
        } finally {
            endTransaction(true);
        }
    }

    /**
     * The transaction of the calling thread, or null outside insert, update, delete and batches.
     */
    protected ContactsTransaction getCurrentTransaction() {
        return getTransactionHolder().get();
    }

    /**
     * Joins the thread's running transaction, or begins one; a batch's own calls join the batch.
     */
    private ContactsTransaction startTransaction(boolean callerIsBatch) {
        // Because the holder is a ThreadLocal, calls on different threads never share a
        // transaction.
        ThreadLocal<ContactsTransaction> holder = getTransactionHolder();
        ContactsTransaction transaction = holder.get();
        if (transaction == null) {
            transaction = new ContactsTransaction(callerIsBatch);
            holder.set(transaction);
        }
        SQLiteDatabase db = getDatabaseHelper(getContext()).getWritableDatabase();
        // Runs on every call, joins included; the provider is passed as listener only when it
        // implements SQLiteTransactionListener.
        transaction.startTransactionForDb(db, TRANSACTION_TAG,
                (this instanceof SQLiteTransactionListener) ? (SQLiteTransactionListener) this : null);
        return transaction;
    }

    /**
     * Ends the thread's transaction unless it belongs to a batch that the caller is not, and
     * notifies once if anything changed.
     */
    private void endTransaction(boolean callerIsBatch) {
        ThreadLocal<ContactsTransaction> holder = getTransactionHolder();
        ContactsTransaction transaction = holder.get();
        // A non-batch caller inside a batch, such as an insert applied by applyBatch, leaves the
        // transaction open here; only the batch's own end, or a plain call ending its own
        // transaction, gets past this check.
        if (transaction != null && (!transaction.isBatch() || callerIsBatch)) {
            // Read before finish and before the holder is cleared, since the transaction is gone
            // afterwards.
            boolean dirty = transaction.isDirty();
            try {
                transaction.finish(callerIsBatch);
            } finally {
                // Cleared even if finish throws, so the next call on this thread starts a fresh
                // transaction.
                holder.set(null);
            }
            // Observers are told only after finish; if finish throws, no notification is sent.
            if (dirty) {
                notifyChange();
            }
        }
    }

    protected abstract SQLiteOpenHelper getDatabaseHelper(Context context);

    protected abstract ThreadLocal<ContactsTransaction> getTransactionHolder();

    protected abstract Uri insertInTransaction(Uri uri, ContentValues values);

    protected abstract int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs);

    protected abstract int deleteInTransaction(Uri uri, String selection, String[] selectionArgs);

    /**
     * Tells observers that the provider's data changed.
     */
    protected abstract void notifyChange();
}
