/*
 * Points both settings table classes at one authority derived from the package; their URIs stay
 * null until setContentURI runs.
 */
package com.torsavio.android.sync.provider;

import android.net.Uri;

/**
 * Contract of the settings provider (CHSettingsProvider): name/value settings and the mdn
 * mappings.
 */
public final class Settings {

	/**
	 * This class cannot be instantiated
	 */
	private Settings() {
	}

	/**
	 * Must run before any CONTENT_URI is used. The authority is "<package>.sync.provider.chsettings",
	 * the one CHSettingsProvider serves for every customer but "verizon".
	 */
	public static void setContentURI(String packageName) {
		String authority = packageName + ".sync.provider" + ".chsettings";
		Settings$SettingsTable.CONTENT_URI = Uri.parse("content://" + authority + "/settings");
		Settings$MappingsTable.CONTENT_URI = Uri.parse("content://" + authority + "/mappings");
	}
}
