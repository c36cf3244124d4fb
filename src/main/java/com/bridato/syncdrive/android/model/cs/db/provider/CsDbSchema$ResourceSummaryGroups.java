/*
 * Holds the resourceSummaryGroups content URI, which the provider maps to the singular
 * resourceSummaryGroup table.
 */
package com.bridato.syncdrive.android.model.cs.db.provider;

import android.net.Uri;

public class CsDbSchema$ResourceSummaryGroups implements CsDbSchema$ResourceSummaryGroupColumns {
	private CsDbSchema$ResourceSummaryGroups () {

	}

	public static final Uri CONTENT_URI = Uri.withAppendedPath(CsDbSchema.contentUri,"resourceSummaryGroups");
}
