package com.bridato.syncdrive.android.model.util;

import android.net.Uri;
import android.provider.ContactsContract;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The platform contacts table: its Uri and the columns the app reads.
 */
@Singleton
public class ContactsWrapper {

    @Inject
    public ContactsWrapper() {
    }

    public final Uri getContactsUri() {
        return ContactsContract.Contacts.CONTENT_URI;
    }

    public final String getContactIdColumn() {
        return ContactsContract.Contacts._ID;
    }

    public final String getDisplayNameColumn() {
        return ContactsContract.Contacts.DISPLAY_NAME;
    }
}
