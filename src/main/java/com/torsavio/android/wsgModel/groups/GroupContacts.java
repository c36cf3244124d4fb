/*
 * Plain mutable record for one member of a group, holding a numeric contact id, a name, a guid, an
 * item guid and a version, each exposed by a final getter and setter with no checks.
 */
package com.torsavio.android.wsgModel.groups;

public class GroupContacts {
    /**
     * Unset ints read as 0 and unset strings as null.
     */
    private int     contactId;
    private String  name;
    private String  guid;
    private String  itemGuid;
    private int     version;
    public final String getItemGuid() {
        return itemGuid;
    }
    public final void setItemGuid(String itemGuid) {
        this.itemGuid = itemGuid;
    }
    public final int getVersion() {
        return version;
    }
    public final void setVersion(int version) {
        this.version = version;
    }
    public final String getName() {
        return name;
    }
    public final void setName(String name) {
        this.name = name;
    }
    public final int getContactId() {
        return contactId;
    }
    public final void setContactId(int contactId) {
        this.contactId = contactId;
    }
    public final String getGuid() {
        return guid;
    }
    public final void setGuid(String guid) {
        this.guid = guid;
    }
}
