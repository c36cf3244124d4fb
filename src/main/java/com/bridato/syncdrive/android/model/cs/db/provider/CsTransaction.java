/*
 * Tracks one thread's provider transaction: whether it is outermost, whether data changed, and
 * which databases it began transactions on. setSuccessful and endTransactions act on every tracked
 * database only when the transaction was not created as outermost or the caller passes true. A
 * single insert inside a batch therefore cannot commit or end the batch's transaction, and ending
 * clears the state.
 */
package com.bridato.syncdrive.android.model.cs.db.provider;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteTransactionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CsTransaction {

	private final boolean outermost;
	private final List<SQLiteDatabase> databases;
	private final Map<String, SQLiteDatabase> databasesByName;
	private boolean changed;

	public CsTransaction(boolean outermost) {
		this.outermost = outermost;
		this.databases = new ArrayList<SQLiteDatabase>();
		this.databasesByName = new HashMap<String, SQLiteDatabase>();
		this.changed = false;
	}

	public final boolean isOutermost() {
		return this.outermost;
	}

	public final boolean isChanged() {
		return this.changed;
	}

	public final void markChanged() {
		this.changed = true;
	}

	public final void beginDatabaseTransaction(SQLiteDatabase db,
			String dbName, SQLiteTransactionListener transactionListener) {
		// A name that is already tracked is skipped, so each database begins at most one
		// transaction. New ones go first in the list, so they are ended in reverse order of
		// beginning.
		if (!this.databasesByName.containsKey(dbName)) {
			this.databases.add(0, db);
			this.databasesByName.put(dbName, db);
			if (transactionListener != null) {
				db.beginTransactionWithListener(transactionListener);
			} else {
				db.beginTransaction();
			}
		}
	}

	public final void setSuccessful(boolean outermost) {
		if (!this.outermost || outermost) {
			for (SQLiteDatabase db : this.databases) {
				db.setTransactionSuccessful();
			}
		}
	}

	public final void endTransactions(boolean outermost) {
		if (!this.outermost || outermost) {
			for (SQLiteDatabase db : this.databases) {
				db.endTransaction();
			}
			this.databases.clear();
			this.databasesByName.clear();
			this.changed = false;
		}
	}
}
