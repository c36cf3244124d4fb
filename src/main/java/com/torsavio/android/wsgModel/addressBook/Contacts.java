/*
 * Holds a list of Contact objects with metadata, a version and an item count; the list starts
 * empty and grows through addContact.
 */
package com.torsavio.android.wsgModel.addressBook;

import com.torsavio.android.wsgModel.contactsCommonObjects.Contact;
import com.torsavio.android.wsgModel.contactsCommonObjects.MetaData;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public class Contacts {

    private List<Contact> contactList;
    private MetaData metaData;
    private int version;
    /**
     * Set separately from the list, so it does not follow contactList's size; a caller can set it
     * to any value.
     */
    private int itemCount;

    public Contacts() {
        contactList = new ArrayList<Contact>();
    }

    public final List<Contact> getContactList() {
        return contactList;
    }

    public final void addContact(Contact contact) {
        contactList.add(contact);
    }

    public final void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public final void setVersion(int version) {
        this.version = version;
    }

    public final void setMetaData(MetaData metaData) {
        this.metaData = metaData;
    }
}
