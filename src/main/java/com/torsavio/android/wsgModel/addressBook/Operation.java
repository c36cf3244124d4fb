/*
 * Holds one change operation within a Change: its type from Operations, a sequence number, an item
 * count and the contacts it affects, kept in a list created empty in the constructor.
 */
package com.torsavio.android.wsgModel.addressBook;

import com.torsavio.android.wsgModel.contactsCommonObjects.Contact;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public class Operation {

    private List<Contact> contacts;
    private int sequence;
    private Operations operationType;
    private int itemCount;

    public Operation() {
        contacts = new ArrayList<Contact>();
    }

    /**
     * Returns the live list, so callers can add to it directly as well as through addContact.
     */
    public final List<Contact> getContacts() {
        return contacts;
    }

    public final void addContact(final Contact contact) {
        contacts.add(contact);
    }

    public final void setItemCount(final int itemCount) {
        this.itemCount = itemCount;
    }

    public final void setSequence(final int sequence) {
        this.sequence = sequence;
    }

    public final Operations getOperationType() {
        return operationType;
    }

    public final void setOperationType(final Operations operationType) {
        this.operationType = operationType;
    }
}
