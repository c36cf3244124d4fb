/*
 * Holds the content URI for the resources path, built by appending it to the schema root.
 */
package com.bridato.syncdrive.android.model.cs.db.provider;

import android.net.Uri;

public class CsDbSchema$Resources implements CsDbSchema$ResourcesColumns {
    private CsDbSchema$Resources () {

    }

    public static final Uri CONTENT_URI = Uri.withAppendedPath(CsDbSchema.contentUri,"resources");
}
