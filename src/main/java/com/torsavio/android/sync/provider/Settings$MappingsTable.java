/*
 * Names the mappings table's columns and wraps the equality queries and the update that clients
 * run on it through a ContentResolver. Each key is passed as a bound selection argument, never
 * spliced into the selection text.
 */
package com.torsavio.android.sync.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The mappings table: which device user and sync user name belong to each mdn.
 */
public final class Settings$MappingsTable implements BaseColumns {

	/**
	 * The content:// style URL for this table; set by Settings.setContentURI.
	 */
	public static Uri CONTENT_URI;

	public static final String MDN_NUMBER = "mdn_number";
	public static final String F1_USER_NAME = "f1_user_name";
	public static final String DEVICE_USER_NAME = "device_user_name";
	public static final String IS_NATIVE = "is_native";

	/**
	 * The column order is fixed, so cursor indices 0 to 4 match _ID, MDN_NUMBER, F1_USER_NAME,
	 * DEVICE_USER_NAME and IS_NATIVE.
	 */
	public static final String[] PROJECTION = { _ID, MDN_NUMBER, F1_USER_NAME, DEVICE_USER_NAME, IS_NATIVE };

	private Settings$MappingsTable() {
	}

	/**
	 * The mappings of the given mdn.
	 */
	public static Cursor readMappingsByName(ContentResolver cr, String mdn) {
		// Despite its name, it matches on the mdn column; the caller owns the cursor and must
		// close it.
		return cr.query(CONTENT_URI, PROJECTION, MDN_NUMBER + "=?", new String[] { mdn }, null);
	}

	/**
	 * The mappings of the given device user.
	 */
	public static Cursor readMappingsByDeviceUserName(ContentResolver cr, String deviceUserName) {
		return cr.query(CONTENT_URI, PROJECTION, DEVICE_USER_NAME + "=?", new String[] { deviceUserName }, null);
	}

	/**
	 * @return the number of rows changed
	 */
	public static int updateMappingByMDN(ContentResolver cr, String mdn, ContentValues values) {
		// Every row with this mdn receives the values.
		return cr.update(CONTENT_URI, values, MDN_NUMBER + "=?", new String[] { mdn });
	}
}
