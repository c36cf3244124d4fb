/*
 * Fixes the handler's mimetype to the instant-messaging item type string and keeps the base insert
 * unchanged.
 */
package com.torsavio.android.sync.provider.contacts.dataRowHandlers;

import android.content.Context;

import com.torsavio.android.sync.databasehelpers.ContactsDatabaseHelper;

/**
 * Data rows of the instant-messaging mimetype.
 */
public class DataRowHandlerForIm extends AbstractDataRowHandler {

    public DataRowHandlerForIm(Context context, ContactsDatabaseHelper dbHelper) {
        super(context, dbHelper, "vnd.vcast.cursor.item/im");
    }
}
