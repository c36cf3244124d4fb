/*
 * Maps content URIs for shares, members, resources, owners, links, resource summary groups and
 * recipients onto database tables. Inserts, deletes and updates go through the base provider,
 * which wraps each *InTransaction call in the calling thread's CsTransaction and calls
 * notifyChanged once a transaction that changed data ends. query builds a SQLiteQueryBuilder for
 * the matched table and reads directly, outside that transaction. Each data method fetches its
 * helper again from CsDatabaseHelper.getInstance.
 */
package com.bridato.syncdrive.android.model.cs.db.provider;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteTransactionListener;
import android.net.Uri;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.cs.db.helper.CsDatabaseHelper;

/**
 * The ContentProvider implementation to store rows in a database.
 * 
 */

@SuppressLint("Registered")
public class CsContentProvider extends AbstractCsContentProvider implements
		SQLiteTransactionListener {

	/**
	 * Each table URI gets a code in the thousands, and its "/#" form adds 1 and matches a numeric
	 * last segment. This matcher is separate from the base class's one, so code 6000 here (summary
	 * groups) is not confused with the base class's SYNCHRONOUS batch marker.
	 */
	private static final UriMatcher uriMatcher2 = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		uriMatcher2.addURI("com.minonia.cscontentprovider",
				"shares", 1000);
		uriMatcher2.addURI("com.minonia.cscontentprovider",
				"shares/#", 1001);
		uriMatcher2.addURI("com.minonia.cscontentprovider",
				"members", 2000);
		uriMatcher2.addURI("com.minonia.cscontentprovider",
				"members/#", 2001);
		uriMatcher2.addURI("com.minonia.cscontentprovider",
				"resources", 3000);
		uriMatcher2.addURI("com.minonia.cscontentprovider",
				"resources/#", 3001);
		uriMatcher2.addURI("com.minonia.cscontentprovider",
				"owners", 4000);
		uriMatcher2.addURI("com.minonia.cscontentprovider",
				"owners/#", 4001);
		uriMatcher2.addURI("com.minonia.cscontentprovider",
				"links", 5000);
		uriMatcher2.addURI("com.minonia.cscontentprovider",
				"resourceSummaryGroups",
				6000);
		uriMatcher2.addURI("com.minonia.cscontentprovider",
				"recipients", 7000);
		uriMatcher2.addURI("com.minonia.cscontentprovider",
				"recipients/#",
				7001);

	}

	/**
	 * The per-thread slot where the base class keeps the current CsTransaction. It is reached
	 * through getTransactionLocal.
	 */
	private final ThreadLocal<CsTransaction> transactionLocal = new ThreadLocal<CsTransaction>();
	/**
	 * Assigned in onCreate from the same getInstance call that the data methods make for
	 * themselves.
	 */
	private CsDatabaseHelper databaseHelper;

	@Override
	protected final SQLiteOpenHelper getHelper(Context context) {
		return CsDatabaseHelper.getInstance(context);

	}

	/** {@inheritDoc} */
	@Override
	public boolean onCreate() {
		// This must run first, because it stores the helper and the thread-local that insert,
		// delete, update and applyBatch depend on.
		super.onCreate();
		boolean ok = true;
		// If getting the helper throws a RuntimeException, the error is logged and start-up
		// reports false instead of letting the exception escape.
		try {
			databaseHelper = CsDatabaseHelper.getInstance(getContext());
		} catch (RuntimeException ex) {
			log.errorWithThrowable(CsContentProvider.class.getSimpleName(),
					"Cannot start provider", ex, new Object[0]);
			ok = false;
		}
		return ok;
	}

	/**
	 * Returns the single field instance, so every call on a thread sees the same transaction slot.
	 */
	@Override
	protected final ThreadLocal<CsTransaction> getTransactionLocal() {
		return this.transactionLocal;
	}

	/**
	 * Only table URIs (codes ending in 000) insert; id URIs and unknown URIs leave rowId at -1 and
	 * return null. Null or empty values also skip the insert, so the base insert then leaves the
	 * transaction unmarked. For example, a row inserted into ".../members" with rowId 12 returns
	 * ".../members/12".
	 */
	@Override
	protected final Uri insertInTransaction(Uri uri, ContentValues values) {
		long rowId = -1;
		switch (uriMatcher2.match(uri)) {

		case 1000:
			// Declared in the first case but scoped to the whole switch, so later cases assign it
			// rather than redeclare it; it shadows the field.
			CsDatabaseHelper databaseHelper = CsDatabaseHelper
					.getInstance(getContext());
			SQLiteDatabase db;

			db = databaseHelper.getWritableDatabase();
			if (db != null) {
				if (values != null && values.size() > 0) {
					rowId = db.insert("shares", null,
							values);
				}
			}
			break;

		case 2000:
			databaseHelper = CsDatabaseHelper.getInstance(getContext());

			db = databaseHelper.getWritableDatabase();
			if (db != null) {
				if (values != null && values.size() > 0) {
					rowId = db.insert("members", null,
							values);
				}
			}
			break;

		case 3000:
			databaseHelper = CsDatabaseHelper.getInstance(getContext());

			db = databaseHelper.getWritableDatabase();
			if (db != null) {
				if (values != null && values.size() > 0) {
					rowId = db.insert("resources",
							null, values);
				}
			}
			break;
		case 4000:
			databaseHelper = CsDatabaseHelper.getInstance(getContext());

			db = databaseHelper.getWritableDatabase();
			if (db != null) {
				if (values != null && values.size() > 0) {
					rowId = db.insert("owners", null,
							values);
				}
			}
			break;
		case 5000:
			databaseHelper = CsDatabaseHelper.getInstance(getContext());

			db = databaseHelper.getWritableDatabase();
			if (db != null) {
				if (values != null && values.size() > 0) {
					rowId = db.insert("links", null,
							values);
				}
			}
			break;
			
		// The "resourceSummaryGroups" URI path is stored in the singular table
		// "resourceSummaryGroup".
		case 6000:
			databaseHelper = CsDatabaseHelper.getInstance(getContext());

			db = databaseHelper.getWritableDatabase();
			if (db != null) {
				if (values != null && values.size() > 0) {
					rowId = db.insert(
							"resourceSummaryGroup",
							null, values);
				}
			}
			break;
			
		// The "recipients" URI path is stored in the "recipientFields" table.
		case 7000:
			databaseHelper = CsDatabaseHelper.getInstance(getContext());

			db = databaseHelper.getWritableDatabase();
			if (db != null) {
				if (values != null && values.size() > 0) {
					rowId = db.insert("recipientFields",
							null, values);
				}
			}
			break;
		}
		// The row URI of the inserted row, or null when nothing was written.
		return rowId < 0 ? null : ContentUris.withAppendedId(uri, rowId);

	}
	
	/**
	 * Passes straight to the base insert, which runs insertInTransaction in the thread's
	 * transaction and marks it changed when a row URI comes back.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return super.insert(uri, values);
	}

	/**
	 * Table URIs delete with the caller's selection. Of the id URIs only "shares/#" is handled;
	 * any other code throws IllegalArgumentException. If there is no writable database, nothing is
	 * deleted and 0 is returned.
	 */
	@Override
	protected final int deleteInTransaction(Uri uri, String selection,
			String[] selectionArgs) {
		int result = 0;
		int uriType = uriMatcher2.match(uri);

		CsDatabaseHelper databaseHelper = CsDatabaseHelper
				.getInstance(getContext());
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		if (db != null) {
			switch (uriType) {
			case 1000:
				result = db.delete("shares", selection,
						selectionArgs);

				break;
			case 2000:
				result = db.delete("members", selection,
						selectionArgs);
				break;
			case 3000:
				result = db.delete("resources",
						selection, selectionArgs);
				break;
			case 4000:
				result = db.delete("owners", selection,
						selectionArgs);
				break;
			case 5000:
				result = db.delete("links", selection,
						selectionArgs);
				break;
			case 6000:
				result = db.delete(
						"resourceSummaryGroup",
						selection, selectionArgs);
				break;
			case 7000:
				result = db.delete("recipientFields",
						selection, selectionArgs);
				break;

			case 1001:
				// Because "#" matches only digits, the id is put straight into the where clause,
				// ahead of any caller selection. For example, "shares/42" with "x=?" becomes
				// "share_uid = 42 AND x=?".
				String id = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					selection = "share_uid" + " = " + id;
				} else {
					selection = "share_uid" + " = " + id
							+ " AND " + selection;
				}
				result = db.delete("shares", selection,
						selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
			}
			// The transaction is never null here, because the base delete obtained it first. A
			// per-URI notice is sent only for a single delete, not one inside bulkInsert or
			// applyBatch, where the outermost transaction's notifyChanged reports instead.
			if (result > 0
					&& !getCurrentTransaction().isOutermost()) {
				getContext().getContentResolver().notifyChange(uri, null);
			}
		}
		return result;
	}

	/**
	 * Only table URIs update. Id URIs, "shares/#" among them, and unknown codes log a warning and
	 * return 0 instead of throwing. No per-URI notice is sent here; change reporting rests on the
	 * base update marking the transaction.
	 */
	@Override
	protected final int updateInTransaction(Uri uri, ContentValues values,
			String selection, String[] selectionArgs) {
		int result = 0;

		int uriType = uriMatcher2.match(uri);
		CsDatabaseHelper databaseHelper = CsDatabaseHelper
				.getInstance(getContext());
		SQLiteDatabase db = databaseHelper.getWritableDatabase();

		if (db != null) {
			switch (uriType) {
			case 1000:
				result = db.update("shares", values,
						selection, selectionArgs);
				break;
			case 2000:
				result = db.update("members", values,
						selection, selectionArgs);
				break;
			case 3000:
				result = db.update("resources", values,
						selection, selectionArgs);
				break;
			case 4000:
				result = db.update("owners", values,
						selection, selectionArgs);
				break;
			case 5000:
				result = db.update("links", values,
						selection, selectionArgs);
				break;
			case 6000:
				result = db.update(
						"resourceSummaryGroup",
						values, selection, selectionArgs);
				break;
			case 7000:
				result = db.update("recipientFields", values,
						selection, selectionArgs);
				break;
			default:
				log.warning(CsContentProvider.class.getSimpleName(),
						"updateInTransaction, not supported uri: %s and match: %d",
						uri, uriType);
			}
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	protected final void notifyChanged() {
		getContext().getContentResolver().notifyChange(
				CsDbSchema.contentUri, null);

	}

	/**
	 * An unknown code throws IllegalArgumentException, and a null readable database returns a null
	 * cursor. Only "shares/#" adds a where clause, share_uid = id. The shares list sorts newest
	 * last_modified_date first when no sort order is given; other tables keep the caller's order.
	 */
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		final int uriType = uriMatcher2.match(uri);
		Cursor cursor = null;
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		CsDatabaseHelper databaseHelper = CsDatabaseHelper
				.getInstance(getContext());
		SQLiteDatabase db = databaseHelper.getReadableDatabase();

		if (db != null) {
			switch (uriType) {
			case 1000:
				queryBuilder.setTables("shares");
				if (TextUtils.isEmpty(sortOrder)) {
					sortOrder = "last_modified_date DESC";
				}
				break;

			case 1001:
				queryBuilder.setTables("shares");
				queryBuilder.appendWhere("share_uid"
						+ " = " + uri.getLastPathSegment());
				break;

			case 2000:
				queryBuilder.setTables("members");
				break;

			case 3000:
				queryBuilder.setTables("resources");
				break;

			case 4000:
				queryBuilder.setTables("owners");
				break;

			case 5000:
				queryBuilder.setTables("links");
				break;

			case 6000:
				queryBuilder
						.setTables("resourceSummaryGroup");
				break;

			case 7000:
				queryBuilder.setTables("recipientFields");
				break;

			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
			}

			cursor = queryBuilder.query(db, projection, selection,
					selectionArgs, null, null, sortOrder);
			if (cursor != null) {
				// The request URI is registered so that this cursor's observers hear notifications
				// sent for it, such as the per-URI ones from deleteInTransaction.
				cursor.setNotificationUri(getContext().getContentResolver(),
						uri);
			}
		}
		return cursor;
	}

	/**
	 * No MIME type is reported for any URI.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * The transaction listener callbacks take no action on begin, commit or rollback.
	 */
	@Override
	public void onBegin() {

	}

	@Override
	public void onCommit() {

	}

	@Override
	public void onRollback() {

	}

}
