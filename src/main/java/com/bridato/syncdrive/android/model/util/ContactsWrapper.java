/*
 * Hands out the Android contacts provider's Uris and column names through an injectable object
 * rather than static constants. The email table's contact id column matches the contacts table's
 * _ID, which is how an address is joined to its contact.
 */
package com.bridato.syncdrive.android.model.util;

import android.net.Uri;
import android.provider.ContactsContract;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The platform contacts and contact e-mail tables: their Uris and the columns the app reads.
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

    public final Uri getEmailsUri() {
        return ContactsContract.CommonDataKinds.Email.CONTENT_URI;
    }

    public final String getEmailAddressColumn() {
        return ContactsContract.CommonDataKinds.Email.ADDRESS;
    }

    /**
     * This column holds the platform's integer email type codes, such as home or work.
     */
    public final String getEmailTypeColumn() {
        return ContactsContract.CommonDataKinds.Email.TYPE;
    }

    public final String getEmailContactIdColumn() {
        return ContactsContract.CommonDataKinds.Email.CONTACT_ID;
    }
}
