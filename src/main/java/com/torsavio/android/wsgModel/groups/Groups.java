/*
 * Mutable record for one group: identifiers (id, guid, wsgId), descriptive text, account name,
 * version, last-modified text, status code and its member list of GroupContacts. Each field is
 * reached through final setters and, for most, getters, with no validation. The member list starts
 * as an empty ArrayList, so addContact works on a fresh object. setContacts swaps in the caller's
 * list, and later addContact and getContacts calls both use that same list.
 */
package com.torsavio.android.wsgModel.groups;

import java.util.ArrayList;
import java.util.List;

public class Groups {
    /**
     * Numeric id kept separately from the string guid and wsgId; nothing here ties them together.
     */
    private int id;
    private String guid;
    private String name;
    private String description;
    private String type;
    private String email;
    private String photoUrl;
    private List<GroupContacts> contacts = new ArrayList<GroupContacts>();
    private int version;
    /**
     * Kept as text; no parsing or date handling is done here.
     */
    private String lastModified;
    private String wsgId;
    private String groupType;
    private String accountName;
    private int statusCode;
    public final String getWsgId() {
        return wsgId;
    }
    public final void setWsgId(String wsgId) {
        this.wsgId = wsgId;
    }
    public final String getGroupType() {
        return groupType;
    }
    public final void setGroupType(String groupType) {
        this.groupType = groupType;
    }
    public final String getAccountName() {
        return accountName;
    }
    public final void setAccountName(String accountName) {
        this.accountName = accountName;
    }
    /**
     * The WSG status code of the operation on this group, 4000 when it succeeded.
     */
    public final int getStatusCode() {
        return statusCode;
    }
    public final void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
    public final int getId() {
        return id;
    }
    public final void setId(int id) {
        this.id = id;
    }
    public final String getGuid() {
        return guid;
    }
    public final void setGuid(String guid) {
        this.guid = guid;
    }
    public final String getName() {
        return name;
    }
    public final void setName(String name) {
        this.name = name;
    }
    public final void setDescription(String description) {
        this.description = description;
    }
    public final String getDescription() {
        return description;
    }
    public final void setType(String type) {
        this.type = type;
    }
    public final String getType() {
        return type;
    }
    public final void setEmail(String email) {
        this.email = email;
    }
    public final String getEmail() {
        return email;
    }
    public final void setPhotoUrl(String url) {
        this.photoUrl = url;
    }
    public final List<GroupContacts> getContacts() {
        return contacts;
    }
    /**
     * The list is stored as given, not copied; passing null leaves addContact with no list to add
     * to.
     */
    public final void setContacts(List<GroupContacts> contacts) {
        this.contacts = contacts;
    }
    public final void addContact(GroupContacts contact) {
        this.contacts.add(contact);
    }
    public final void setVersion(int version) {
        this.version = version;
    }
    public final int getVersion() {
        return this.version;
    }
    public final void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }
}
