/*
 * Keeps a local SQLite table "Uploaded" of CRC32-based hashes built from a file's path and size,
 * so the sync can tell which items were already recorded. openDatabase opens the database through
 * the open helper, compiles the insert statement and loads the highest stored id. The insert,
 * lookup, filter and clear methods then share that database, statement and lastId counter, so
 * openDatabase must run before them, and closeDatabase releases them. filterNewItems hashes a
 * whole list, queries the stored hashes in batches and returns only the items whose hash is
 * absent. A volatile cancelled flag is checked between steps; when set, the filter marks the
 * backup as failed and returns null.
 */
package com.bridato.syncdrive.android.model.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionHelper;
import com.bridato.syncdrive.android.model.util.sync.SyncPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;
import com.bridato.syncdrive.android.ui.R;

abstract class HashtableHandler {
	private final LocalDescriptionHelper descriptionHelper;
	private final Context context;
	final Log log;
	private SQLiteStatement insertStatement;
	private SQLiteDatabase database;
	/**
	 * One CRC32 instance is reused for every hash and reset each time, so hashing calls must not
	 * overlap; HashtableWrapper runs them while holding the lock on the handler.
	 */
	private final CRC32 crc;
	/**
	 * Highest id in the table, kept in memory so each insert can assign the next id itself; -1
	 * means no row is known, so the first insert gets id 0.
	 */
	private int lastId = -1;
	final String dbName;
	
	/** Set to true when the sync is cancelled by the user. */
	private volatile boolean cancelled = false;
	
	private final SyncPreferences syncPreferences;

	HashtableHandler(Context appContext, LocalDescriptionHelper localDescHelper, Log logger, SyncPreferences preferences) {
		context = appContext;
		descriptionHelper = localDescHelper;
		log = logger;
		syncPreferences = preferences;
		dbName = context.getResources().getString(R.string.sync_to_phone_main_hashtable);
		crc = new CRC32();
	}

