package com.bridato.syncdrive.android.model.p2p.contenttransfer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.R;
import com.bridato.syncdrive.android.model.util.Log;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.helpers.Utils;
import com.minonia.p2p.server.HttpStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class handles all database transactions.
 * 
 */
@Singleton
public class DbHandler implements Constants {

	final static String TAG = DbHandler.class.getSimpleName();

	/**
	 * Schema version 1; a higher version on disk runs onUpgrade, which drops all data.
	 */
	class OpenHelper extends SQLiteOpenHelper {

		OpenHelper(Context context) {
			super(context, "collection.db", null, 1);
		}

		/**
		 * Creates the tables.
		 */
		@Override
		public void onCreate(SQLiteDatabase database) {
			try {
			    // Raw resource holding the schema, one SQL statement per line
			    InputStream inputStream = context.getResources().openRawResource(R.raw.collection_schema);
			    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			    String sql = "";
			    // Reading stops at the first blank line, so any statements after one are never
			    // run.
			    while ( ( ( sql = reader.readLine() ) != null ) && sql.trim().length() > 0 ) {
			        database.execSQL(sql);
			    }
			} catch (IOException e) {
			    log.errorWithThrowable(TAG, "Cannot create database", e);
			}
		}

		/**
		 * Drop all tables and recreate
		 */
		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			log.w(TAG, "Upgrading database, this will drop tables and recreate.");
			database.execSQL(String.format("DROP TABLE IF EXISTS %s", "media"));
			database.execSQL(String.format("DROP TABLE IF EXISTS %s", "messages"));
			database.execSQL(String.format("DROP TABLE IF EXISTS %s", "standard"));
			database.execSQL(String.format("DROP TABLE IF EXISTS %s", "progress"));
			// Recreating loses every stored row.
			onCreate(database);
		}

	}

	final Context context;
	final Log log;
	/**
	 * Counts nested opens; the database is closed only when this drops back to 0.
	 */
	private int openCount = 0;
	private SQLiteDatabase database;
	
	/**
	 * Static, so every instance shares one helper, while the database handle and count stay per
	 * instance.
	 */
	static private OpenHelper openHelper;		
	static final private Object lock = new Object();

	@Inject
	public DbHandler(Context context, Log log) {
		this.context = context;
		this.log = log;
	}
	
	/**
	 * Opens the database if it is not already open.
	 * 
	 * @return boolean - Flag to indicate if we had to open the database.
	 */
	private synchronized boolean openDatabase() {
		boolean databaseOpened = false;
	    openCount++;
	    log.d(TAG, "Opening Database [Collections DB]");
		// A closed handle is reopened through the shared helper.
		if (database == null || !database.isOpen()) {
		    log.d(TAG, "opening Database: Needed to open the database![Collections DB]");
			// Open up the database
			if (openHelper == null) {
				openHelper = new OpenHelper(context);
			}
			database = openHelper.getWritableDatabase();
			databaseOpened = true;
		} else {
		    log.d(TAG, "openDatabase: Database is still open[Collections DB]");
		}
		
		return databaseOpened;
	}
	
	/**
	 * Closes the database.
	 */
	private synchronized void closeDatabase() {
		// Every openDatabase must be paired with exactly one call here, or the count drifts and
		// the database is closed too early or never.
		openCount--;
		log.d(TAG, "closing Database[Collections DB]");
		if (database != null && database.isOpen()) {
			if (openCount == 0) {
				database.close();
				database = null;
			}
		} else {
  		    log.d(TAG, "closeDatabase: Database is already closed.[Collections DB]");
		}
	}

	/**
	 * This call populates the media and standard data tables.
	 * 
	 * @param itemCollection
	 *            - The collection containing all the data to store in the database.
	 * @return false when the inserts failed and were rolled back.
	 */
	public final boolean insertItems(ItemCollection itemCollection) {
		// Holds the static lock so inserts do not interleave with other locked reads and writes.
		synchronized (lock) {
			try {
				openDatabase();
		
				String[] types = itemCollection.getCategoryNames();
				// Fills the media table
				database.beginTransaction();
				try {
					for (String type : types) {
						Iterator<Map.Entry<String, Item>> itemsIterator = itemCollection.getCategoryItems(type).entrySet().iterator();
						ContentValues values;
						Item item;
						Map.Entry<String, Item> entry;
						long rowId;
						int counter = 0;
						while (itemsIterator.hasNext()) {
							entry = itemsIterator.next();
							item = entry.getValue();
							values = new ContentValues();
							
							values.put("id", item.getId());
							values.put("type", type);
							values.put("status", item.getStatus());
							values.put("mimetype", item.getMimeType());
							values.put("serverpath", item.getPath());
							// Local path starts empty, progress 0 and transfer 1, so every new row
							// is pending and selected.
							values.put("localpath", "");
							values.put("length", item.getSize());
							values.put("progress", 0);
							values.put("modified", Utils.formatDate(item.getDate()));
							values.put("transfer", 1);
							values.put("error_count", 0);
							values.put("statusCode", 0);
							
							rowId = database.insert("media", null, values);
							// A failed insert returns -1 and is left out of the logged count
							// without stopping the loop.
							if(rowId != -1){
								counter++;
							}
						}
						log.d(TAG, "populate(), type: %s, size: %d", type, counter);
					}
					// Fills the standard table
					insertStandard(itemCollection);
					
					// Any exception skips this, so endTransaction rolls back both the media and
					// standard inserts.
					database.setTransactionSuccessful();
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				} finally {
					database.endTransaction();
				}
			} finally {
				closeDatabase();
			}
		}
	}
	
	private void insertStandard(ItemCollection itemCollection) {
		Iterator<Map.Entry<String, Integer>> itemsIterator = itemCollection.getCounts().entrySet().iterator();
		Map.Entry<String, Integer> entry;
		while (itemsIterator.hasNext()) {
			entry = itemsIterator.next();
			// Each type starts with its pending count, nothing complete or failed, and transfer
			// enabled.
			database.execSQL("INSERT INTO standard (type,pending,complete,error,transfer) VALUES(?,?,0,0,1)",
					new Object[] {entry.getKey(), entry.getValue().intValue()});
		}

	}
	
	/**
	 * Returns the default when the column is absent instead of reading a bad index.
	 */
	private static int getIntColumn(Cursor cursor, String column, int defaultValue) {
		int value = defaultValue;
		int index = cursor.getColumnIndex(column);
		if (index >= 0) {
			value = cursor.getInt(index);
		}
		return value;
	}
	/**
	 * This call will delete all data from the database.
	 */
	public final void clearAll() {
		openDatabase();
		database.execSQL("DELETE from media");
		database.execSQL("DELETE from messages");
		database.execSQL("DELETE from standard");
		database.execSQL("DELETE from progress");
		closeDatabase();
	}

	/**
	 * This call returns a List of Items that are pending.
	 * 
	 * @return List<Item> - The list of items that are pending.
	 */
	public final List<Item> getPendingItems(String type) {
		List<Item> pending = new ArrayList<Item>();
		synchronized (lock) {
			try {
				openDatabase();
		
				try {
					// Smallest items come first; only rows still marked for transfer are returned.
					Cursor cursor = database.rawQuery("SELECT * FROM media WHERE type = ? AND status"
							+ " = 'pending' AND transfer = 1"
							+ " ORDER BY length", new String[] {type});
					if (cursor != null) {
						while(cursor.moveToNext()) {
							Item item = new Item(cursor.getString(cursor.getColumnIndex("id")),
								cursor.getString(cursor.getColumnIndex("serverpath")), 
								cursor.getString(cursor.getColumnIndex("mimetype")),
								cursor.getString(cursor.getColumnIndex("status")), 
								cursor.getLong(cursor.getColumnIndex("length")),
								Utils.parseDate(cursor.getString(cursor.getColumnIndex("modified"))));
							// Error count and status code are stored in the item's position and
							// rank fields.
							item.setPosition(getIntColumn(cursor, "error_count", 0));
							// A missing status code column reads as the OK status.
							item.setRank(getIntColumn(cursor, "statusCode", HttpStatus.OK.getRequestStatus()));
							pending.add(item);
						}
						cursor.close();
					}
				} catch (Exception e) {
					// A query error is logged and the items read so far are still returned.
					e.printStackTrace();
				}
			} finally {
				closeDatabase();
			}
		}
		return pending;
	}

	/**
	 * This call returns summary information for the database
	 * 
	 * @param days
	 *            If the value is 0, return total counts, otherwise return data
	 *            modified within the last given number of days.
	 * @return ArrayList<MediaTransferableCategory> - A list of summary data
	 *         categories.
	 */
	public final ArrayList<MediaTransferableCategory> getCategories(int days) {
		// Runs without the shared lock.
		ArrayList<MediaTransferableCategory> result = new ArrayList<MediaTransferableCategory>();
		openDatabase();
		
		StringBuilder sb = new StringBuilder("SELECT ");
		// Column 3 is bytes left: total length minus total progress.
		sb.append("type").append(", COUNT(*), SUM(").append("length").append("), SUM(").append("length").append(") - SUM(").append("progress").append(") FROM ").append("media");
		// With days 0 or negative every row is counted; with 7, only rows modified in the last 7
		// days.
		if (days > 0) {
			Calendar cal = GregorianCalendar.getInstance();
			cal.add(Calendar.DAY_OF_YEAR, days * -1);
			Date thePast = cal.getTime();
			// Compares dates as text, which only works while the date format sorts in time order.
			sb.append(" WHERE ").append("modified").append(" >= '").append(Utils.formatDate(thePast)).append("'");
		}
		sb.append(" GROUP BY ").append("type");
		Cursor cursor = database.rawQuery(sb.toString(), null);
		if (cursor != null) {
			while(cursor.moveToNext()) {
				result.add(new MediaTransferableCategory(
						cursor.getString(0),
						cursor.getInt(1),
						cursor.getLong(2),
						cursor.getLong(3)));						
			}			
			cursor.close();
		}
		closeDatabase();
		return result;
	}

	/**
	 * This call will update all data of the indicated content type with the
	 * passed in new status.
	 * 
	 * @param type 
	 * @param status
	 */
	public final void updateStatus(String type, String status) {
		synchronized (lock) {
			try {
				openDatabase();
		
				database.beginTransaction();
				try {
					// Applies to every row of that type, whatever its current status.
					database.execSQL("UPDATE media set status = ? WHERE type = ?", new Object[] {status, type});
					
					database.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					database.endTransaction();
				}
			} finally {
				closeDatabase();
			}
		}
	}

	/**
	 * This call will return all pending counts from the database.
	 * 
	 * @return HashMap<String, Integer> - The pending counts by content type.
	 */
	public final HashMap<String, Integer> getPendingCounts() {
		openDatabase();
		
		HashMap<String, Integer> result = new HashMap<String, Integer>();
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT * FROM ").append("standard");
		Cursor cursor = database.rawQuery(sb.toString(), null);
		if (cursor != null) {
			while(cursor.moveToNext()) {
				// A type that appears twice keeps only the last row read.
				result.put(cursor.getString(cursor.getColumnIndex("type")), cursor.getInt(cursor.getColumnIndex("pending")));
			}			
			cursor.close();
		}
		closeDatabase();
		return result;
	}
	
	/**
	 * This method updates the transfer flag of a particular content type in the standard table
	 * 
	 * @param type
	 *            - in the database
	 * @param transfer
	 *            - value to set.
	 */
	public final void updateTransferFlag(String type, boolean transfer) {
		openDatabase();
		
		database.execSQL(buildUpdateTransferSql("standard", transfer), new Object[] {type});
		
		closeDatabase();

	}
	
	/**
	 * This method updates transfer flag for items of specified contentType based on transferDays..
	 * 
	 * @param contentType
	 *            - in the database
	 * @param transferDays
	 *            - number of days worth of data to be transferred. If value is
	 *            0, then all data is considered.
	 */
	public final void updateTransferByDays(String contentType, int transferDays, boolean transfer) {
		openDatabase();
		StringBuilder sb = new StringBuilder(buildUpdateTransferSql("media", transfer));
		// When enabling by day range, older rows are first cleared and then only recent rows set,
		// so the two queries split rows at the same cutoff.
		if (transfer && transferDays > 0) {
			
			// Needed for all items outside the transfer days range to be set to "0".
			StringBuilder sb2 = new StringBuilder(buildUpdateTransferSql("media", false));
			sb2.append(" AND ").append(modifiedCondition(transferDays, false));
			database.execSQL(sb2.toString(), new Object[] {contentType});
	
			sb.append(" AND ").append(modifiedCondition(transferDays, true));
		}
		// Disabling, or enabling with 0 days, changes every row of the type.
		database.execSQL(sb.toString(), new Object[] {contentType});
		
		closeDatabase();
	}

	private static String modifiedCondition(int transferDays, boolean compareRecent) {
		StringBuilder sb = new StringBuilder("modified");
		// The two conditions cover complementary ranges at the same cutoff.
		sb.append(compareRecent ? " >= '" : " < '");
		Calendar cal = GregorianCalendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, transferDays * -1);
		sb.append(Utils.formatDate(cal.getTime())).append("'");
		return sb.toString();
	}
	
	// The content type is bound as the single statement argument
	private static String buildUpdateTransferSql(String table, boolean transfer) {
		StringBuilder sb = new StringBuilder("UPDATE ");
		sb.append(table).append(" SET ").append("transfer").append(" = ").append(transfer ? 1: 0).
			append(" WHERE ").append("type").append(" = ?");
		return sb.toString();

	}

}
