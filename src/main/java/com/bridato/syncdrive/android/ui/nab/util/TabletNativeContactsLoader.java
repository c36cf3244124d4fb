/*
 * A CursorLoader over the device's aggregate contacts that adds, per contact, the first email
 * address and phone number, each read in one query over all data rows of that kind.
 * isApiVersionGreater picks both the query projection and the result columns, so the two must stay
 * in step. Each result's notification URI is the contacts URI and the observer is registered on
 * it, so changes there reload the list.
 */
package com.bridato.syncdrive.android.ui.nab.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.content.CursorLoader;

import com.bridato.syncdrive.android.model.nab.Util.ContactsInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * The device's contacts for the tablet recipient list, with each contact's first email address and
 * phone number added (NATIVE_TABLET_CONTACTS_LIST_COLUMNS; without the photo column on platforms
 * whose contacts have no thumbnail). Loaded again when the device contacts change.
 */
public class TabletNativeContactsLoader extends CursorLoader implements ContactsInterface {

    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
    /**
     * Set once in the constructor and read again in loadInBackground, so both use the same column
     * layout.
     */
    private final boolean isApiVersionGreater;

    public TabletNativeContactsLoader(Context context, String sortOrder, String selection, String[] selectionArgs,
            boolean isApiVersionGreater) {
        super(context, ContactsContract.Contacts.CONTENT_URI,
                isApiVersionGreater ? NATIVE_CONTACTS_PROJECTION : NATIVE_CONTACTS_PROJECTION_2X, selection,
                selectionArgs, sortOrder);
        this.isApiVersionGreater = isApiVersionGreater;
    }

    @Override
    public Cursor loadInBackground() {
        ContentResolver resolver = getContext().getContentResolver();
        // Two layouts: with the photo column (five values per row) or without it (four), matching
        // the addRow branches below.
        MatrixCursor result = new MatrixCursor(isApiVersionGreater ? NATIVE_TABLET_CONTACTS_LIST_COLUMNS
                : NATIVE_TABLET_CONTACTS_2X);
        Cursor contacts = resolver.query(getUri(), getProjection(), getSelection(), getSelectionArgs(), getSortOrder());
        if (contacts != null) {
            try {
                // One query per kind for all contacts; a contact with no email or phone gets null
                // there.
                Map<Long, String> emails = readFirstValues(resolver, Email.CONTENT_URI, Email.ADDRESS);
                Map<Long, String> phones = readFirstValues(resolver, Phone.CONTENT_URI, Phone.NUMBER);
                while (contacts.moveToNext()) {
                    long id = contacts.getLong(NATIVE_CONTACT_ID);
                    if (isApiVersionGreater) {
                        result.addRow(new Object[] {id, contacts.getString(NATIVE_CONTACT_NAME),
                                contacts.getString(NATIVE_PHOTO_URI), emails.get(id), phones.get(id)});
                    } else {
                        result.addRow(new Object[] {id, contacts.getString(NATIVE_CONTACT_NAME), emails.get(id),
                                phones.get(id)});
                    }
                }
            } finally {
                contacts.close();
            }
        }
        result.setNotificationUri(resolver, getUri());
        result.registerContentObserver(observer);
        return result;
    }

    /** The first (lowest row id) value of the kind for each contact. */
    private static Map<Long, String> readFirstValues(ContentResolver resolver, android.net.Uri uri, String column) {
        Map<Long, String> values = new HashMap<Long, String>();
        // No selection: every email or phone row on the device is read, sorted by data row id so
        // the lowest id is met first; CONTACT_ID ties each data row to the Contacts id used as the
        // map key.
        Cursor data = resolver.query(uri, new String[] {ContactsContract.Data.CONTACT_ID, column}, null, null,
                ContactsContract.Data._ID + " ASC");
        if (data != null) {
            try {
                while (data.moveToNext()) {
                    long contactId = data.getLong(0);
                    // Example: phone rows 12 and 30 both belong to contact 4; only the number from
                    // row 12 is kept.
                    if (!values.containsKey(contactId)) {
                        values.put(contactId, data.getString(1));
                    }
                }
            } finally {
                data.close();
            }
        }
        // Never null: a null query result gives an empty map, so the lookups in loadInBackground
        // just return null.
        return values;
    }
}