	/**
	 * Reads MAX(id) so new ids continue after the rows already stored; if the cursor is null or
	 * has no row, lastId keeps its previous value.
	 */
	private void loadLastId() {
		Cursor c = database.rawQuery("SELECT MAX(id) FROM Uploaded", null); //$NON-NLS-1$
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					lastId = c.getInt(0);
				}
			} finally {
				if (!c.isClosed()) {
					c.close();
				}
			}
		}
	}

	/**
	 * Pre-increments lastId and binds it as the id, so with lastId 4 the row gets id 5. A hash
	 * already present breaks the UNIQUE constraint on the hash column; lastId is then put back to
	 * 4 and -1 is returned. On other SQLite errors -1 is returned and lastId is not put back.
	 * Otherwise the row id from executeInsert is returned.
	 */
	private long insertHash(String hash) {
		long res = -1;
		log.verbose("HashtableHandler", "inserting hash=%s", hash);
		insertStatement.bindString(1, Integer.toString(++lastId));
		insertStatement.bindString(2, hash);
		try {
			res = insertStatement.executeInsert();
		} catch (SQLiteConstraintException sqlExcep) {
			log.debug("HashtableHandler", "inserting hash duplicate=%s - catched SQLiteConstraintException", hash);
			--lastId;
		} catch (SQLiteException e) {
			log.debug("HashtableHandler", "could not insert hash");
			e.printStackTrace();
		}
		return res;
	}

	final long insertItemHash(DescriptionItem item) {
		log.verbose("HashtableHandler",
				"getFileName=%s, getFileSize=%d, getIdPathFile=%s, getParentPath=%s, getTranscodedPath=%s, getVirus=%s",
				item.getFileName(), item.getFileSize(), item.getIdPathFile(), 
				item.getParentPath(), item.getTranscodedPath(), item.getVirus());
		return insertHash(computeItemHash(item));
	}
        
	/**
	 * Hashes the path together with the file's current length, the same way items are hashed;
	 * returns -1 without touching the table when the file does not exist.
	 */
	final long insertFileHash(String path) {
		File f = new File(path);
		if (f.exists()) {
 			return insertHash(countHash(path, f.length()));
		}
		
		return -1;
	}

	/**
	 * Builds one hash per item in list order, so hashes[i] belongs to listOfNewItems.get(i);
	 * returns null as soon as cancellation is seen.
	 */
	private String[] computeHashes(List<DescriptionItem> listOfNewItems) {
		String[] hashes = new String[listOfNewItems.size()];
		Iterator<DescriptionItem> iterator = listOfNewItems.iterator();
		int idx = 0;
		while (iterator.hasNext()) {
			if(cancelled) {
				handleCancellation();
				return null;
			}
			hashes[idx] = computeItemHash(iterator.next());
			++idx;
		}
		return hashes;
	}
 
	/**
	 * The hash depends only on the local path and the size, so the same file at another path, or
	 * with another size, counts as new.
	 */
	private String computeItemHash(DescriptionItem item){
    	String fullPath = item.getLocalFilePath();
 	    return countHash(fullPath, item.getFileSize());
	}
	
	/** CRC32 over the path and the hex form of the file size. */
	private String countHash(String fullPath, long fileSize){
	    // Reset is needed because crc is shared; without it the value would carry over from
	    // earlier hashes. The size is fed in as hex text (255 becomes "ff"), and the result is the
	    // checksum in lowercase hex without leading zeros.
	    crc.reset();
	    crc.update(fullPath.getBytes());
	    crc.update(Long.toHexString(fileSize).getBytes());
	    String hash = Long.toHexString(crc.getValue());
	    log.verbose("HashtableHandler", "countHash(path=\"%s\", length=%d, result=%s", fullPath, fileSize, hash);
	    return hash;
	} 

	/**
	 * Runs one query with the hash as a bound argument; returns true when at least one row
	 * matches.
	 */
	final boolean containsHash(DescriptionItem item) {
		Cursor cursor = null;
		try {
			cursor = database.query("Uploaded", new String[] { "hash" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					"hash = ?", new String[] { computeItemHash(item) }, //$NON-NLS-1$
					null, null, null);
			return (cursor != null) && cursor.getCount() > 0;
		} finally {
			descriptionHelper.closeCursor(cursor);
		}
	}

	/**
	 * Returns the items whose hash is not stored yet, in input order. Returns null on cancellation
	 * and also for null or empty input. Returns an empty list when every item is already known.
	 */
	final List<DescriptionItem> filterNewItems(List<DescriptionItem> listOfNewItems) {
		if(cancelled) {
			handleCancellation();
			return null;
		}

		if ((listOfNewItems == null) || (listOfNewItems.size() == 0)) {
			return null;
		}

		List<DescriptionItem> result = new ArrayList<DescriptionItem>();
		String[] incomingHashes = computeHashes(listOfNewItems);

		if(cancelled) {
			handleCancellation();
			return null;
		}

		Cursor cursor = null;
		List<String> duplicatesHashes = new ArrayList<String>();
		// query the stored hashes in batches of at most 500 terms
		for (int start = 0; start < incomingHashes.length;)
		{
			// Each outer pass builds one WHERE clause. The inner loop advances start along with
			// max, so 1200 hashes give batches of 500, 500 and 200, which is three queries.
			StringBuilder where = new StringBuilder();
		
			for (int max = 0; start < incomingHashes.length && max < 500; ++max, ++start) {
				where.append("hash = '").append(incomingHashes[start]).append("'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				// " OR " is left out after the last hash overall and after the 500th term of a
				// batch, so every clause ends with a term.
				if (start != (incomingHashes.length - 1) && max != 499)
					where.append(" OR "); //$NON-NLS-1$
				
			}
			log.debug("HashtableHandler", "where= %s", where);

			cursor = database.query("Uploaded", new String[] { "hash" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					where.toString(), null, null, null, null);
			
			// The query returns only the hashes of this batch that are already stored; they are
			// gathered in duplicatesHashes across all batches.
			if ((cursor != null) && cursor.moveToFirst()) {

				do {
					if(cancelled) {
						handleCancellation();
						// The cursor is closed by hand here because the loop has no finally block.
						descriptionHelper.closeCursor(cursor);
						return null;
					}
					String hash = cursor.getString(0);
					log.verbose("HashtableHandler", "lastRecord=%s", hash);
					duplicatesHashes.add(hash);
				} while (cursor.moveToNext());
			}
			descriptionHelper.closeCursor(cursor);
		}
		if (duplicatesHashes.size() > 0) {
			if(cancelled) {
				handleCancellation();
				return null;
			}
			// Duplicates are marked by nulling their slots in incomingHashes, which stays
			// index-aligned with listOfNewItems for the loop below.
			markDuplicates(incomingHashes, duplicatesHashes.toArray(new String[duplicatesHashes.size()]));
		}

		// Keeps an item only when its slot was not nulled; two items with the same stored hash are
		// both dropped.
		for (int i = 0; i < incomingHashes.length; i++) {
			if(cancelled) {
				handleCancellation();
				return null;
			}

			if (incomingHashes[i] != null) {
				result.add(listOfNewItems.get(i));
			}
		}
		return result;
	}

	/** Sets to null every incoming hash that is already in the database. */
	private void markDuplicates(String[] incomingHashes, String[] duplicatesHashes) {
		if ((incomingHashes == null) || (incomingHashes.length == 0)) {
			return;
		}
		if ((duplicatesHashes == null) || (duplicatesHashes.length == 0)) {
			return;
		}

		for (int i = 0; i < duplicatesHashes.length; i++) {
			log.verbose("HashtableHandler", "databaseHashes[%d]=%s", i, duplicatesHashes[i]);
		}
		for (int i = 0; i < incomingHashes.length; i++) {
			log.verbose("HashtableHandler", "incomingHashes[%d]=%s", i, incomingHashes[i]);
		}

		// Sorting is required because binarySearch gives a defined result only on a sorted array.
		// For example, stored {"b","a"} becomes {"a","b"}, and incoming {"a","c"} becomes
		// {null,"c"}.
		Arrays.sort(duplicatesHashes);
		for (int i = 0; i < incomingHashes.length; i++) {
			int index = Arrays.binarySearch(duplicatesHashes, incomingHashes[i]);
			if (index >= 0) {
				incomingHashes[i] = null;
			}
		}
	}

	/**
	 * Does nothing when the database is null or already closed. Errors while releasing the
	 * statement are caught, so the database still closes. Setting the field to null makes the next
	 * openDatabase reopen it.
	 */
	final void closeDatabase() {
		log.debug("HashtableHandler", "closeDatabase");
		if (database == null || !database.isOpen()) {
			log.debug("HashtableHandler", "closeDatabase: Database is already closed.");
			return;
		}

		log.debug("HashtableHandler", "closeDatabase: Performing close...");
		try {
			insertStatement.clearBindings();
		} catch (Exception ex) {
			log.debug("HashtableHandler", "closeDatabase: bindings already cleared");
		}

		try {
			insertStatement.close();
		} catch (Exception ex) {
			log.debug("HashtableHandler", "closeDatabase: statement already closed");
		}

		database.close();
		database = null;
	}

	/**
	 * Returns false and does nothing when the database is already open. Otherwise it opens it,
	 * recompiles the insert statement and reloads lastId, then returns true.
	 */
	final boolean openDatabase() {
		log.debug("HashtableHandler", "openDatabase");
		boolean dbOpen = database != null && database.isOpen();
		if (dbOpen) {
			log.debug("HashtableHandler", "openDatabase: Database is still open");
			return false;
		}
		log.debug("HashtableHandler", "openDatabase: Needed to open the database!");			

		database = new HashtableHandler$OpenHelper(this, context).getWritableDatabase();
		insertStatement = database.compileStatement("insert into Uploaded(id,hash) values (?,?)");
		loadLastId();
		return true;
	}

	/**
	 * Deletes every row and resets lastId, so the next insert gets id 0; the database must already
	 * be open.
	 */
	final void clearDatabase() {
		database.delete("Uploaded", null, null); //$NON-NLS-1$
		lastId = -1;
	}

	/**
	 * Sets the cancelled flag. While it is true, the running hash operations stop
	 * and report the cancellation.
	 * @param cancelled pass true to stop sync
	 */
	final void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	} 
	
	/**
	 * Records the cancelled run as a failed backup in the sync preferences before the caller
	 * returns null.
	 */
	private void handleCancellation() {
		log.debug("HashtableHandler", "Sync was cancelled!");			
	    syncPreferences.setBackupFailed();
	}
}
