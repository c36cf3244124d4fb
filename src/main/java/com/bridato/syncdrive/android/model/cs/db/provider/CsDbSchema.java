/*
 * Root content URI that each table URI and the change notification build on.
 */
package com.bridato.syncdrive.android.model.cs.db.provider;

import android.net.Uri;

public class CsDbSchema{
    
	public static final Uri contentUri = Uri
			.parse("content://com.minonia.cscontentprovider");
    
}
