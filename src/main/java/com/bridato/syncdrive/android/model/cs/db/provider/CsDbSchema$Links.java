/*
 * Holds the content URI for the links path under the schema root.
 */
package com.bridato.syncdrive.android.model.cs.db.provider;

import android.net.Uri;

public class CsDbSchema$Links implements CsDbSchema$LinksColumns {
	private CsDbSchema$Links () {
	}

	public static final Uri CONTENT_URI = Uri.withAppendedPath(CsDbSchema.contentUri,"links");
}
