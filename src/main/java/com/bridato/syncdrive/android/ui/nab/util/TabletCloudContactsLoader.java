/*
 * A CursorLoader that queries the cloud contacts provider, reads the email and phone rows of its
 * data table in one extra query, and merges both into an in-memory MatrixCursor. The uri,
 * projection, selection and sort come from the constructor. Each result's notification URI is the
 * contacts URI and the observer is registered on it, so a change reported there triggers
 * forceLoad.
 */
package com.bridato.syncdrive.android.ui.nab.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v4.content.CursorLoader;

import com.torsavio.android.sync.provider.ContactsCloud;
import com.bridato.syncdrive.android.model.nab.Util.ContactsInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * Cloud contacts for the tablet list: the rows of the contacts list (TABLET_CONTACTS_LIST_COLUMNS)
 * with each contact's first email address and phone number added. The result is loaded again when
 * the cloud contacts change.
 */
public class TabletCloudContactsLoader extends CursorLoader implements ContactsInterface {

    /**
     * Only data rows with one of these two MIME types are read.
     */
    static final String MIMETYPE_EMAIL = "vnd.vcast.cursor.item/email_v2";
    static final String MIMETYPE_PHONE = "vnd.vcast.cursor.item/phone_v2";

    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();

    public TabletCloudContactsLoader(Context context, String sortOrder, String selection, String[] selectionArgs) {
        // The alternative name is sorted on under the display name's column, as the phone list does.
        super(context, ContactsCloud.Contacts.CONTENT_URI,
                sortOrder != null && sortOrder.startsWith("display_name_alt") ? CONTACTS_PROJECTION_ALT
                        : CONTACTS_PROJECTION, selection, selectionArgs, sortOrder);
    }

    @Override
    public Cursor loadInBackground() {
        ContentResolver resolver = getContext().getContentResolver();
        // Values are added in this order: id, key, name, photo, favorite, guid, email, phone; the
        // column array must list them the same way.
        MatrixCursor result = new MatrixCursor(TABLET_CONTACTS_LIST_COLUMNS);
        Cursor contacts = resolver.query(getUri(), getProjection(), getSelection(), getSelectionArgs(), getSortOrder());
        // A null query result still yields an empty cursor with the notification URI and observer
        // set, so a later change can reload it.
        if (contacts != null) {
            try {
                Map<Long, String> emails = new HashMap<Long, String>();
                Map<Long, String> phones = new HashMap<Long, String>();
                // Emails and phones of all contacts are read once per load, not per contact; a
                // contact with none gets null in that column.
                readFirstValues(resolver, emails, phones);
                while (contacts.moveToNext()) {
                    long id = contacts.getLong(DATA__ID_IDX);
                    result.addRow(new Object[] {id, contacts.getString(DATA_KEY_IDX), contacts.getString(DATA_NAME_IDX),
                            contacts.getString(DATA_PHOTO_IDX), contacts.getInt(DATA_FAVORITE_IDX),
                            contacts.getString(DATA_ITEM_GUID_IDX), emails.get(id), phones.get(id)});
                }
            } finally {
                contacts.close();
            }
        }
        result.setNotificationUri(resolver, getUri());
        result.registerContentObserver(observer);
        return result;
    }

    /** The first (lowest row id) email address and phone number of each contact. */
    private static void readFirstValues(ContentResolver resolver, Map<Long, String> emails, Map<Long, String> phones) {
        Cursor data = resolver.query(ContactsCloud.Data.CONTENT_URI, new String[] {"contact_id", "mimetype", "data1"},
                "mimetype=? OR mimetype=?", new String[] {MIMETYPE_EMAIL, MIMETYPE_PHONE}, "_id ASC");
        if (data == null) {
            return;
        }
        try {
            while (data.moveToNext()) {
                long contactId = data.getLong(0);
                // Anything that is not an email is treated as a phone; the selection lets only
                // those two types through.
                Map<Long, String> values = MIMETYPE_EMAIL.equals(data.getString(1)) ? emails : phones;
                // Example: rows with _id 5 and _id 9 both hold an email for contact 3; only the
                // value from row 5 is kept.
                if (!values.containsKey(contactId)) {
                    values.put(contactId, data.getString(2));
                }
            }
        } finally {
            data.close();
        }
    }
}
