/*
 * Base for data row writers of one mimetype each: it holds the context, database helper and
 * mimetype its subclass gives it. Its shared insert also flags the contact's search entry.
 */
package com.torsavio.android.sync.provider.contacts.dataRowHandlers;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.torsavio.android.sync.databasehelpers.ContactsDatabaseHelper;
import com.torsavio.android.sync.provider.contacts.TransactionContext;

/**
 * Writes the data rows of one mimetype. The values given already carry contact_id and
 * mimetype_id.
 */
public abstract class AbstractDataRowHandler {

    protected final Context mContext;
    protected final ContactsDatabaseHelper mDbHelper;
    protected final String mMimetype;

    protected AbstractDataRowHandler(Context context, ContactsDatabaseHelper dbHelper, String mimetype) {
        mContext = context;
        mDbHelper = dbHelper;
        mMimetype = mimetype;
    }

    /**
     * Inserts the row into the data table. A row with searchable text (data1) marks the contact's
     * search entry stale in the transaction context, when there is one.
     *
     * @return the new row id, or -1 if the insert failed
     */
    public long insert(SQLiteDatabase db, TransactionContext txContext, long contactId, ContentValues values) {
        // SQLiteDatabase.insert returns -1 on failure, so the dataId >= 0 test limits invalidation
        // to rows actually written.
        final long dataId = db.insert("data", null, values);
        // containsKey is true even when data1 was put as null; a null txContext skips
        // invalidation, and contactId is used only here.
        if (dataId >= 0 && txContext != null && values.containsKey("data1")) {
            txContext.invalidateSearchIndexForContact(contactId);
        }
        return dataId;
    }
}
