/*
 * Holds the recipients content URI, which the provider stores in the recipientFields table.
 */
package com.bridato.syncdrive.android.model.cs.db.provider;

import android.net.Uri;

public class CsDbSchema$RecipientsFields implements CsDbSchema$ShareRecipientContactColumns{

	private CsDbSchema$RecipientsFields () {

	}
	
	public static final Uri CONTENT_URI = Uri.withAppendedPath(CsDbSchema.contentUri,"recipients");
	
}
