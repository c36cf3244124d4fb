/*
 * Bundles a list of Groups with one Contacts object for a single operation; the list starts empty,
 * and getGroups returns the live list, so changes through it alter this object.
 */
package com.torsavio.android.wsgModel.groups;

import com.torsavio.android.wsgModel.addressBook.Contacts;

import java.util.ArrayList;
import java.util.List;

public class GroupOperation {
    private List<Groups> groups = new ArrayList<Groups>() ;
    private Contacts contacts ;
    public final List<Groups> getGroups() {
        return groups;
    }
    public final void addGroup(Groups group) {
        this.groups.add(group);
    }
    public final void setContacts(Contacts contacts) {
        this.contacts = contacts;
    }
    public final Contacts getContacts() {
        return contacts;
    }
}
