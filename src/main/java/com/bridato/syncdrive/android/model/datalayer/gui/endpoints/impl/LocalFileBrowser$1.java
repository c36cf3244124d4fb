/*
 * Wraps a Context and returns, for a given Uri, the mime type that the context's content resolver
 * reports.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl;

import android.content.Context;
import android.net.Uri;

/**
 * Asks the content resolver for a file's mime type.
 */
class LocalFileBrowser$1 {
    final LocalFileBrowser browser;
    private final Context context;

    LocalFileBrowser$1(LocalFileBrowser browser, Context context) {
        this.browser = browser;
        this.context = context;
    }

    /**
     * ContentResolver.getType returns null when no type is known, so a caller must allow for a
     * null result.
     */
    final String getType(Uri uri) {
        return context.getContentResolver().getType(uri);
    }
}
