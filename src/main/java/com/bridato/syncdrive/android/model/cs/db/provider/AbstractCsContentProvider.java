package com.bridato.syncdrive.android.model.cs.db.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteTransactionListener;
import android.net.Uri;

import com.bridato.syncdrive.android.model.util.Log;

import java.util.ArrayList;

/**
 * Base class for a cached, backed by sqlite database, content provider.
 *
 */
public abstract class AbstractCsContentProvider extends ContentProvider implements
		SQLiteTransactionListener {

	protected Log log;
	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	private ThreadLocal<CsTransaction> transactionLocal;
	private SQLiteOpenHelper fallbackDatabaseHelper;
	private String transactionDatabaseName;
	private SQLiteOpenHelper databaseHelper;
	private SQLiteTransactionListener transactionListener;

	static {
		// Code 6000 here only matches the SYNCHRONOUS batch marker. This matcher is separate from
		// the subclass's table codes.
		uriMatcher.addURI("com.minonia.cscontentprovider",
				"SYNCHRONOUS",
				6000);
	}

	/** {@inheritDoc} */
	public boolean onCreate() {
		databaseHelper = getHelper(getContext());
		transactionLocal = getTransactionLocal();
		return true;
	}

	/**
	 * Gets the transaction object that is currently stored in the thread-local.
	 * 
	 * @return the current transaction object, or null if no transaction is
	 *         active on the current thread
	 */
	public final CsTransaction getCurrentTransaction() {
		return transactionLocal.get();
	}

	/** {@inheritDoc} */
	public Uri insert(Uri uri, ContentValues values) {
		// Joins a batch transaction if one is open on this thread. Otherwise it starts a nested
		// one, which finishTransaction(false) ends below.
		Uri rowUri;
		CsTransaction currentTransaction = obtainTransaction(false);
		try {
			rowUri = insertInTransaction(uri, values);
			if (rowUri != null) {
				currentTransaction.markChanged();
			}
			// Marks success only for a nested transaction. Inside bulkInsert or applyBatch this
			// does nothing, and the batch commits.
			currentTransaction.setSuccessful(false);
		} finally {
			finishTransaction(false);
		}

		return rowUri;
	}

	/** {@inheritDoc} */
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count;

		CsTransaction currentTransaction = obtainTransaction(false);
		try {
			count = deleteInTransaction(uri, selection, selectionArgs);
			// Only a positive count sets the changed flag, so notifyChanged fires once when the
			// transaction ends rather than per row.
			if (count > 0) {
				currentTransaction.markChanged();
			}

			currentTransaction.setSuccessful(false);

		} finally {
			finishTransaction(false);
		}

		return count;
	}

	/** {@inheritDoc} */
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count;

		CsTransaction currentTransaction = obtainTransaction(false);
		try {
			count = updateInTransaction(uri, values, selection, selectionArgs);
			if (count > 0) {
				currentTransaction.markChanged();
			}

			currentTransaction.setSuccessful(false);

		} finally {
			finishTransaction(false);
		}

		return count;
	}

    /** {@inheritDoc} This inserts all rows in a single transaction. */
	public int bulkInsert(Uri uri, ContentValues[] values) {
        // Opened first as outermost, so each insert below reuses it and its
        // finishTransaction(false) leaves it open.
        CsTransaction currentTransaction = obtainTransaction(true);
		int numValues = values.length;
        try {
            for (int i = 0; i < numValues; i++) {
                insert(uri, values[i]);
            }
            currentTransaction.setSuccessful(true);
        } finally {
            finishTransaction(true);
        }
        // Returns the array length whatever each insert did.
        return numValues;
    }

	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {

		ContentProviderResult[] results = null;

		CsTransaction currentTransaction = obtainTransaction(true);
		try {
			// A leading SYNCHRONOUS operation is only a marker: it is removed
			// and turns off synchronous writes while the batch is applied.
			ContentProviderOperation contentProviderOperation = operations
					.get(0);
			// An empty list throws IndexOutOfBoundsException on get(0), inside the try.
			boolean fastSync = uriMatcher
					.match(contentProviderOperation.getUri()) == 6000;
			if (fastSync) {
				// Removed from the caller's own list, so back-references in apply() index the
				// shortened list.
				operations.remove(0);
			}
			int size = operations.size();
			results = new ContentProviderResult[size];

			if (fastSync) {
				databaseHelper.getWritableDatabase().execSQL(
						"PRAGMA synchronous=OFF");
			}
			for (int i = 0; i < size; i++) {
				contentProviderOperation = operations.get(i);
				// Passing results lets later operations read earlier results by index.
				results[i] = contentProviderOperation.apply(this, results, i);
			}
			if (fastSync) {
				databaseHelper.getWritableDatabase().execSQL(
						"PRAGMA synchronous=ON");
			}

			currentTransaction.setSuccessful(true);
		} finally {
			finishTransaction(true);
		}

		return results;
	}

	/**
	 * Template method to create an SQLite open helper to handle database
	 * creation and updates.
	 * 
	 * @param context
	 * @return the open helper for the database
	 */
	protected abstract SQLiteOpenHelper getHelper(Context context);

	/**
	 * Template method to return a thread-local to store the transaction object
	 * per thread. The transaction records the changes performed in a nested
	 * transaction system.
	 * 
	 * @return the thread-local to store the current transaction objects
	 */
	protected abstract ThreadLocal<CsTransaction> getTransactionLocal();

	/**
	 * Template method called when after a delete has been issued within a
	 * transaction.
	 * 
	 * @param uri
	 * @param selection
	 * @param selectionArgs
	 * @return the number of deleted rows
	 */
	protected abstract int deleteInTransaction(Uri uri, String selection,
			String[] selectionArgs);

	/**
	 * Template method called when after a insert has been issued within a
	 * transaction.
	 * 
	 * @param uri
	 * @param values
	 * @return the row uri of the inserted row
	 */
	protected abstract Uri insertInTransaction(Uri uri, ContentValues values);

	/**
	 * Template method called when after a update has been issued within a
	 * transaction.
	 * 
	 * @param uri
	 * @param values
	 * @param selection
	 * @param selectionArgs
	 * @return the number of updated rows
	 */
	protected abstract int updateInTransaction(Uri uri, ContentValues values,
			String selection, String[] selectionArgs);

	/**
	 * Called after end of transaction when data was changed.
	 */
	protected abstract void notifyChanged();

	private CsTransaction obtainTransaction(boolean outermost) {
		CsTransaction currentTransaction = transactionLocal.get();

		// Only the first call on a thread creates the transaction, so its outermost flag decides
		// who may end it.
		if (currentTransaction == null) {
			currentTransaction = new CsTransaction(outermost);
			// Without a fallback helper no database transaction is begun, and the object only
			// tracks the changed flag.
			if (fallbackDatabaseHelper != null) {
				currentTransaction.beginDatabaseTransaction(
						fallbackDatabaseHelper.getWritableDatabase(),
						transactionDatabaseName, transactionListener);
			}
			transactionLocal.set(currentTransaction);
		}

		return currentTransaction;
	}

	private void finishTransaction(boolean outermost) {
		CsTransaction currentTransaction = transactionLocal.get();
		if (currentTransaction != null) {
			// A nested finish ends only a nested transaction. The outermost caller ends either
			// kind.
			if (!currentTransaction.isOutermost() || outermost) {
				try {
					if (currentTransaction.isChanged()) {
						notifyChanged();
					}
					currentTransaction.endTransactions(outermost);
				} finally {
					// Cleared even if notifyChanged or endTransactions throws, so the next call on
					// this thread starts fresh.
					transactionLocal.set(null);
				}
			}
		}
	}
}
