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
	 * Must run before any CONTENT_URI is used. Package names containing "vcast" or "androidhub"
	 * share one fixed authority; any other package gets "<package>.sync.provider.chsettings".
	 */
	public static void setContentURI(String packageName) {
		String authority;
		if (packageName.contains("vcast") || packageName.contains("androidhub")) {
			authority = "com.torsavio.android.sync.provider" + ".chsettings";
		} else {
			authority = packageName + ".sync.provider" + ".chsettings";
		}
		Settings$SettingsTable.CONTENT_URI = Uri.parse("content://" + authority + "/settings");
		Settings$MappingsTable.CONTENT_URI = Uri.parse("content://" + authority + "/mappings");
	}
}
