/*
 * Exposes three SQLite tables, each through a collection URI and an item URI that ends in a row
 * id. Every call maps its URI to a match code. The code indexes TABLES for the table name, and its
 * parity tells withId and withIdArgs whether to add the row id. Writes notify the called URI only
 * when something changed, and each query registers its URI for notification.
 */
package com.torsavio.android.sync.provider.dataclasses;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.torsavio.android.dsp.log.Log;
import com.torsavio.android.dsp.log.LogImpl;
import com.torsavio.android.sync.service.SyncService;

/**
 * Serves the Dataclasses contract: the dataclasses, their settings and their sync statistics. A
 * statistics query carrying refresh_data=true also asks the sync service to recount the items;
 * the new counts reach the observers of the statistics URI when they are written.
 */
public class DataclassesProvider extends ContentProvider {

	private static final String LOG_TAG = DataclassesProvider.class.getSimpleName();

	/**
	 * Codes come in pairs: odd for a collection, the next even one for an item of the same table.
	 * withId, withIdArgs and insert rely on this parity.
	 */
	private static final int DATACLASSES = 1;
	private static final int DATACLASSES_ID = 2;
	private static final int STATS = 3;
	private static final int STATS_ID = 4;
	private static final int SETTINGS = 5;
	private static final int SETTINGS_ID = 6;

	/**
	 * Indexed by match code; slot 0 is never used, because codes start at 1.
	 */
	private static final String[] TABLES = { null, "dataclasses", "dataclasses", "dataclass_stats",
			"dataclass_stats", "dataclass_settings", "dataclass_settings" };

	private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	protected Log log;

	@Override
	public boolean onCreate() {
		log = LogImpl.getInstance();
		Context context = getContext();
		String packageName = context.getPackageName();
		// The same authority rule as Dataclasses.setContentURI.
		String authority;
		// Package names containing either listed marker share one fixed authority, and all others
		// derive it from their package; the contract side must follow the same rule or no URI will
		// match.
		if (packageName.contains("vcast") || packageName.contains("androidhub")) {
			authority = "com.torsavio.android.sync.provider" + ".chdataclasses";
		} else {
			authority = packageName + ".sync.provider" + ".chdataclasses";
		}
		uriMatcher.addURI(authority, "dataclasses", DATACLASSES);
		uriMatcher.addURI(authority, "dataclasses/#", DATACLASSES_ID);
		uriMatcher.addURI(authority, "stats", STATS);
		uriMatcher.addURI(authority, "stats/#", STATS_ID);
		uriMatcher.addURI(authority, "settings", SETTINGS);
		uriMatcher.addURI(authority, "settings/#", SETTINGS_ID);
		return true;
	}

	private int match(Uri uri) {
		int match = uriMatcher.match(uri);
		// An unmatched URI, including one with a wrong authority, fails before any database
		// access.
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return match;
	}

	/**
	 * Narrows the selection to the row id of an item URI.
	 */
	private static String withId(int match, Uri uri, String selection) {
		// Example: settings/7 with selection name=? gives _id=? AND (name=?); a null or empty
		// selection gives just _id=?.
		if (match % 2 == 0) {
			String idSelection = "_id=?";
			return TextUtils.isEmpty(selection) ? idSelection : idSelection + " AND (" + selection + ")";
		}
		return selection;
	}

	/**
	 * The selection arguments of withId's selection: the row id of an item URI first.
	 */
	private static String[] withIdArgs(int match, Uri uri, String[] selectionArgs) {
		if (match % 2 != 0) {
			return selectionArgs;
		}
		// The row id goes first to line up with the leading _id=?; URI settings/7 with args ["x"]
		// gives ["7", "x"].
		int count = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[count + 1];
		args[0] = Long.toString(ContentUris.parseId(uri));
		if (count > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, count);
		}
		return args;
	}

	private SQLiteDatabase getDatabase(boolean writable) {
		DataclassesDatabaseHelper helper = DataclassesDatabaseHelper.getInstance(getContext());
		return writable ? helper.getWritableDatabase() : helper.getReadableDatabase();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = match(uri);
		// The recount is requested before the read, so this cursor holds the counts stored now;
		// item URIs under stats never trigger it.
		if (match == STATS && Boolean.parseBoolean(uri.getQueryParameter("refresh_data"))) {
			requestStatisticsRefresh(selection, selectionArgs);
		}
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLES[match]);
		Cursor cursor = qb.query(getDatabase(false), projection, withId(match, uri, selection), withIdArgs(match, uri, selectionArgs), null,
				null, TextUtils.isEmpty(sortOrder) ? "_id ASC" : sortOrder);
		if (cursor != null) {
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return cursor;
	}

	/**
	 * Asks the sync service to recount the dataclass items, for the account given as the one
	 * selection argument when the query names one.
	 */
	private void requestStatisticsRefresh(String selection, String[] selectionArgs) {
		Intent intent = new Intent(getContext(), SyncService.class);
		intent.putExtra(SyncService.INTENT_ACTION, "sp/action/updateItemsCountDataclassStatistics");
		// An account extra is added only when the selection mentions account_name and has exactly
		// one non-null argument.
		if (selection != null && selection.contains("account_name") && selectionArgs != null
				&& selectionArgs.length == 1 && selectionArgs[0] != null) {
			intent.putExtra("accountName", selectionArgs[0]);
		}
		try {
			getContext().startService(intent);
		} catch (RuntimeException e) {
			log.errorWithException(LOG_TAG, "Cannot request a statistics refresh", e);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = match(uri);
		// Item URIs are refused; inserts go to collection URIs only.
		if (match % 2 == 0) {
			throw new IllegalArgumentException("Cannot insert into " + uri);
		}
		long rowId = getDatabase(true).insert(TABLES[match], null, values);
		// A failed insert returns -1, which surfaces as a null URI with no notification.
		if (rowId < 0) {
			return null;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, rowId);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = match(uri);
		int count = getDatabase(true).update(TABLES[match], values, withId(match, uri, selection), withIdArgs(match, uri, selectionArgs));
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = match(uri);
		int count = getDatabase(true).delete(TABLES[match], withId(match, uri, selection), withIdArgs(match, uri, selectionArgs));
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		switch (match(uri)) {
		case DATACLASSES:
			return "vnd.torsavio.cursor.dir/dataclasses";
		case DATACLASSES_ID:
			return "vnd.torsavio.cursor.item/dataclasses";
		case STATS:
			return "vnd.torsavio.cursor.dir/dataclass_stats";
		case STATS_ID:
			return "vnd.torsavio.cursor.item/dataclass_stats";
		case SETTINGS:
			return "vnd.torsavio.cursor.dir/dataclass_settings";
		// Reached only for SETTINGS_ID, since match has already thrown for unknown URIs.
		default:
			return "vnd.torsavio.cursor.item/dataclass_settings";
		}
	}
}
