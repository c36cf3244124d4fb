/*
 * Names the settings table's columns and looks settings up by name through a ContentResolver.
 * readSettingByName and getSettingsDataClassesCursor return raw cursors for the caller to read and
 * close. getStringSetting builds on readSettingByName and closes its cursor itself, and
 * getIntSetting builds on getStringSetting.
 */
package com.torsavio.android.sync.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The settings table: one row per setting name, its value kept as text.
 */
public final class Settings$SettingsTable implements BaseColumns {

	/**
	 * The content:// style URL for this table; set by Settings.setContentURI.
	 */
	public static Uri CONTENT_URI;

	public static final String NAME = "name";
	public static final String VALUE = "value";
	public static final String TYPE = "type";
	public static final String DIRTY = "dirty";

	/**
	 * Every query here uses this order; VALUE is still located by name, not by position.
	 */
	public static final String[] PROJECTION = { _ID, NAME, VALUE, TYPE, DIRTY };

	private Settings$SettingsTable() {
	}

	/**
	 * The row of the named setting, or an empty cursor when there is none.
	 */
	public static Cursor readSettingByName(ContentResolver cr, String name) {
		return cr.query(CONTENT_URI, PROJECTION, NAME + "=?", new String[] { name }, null);
	}

	/**
	 * The value of the named setting, or null when the setting is absent.
	 */
	public static String getStringSetting(ContentResolver cr, String name) {
		String value = null;
		Cursor cursor = readSettingByName(cr, name);
		if (cursor != null) {
			try {
				// Only the first row is read, so rows sharing a name beyond it are ignored; the
				// finally closes the cursor even when reading throws.
				if (cursor.moveToFirst()) {
					value = cursor.getString(cursor.getColumnIndex(VALUE));
				}
			} finally {
				cursor.close();
			}
		}
		return value;
	}

	/**
	 * The value of the named setting as a number, or null when the setting is absent or not a
	 * number.
	 */
	public static Integer getIntSetting(ContentResolver cr, String name) {
		String value = getStringSetting(cr, name);
		if (value == null) {
			return null;
		}
		try {
			// Trims first: " 30 " gives 30, while "30s" gives null rather than an exception.
			return Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Updates the named setting's row with the given values.
	 *
	 * @return the number of rows changed, 0 when the setting does not exist
	 */
	public static int updateSettingByName(ContentResolver cr, String name, ContentValues values) {
		return cr.update(CONTENT_URI, values, NAME + "=?", new String[] { name });
	}

	/**
	 * The data class switches, the settings named "<dataclass>.sync"; with dirtyOnly, only those
	 * changed since they were last applied.
	 */
	public static Cursor getSettingsDataClassesCursor(ContentResolver cr, boolean dirtyOnly) {
		// The % wildcard with the literal .sync suffix matches a name such as contacts.sync. With
		// dirtyOnly, the selection becomes name LIKE ? AND dirty=1.
		String selection = NAME + " LIKE ?";
		if (dirtyOnly) {
			selection += " AND " + DIRTY + "=1";
		}
		return cr.query(CONTENT_URI, PROJECTION, selection, new String[] { "%.sync" }, null);
	}
}
