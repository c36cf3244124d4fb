/*
 * Opens dataclasses.db through one shared helper and creates the dataclasses, dataclass_settings
 * and dataclass_stats tables on first use. On any schema version change, it writes the device
 * phone number into account_name for the contacts rows of both child tables. It looks for the
 * number in a system setting first. If that is empty, it asks TelephonyManager, with retries, and
 * then parses an app-private session file. The static retry fields and sessionFileExists used by
 * these lookups are shared by all calls in the process and keep their values between calls.
 */
package com.torsavio.android.sync.provider.dataclasses;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.torsavio.android.dsp.log.Log;
import com.torsavio.android.dsp.log.LogImpl;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

class DataclassesDatabaseHelper extends SQLiteOpenHelper {

	private static final String logTag = DataclassesDatabaseHelper.class
			.getSimpleName();
	private static DataclassesDatabaseHelper instance = null;
	private Context context;
	protected Log log;

	/**
	 * These values apply when the session file cannot be opened. retryCount is static and nothing
	 * in this class resets it, so maxRetries caps the retries across all lookups in the process,
	 * not per lookup.
	 */
	public static long retryDelayMillis = 3000;
	public static long maxRetries = 3;
	public static int retryCount = 0;
	/**
	 * Set to true once a file named session, compared case-insensitively, appears in the app's
	 * file list; nothing in this class sets it back to false.
	 */
	public static boolean sessionFileExists = false;

	private DataclassesDatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		// The factory and version arguments are ignored: the helper always opens with the default
		// cursor factory and schema version 3, so raising the version means changing this literal.
		super(context, name, null, 3);
		this.context = context;
		if (log == null) {
			log = LogImpl.getInstance();
		}

