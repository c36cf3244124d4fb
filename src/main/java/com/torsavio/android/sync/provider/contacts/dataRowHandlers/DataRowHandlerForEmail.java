/*
 * Fixes the handler's mimetype to the email item type string and keeps the base insert unchanged.
 */
package com.torsavio.android.sync.provider.contacts.dataRowHandlers;

import android.content.Context;

import com.torsavio.android.sync.databasehelpers.ContactsDatabaseHelper;

/**
 * Data rows of the email mimetype.
 */
public class DataRowHandlerForEmail extends AbstractDataRowHandler {

    public DataRowHandlerForEmail(Context context, ContactsDatabaseHelper dbHelper) {
        super(context, dbHelper, "vnd.vcast.cursor.item/email_v2");
    }
}
