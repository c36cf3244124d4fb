package com.bridato.syncdrive.android.model.cs.db.provider;

import android.net.Uri;

/**
 * Path resourceSummaryGroups is stored in the singular resourceSummaryGroup table.
 */
public class CsDbSchema$ResourceSummaryGroups implements CsDbSchema$ResourceSummaryGroupColumns {
	private CsDbSchema$ResourceSummaryGroups () {

	}

	public static final Uri contentUri = Uri.withAppendedPath(CsDbSchema.contentUri,"resourceSummaryGroups");
}