		log.debug(logTag, "DataclassesDatabaseHelper constructor called");
	}

	/**
	 * Lazily creates the single helper; it keeps the Context passed on the first call, and later
	 * contexts are ignored.
	 */
	public static synchronized DataclassesDatabaseHelper getInstance(
			Context context) {
		if (instance == null)
			instance = new DataclassesDatabaseHelper(context, "dataclasses.db",
					null, 3);
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		if (log == null) {
			log = LogImpl.getInstance();
		}

		log.debug(logTag, "Dataclasses DatabaseHelper onCreate called");

		// name is UNIQUE ON CONFLICT REPLACE, so inserting an existing name deletes the old row
		// and adds a new one instead of failing.
		db.execSQL("CREATE TABLE dataclasses ("
				+ "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
				+ "'name' TEXT NOT NULL UNIQUE ON CONFLICT REPLACE);");

		// Both child tables refer to dataclasses(name) and carry an account_name that onUpgrade
		// fills in; dirty defaults to 1, so new settings rows start marked as changed.
		db.execSQL("CREATE TABLE dataclass_settings ("
				+ "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
				+ "dataclass_name TEXT NOT NULL,'account_name' TEXT,'sync_schedule_rule' TEXT,"
				+ "'sync_url' TEXT," + "sync_auto INTEGER,enabled INTEGER,"
				+ "dirty INTEGER NOT NULL DEFAULT 1, " + "FOREIGN KEY("
				+ "dataclass_name) REFERENCES dataclasses(name));");

		db.execSQL("CREATE TABLE dataclass_stats ("
				+ "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
				+ "dataclass_name TEXT NOT NULL,'account_name' TEXT,"
				+ "last_sync_time INTEGER," + "last_sync_status INTEGER,"
				+ "last_success_sync_time INTEGER," + "total_items_count INTEGER,"
				+ "synced_items_count INTEGER,"
				+ "pending_items_count INTEGER,"
				+ "last_update_time INTEGER," + "FOREIGN KEY("
				+ "dataclass_name) REFERENCES dataclasses(name));");
	}

	private String getPhoneNumber() {

		String phoneNumber = null;

		// A value found in this system setting is returned as is, skipping the TelephonyManager
		// retries, the normalization below and the session file fallback.
		phoneNumber = Settings.System.getString(context.getContentResolver(),
				"f1.emulate.line1Number");

		if (phoneNumber == null) {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			long MDN_GET_RETRY_INTERVAL_MS = 3000;
			long MDN_GET_RETRY_MAX_COUNT = 3;
			// Makes up to three attempts and sleeps 3000 ms only between them, so a device with no
			// number blocks the calling thread for about 6 seconds; any exception, including an
			// interrupted sleep, ends the loop at once.
			for (int retryMdnCount = 1; retryMdnCount <= MDN_GET_RETRY_MAX_COUNT; retryMdnCount++) {
				try {
					phoneNumber = telephonyManager.getLine1Number();
					if (phoneNumber == null) {
						log.info(
								logTag,
								" app TelephonyManager.getLine1Number() is NULL, attempt count= %d",
								retryMdnCount);
						if (retryMdnCount < MDN_GET_RETRY_MAX_COUNT) {
							Thread.sleep(MDN_GET_RETRY_INTERVAL_MS);
						}
					} else
						break;
				} catch (Exception e) {
					log.info(
							logTag,
							" BuA  app getRawProperty, getDeviceMDN "
									+ e.toString());
					break;
				}
			}

			//Strip the leading + if passed.
			if (phoneNumber != null && phoneNumber.startsWith("+"))
				phoneNumber = phoneNumber.substring(1);

			// A number starting with 0000 or an empty number counts as missing
			if (phoneNumber != null && phoneNumber.startsWith("0000")) {
				phoneNumber = null;
			} else if (phoneNumber != null) {
				if (phoneNumber.length() == 0)
					phoneNumber = null;
			}

			//Prefix "1" for 11 digit phone number
			if (phoneNumber != null
					&& (!phoneNumber.startsWith("1") && phoneNumber.length() == 10))
				phoneNumber = "1" + phoneNumber;

			// Worked example: "+5551234567" loses the plus, is 10 digits not starting with 1, and
			// becomes "15551234567"; "00001234" becomes null and falls through to the session
			// file.
			if (phoneNumber == null) {
				phoneNumber = findMdnFromSessionFile();
			}
		}
		return phoneNumber;
	}

	private String findMdnFromSessionFile() {
		// The file list is scanned only to set sessionFileExists; because that flag stays true, a
		// later call still tries to open the file even if it has since gone.
		String[] lastList = context.fileList();
		String phoneNumber = null;
		int sessionVer;
		// Check if Session exists

		if (lastList != null) {
			for (String aList : lastList) {

				if (aList.equalsIgnoreCase("session")) {
					sessionFileExists = true;
				}
			}
		}

		try {
			if (sessionFileExists) {
				FileInputStream fileInput = context.openFileInput("session");

				DataInputStream inputStream = new DataInputStream(fileInput);
				// The first int is taken as the entry count; each entry is a modified-UTF-8 key,
				// an int type tag, then a value whose encoding depends on the tag.
				sessionVer = inputStream.readInt();
				DataInputStream in = inputStream;
				for (int i = 0; i < sessionVer; ++i) {
					String key = in.readUTF();
					try {
						int thistype = in.readInt();
						// Tag 0 is a string, 1 an int length followed by that many bytes, 2 a
						// boolean, 3 an int and 4 a long; an unknown tag reads no value. A
						// phoneNumber key of type 0 sets the result, and a later match overwrites
						// an earlier one.
						switch (thistype) {
						case 0:
							if (key.equalsIgnoreCase("phoneNumber")) {
								phoneNumber = in.readUTF();
								log.info(logTag,
										"the mdn value is %s", phoneNumber);
							} else {
								in.readUTF();
							}
							break;
						case 1:
							int blen = in.readInt();
							byte[] bbuffer = new byte[blen];
							in.read(bbuffer);
							break;
						case 2:
							in.readBoolean();
							break;
						case 3:
							in.readInt();
							break;
						case 4:
							in.readLong();
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (EOFException e) {
			log.error(logTag, "End of File Exception");
		} catch (UnsupportedEncodingException e) {
			log.error(logTag, "Unsupported encoding exception");
		} catch (FileNotFoundException e) {
			log.error(logTag,
					"1 findMdnFromSessionFile FileNotFoundException count "
							+ retryCount);
			e.printStackTrace();
			try {
				// Retries by recursion after sleeping retryDelayMillis, and the recursive result
				// replaces phoneNumber.
				if (DataclassesDatabaseHelper.retryCount < DataclassesDatabaseHelper.maxRetries) {
					retryCount++;
					Thread.sleep(retryDelayMillis);
					phoneNumber = findMdnFromSessionFile();
				}
			} catch (InterruptedException e1) {
				e.printStackTrace();
			}

		} catch (IOException e) {

			e.printStackTrace();
		}
		return phoneNumber;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		log.debug(logTag, "Upgrading database from version " + oldVersion
				+ " to " + newVersion + ", which will destroy all old data");

		String accountName;
		log.debug(logTag, " Altering the Table to add AccountName");
		log.info(logTag, "Inside the insertAccountName method");
		final String CONTACTS_DATA_CLASS = "contacts";
		final String UPDATE_DATA_CLASS_VALUES = "update dataclass_settings set account_name =";
		final String UPDATE_DATA_CLASS_STATS = "update dataclass_stats set account_name =";
		final String UPDATE_DATA_CLASS_WHERE = "? where dataclass_name ='";
		final String UPDATE_DATA_CLASS_ENDWHERE = "' ";

		// Runs on every version change; the schema is left as is, and only account_name is filled
		// in for rows whose dataclass_name is contacts.
		accountName = getPhoneNumber();
		// This prefix only matters for a number taken from the system setting, since the other
		// paths have already added it.
		if (accountName != null)
			// Prefix "1" for 11 digit phone number
			if (!(accountName.startsWith("1")) && (accountName.length() == 10))
				accountName = "1" + accountName;

		if (accountName != null) {
			// The number is bound as a parameter; if no number is found, both updates are skipped
			// and account_name keeps its old value.
			db.execSQL(UPDATE_DATA_CLASS_VALUES
					+ UPDATE_DATA_CLASS_WHERE + CONTACTS_DATA_CLASS
					+ UPDATE_DATA_CLASS_ENDWHERE, new Object[] { accountName });

			db.execSQL(UPDATE_DATA_CLASS_STATS
					+ UPDATE_DATA_CLASS_WHERE + CONTACTS_DATA_CLASS
					+ UPDATE_DATA_CLASS_ENDWHERE, new Object[] { accountName });
		}
	}

}
