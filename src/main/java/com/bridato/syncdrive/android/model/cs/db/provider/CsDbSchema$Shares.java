/*
 * Holds the shares content URI; appending a numeric id addresses one share by share_uid.
 */
package com.bridato.syncdrive.android.model.cs.db.provider;

import android.net.Uri;

public class CsDbSchema$Shares implements CsDbSchema$SharesColumns {

	private CsDbSchema$Shares() {
	}

	public static final Uri CONTENT_URI = Uri.withAppendedPath(CsDbSchema.contentUri,"shares");

}
