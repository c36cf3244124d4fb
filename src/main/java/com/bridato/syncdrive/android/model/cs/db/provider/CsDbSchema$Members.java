/*
 * Holds the content URI for member rows, the members path under the schema root.
 */
package com.bridato.syncdrive.android.model.cs.db.provider;

import android.net.Uri;

public class CsDbSchema$Members implements CsDbSchema$MembersColumns {
   

    private CsDbSchema$Members() {
    }

    public static final Uri CONTENT_URI = Uri.withAppendedPath(CsDbSchema.contentUri,"members");
}
