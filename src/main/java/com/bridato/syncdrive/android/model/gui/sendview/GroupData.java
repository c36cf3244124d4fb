/*
 * A serializable bean for one group, whose member contacts are added one at a time through
 * addContact. The contact list is created with the object and can never be replaced, so a group
 * always has a list, empty to start. The other fields are plain ids, the name and the shared flag.
 */
package com.bridato.syncdrive.android.model.gui.sendview;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact group chosen as a share recipient: its ids, name and member contacts.
 */
public class GroupData implements java.io.Serializable {

    private String groupId;
    private String groupGuid;
    private String groupWsgUid;
    private String groupName;
    private boolean previouslyShared;
    /**
     * Final and created here, so getContactDataList never returns null. It returns this live list,
     * so changes made through it change the group.
     */
    private final List<ContactData> contacts = new ArrayList<ContactData>();

    public final String getGroupId() {
        return groupId;
    }

    public final void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public final String getGroupGuid() {
        return groupGuid;
    }

    public final void setGroupGuid(String groupGuid) {
        this.groupGuid = groupGuid;
    }

    /**
     * The setter name is spelled differently from the field. Within this class the value is read
     * only by toString.
     */
    public final void setGroupWSGUID(String groupWsgUid) {
        this.groupWsgUid = groupWsgUid;
    }

    public final String getGroupName() {
        return groupName;
    }

    public final void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public final boolean isPreviouslyShared() {
        return previouslyShared;
    }

    public final void setPreviouslyShared(boolean previouslyShared) {
        this.previouslyShared = previouslyShared;
    }

    public final void addContact(ContactData contact) {
        contacts.add(contact);
    }

    public final List<ContactData> getContactDataList() {
        return contacts;
    }

    @Override
    public String toString() {
        // Prints the number of contacts rather than the contacts themselves, to keep the output
        // short.
        return "GroupData{" + groupName + ", guid=" + groupGuid + ", wsg=" + groupWsgUid + ", " + contacts.size()
                + " contacts}";
    }
}
