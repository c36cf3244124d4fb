/*
 * Holds the content URI for the owners path under the schema root.
 */
package com.bridato.syncdrive.android.model.cs.db.provider;

import android.net.Uri;

public class CsDbSchema$Owners implements CsDbSchema$OwnersColumns {

    private CsDbSchema$Owners () {

    }

    public static final Uri CONTENT_URI = Uri.withAppendedPath(CsDbSchema.contentUri,"owners");

}
