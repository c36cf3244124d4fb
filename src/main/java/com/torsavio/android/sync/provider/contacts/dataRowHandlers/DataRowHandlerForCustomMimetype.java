/*
 * Applies the base insert unchanged to whatever mimetype the caller passes in, adding no behaviour
 * of its own.
 */
package com.torsavio.android.sync.provider.contacts.dataRowHandlers;

import android.content.Context;

import com.torsavio.android.sync.databasehelpers.ContactsDatabaseHelper;

/**
 * Data rows of any mimetype without a handler of its own.
 */
public class DataRowHandlerForCustomMimetype extends AbstractDataRowHandler {

    public DataRowHandlerForCustomMimetype(Context context, ContactsDatabaseHelper dbHelper, String mimetype) {
        super(context, dbHelper, mimetype);
    }
}
