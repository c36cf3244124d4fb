/*
 * A serializable bean whose getters mostly return fields as set, with three derived reads. getName
 * and getDisplayName fall back on each other in one direction only, so they never loop. setAddress
 * sorts one typed string into either email or phoneNumber and records which one in sendDataType,
 * which toString then uses to pick the destination to print. detailEntries holds "label: value"
 * strings; getDetailEntries hands them out as an array, and indexOfDetail finds a position in them
 * by value.
 */
package com.bridato.syncdrive.android.model.gui.sendview;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact chosen as a share or message recipient: who it is (ids, names, photo), the detail it is
 * reached by (a phone number or an email, with its type), the details it could be reached by, and
 * its state in an existing share.
 */
public class ContactData implements java.io.Serializable {

    private String contactId;
    private String memberUid;
    private String name;
    private String firstName;
    private String lastName;
    private String email;
    private String phoneNumber;
    /**
     * Holds a Phone.TYPE value when the contact is reached by number and an Email.TYPE value when
     * by email, so it is read together with sendDataType.
     */
    private int type;
    /**
     * Decides which of email or phoneNumber is the live destination; toString prints the one it
     * names.
     */
    private SendDataType sendDataType;
    private String photoUri;
    private String wsgId;
    private String groupGuid;
    private String groupName;
    private String groupWsgId;
    private boolean previouslyShared;
    private boolean viewed;
    private boolean favorite;
    /**
     * setPhones and setEmails store the caller's list itself, so later changes to that list show
     * through the getters.
     */
    private List<PhoneData> phones;
    private List<EmailData> emails;
    private List<String> detailEntries;

    public final String getContactId() {
        return contactId;
    }

    public final void setContactId(String contactId) {
        this.contactId = contactId;
    }

    /**
     * The member's uid in an existing share.
     */
    public final String getMemberUid() {
        return memberUid;
    }

    public final void setMemberUid(String memberUid) {
        this.memberUid = memberUid;
    }

    /**
     * The name given, or else the display name built from first and last name.
     */
    public final String getName() {
        // Example: name "" with firstName "Ann" gives "Ann". With name null and no first or last
        // name, getDisplayName returns null, so this can return null too.
        return TextUtils.isEmpty(name) ? getDisplayName() : name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    /**
     * First and last name, or the name given when there are none; null when the contact has no
     * name at all.
     */
    public final String getDisplayName() {
        StringBuilder displayName = new StringBuilder();
        if (!TextUtils.isEmpty(firstName)) {
            displayName.append(firstName);
        }
        // The space goes in only when a first name is already there. "Ann" plus "Lee" gives "Ann
        // Lee", while a last name "Lee" alone gives "Lee" with no leading space.
        if (!TextUtils.isEmpty(lastName)) {
            if (displayName.length() > 0) {
                displayName.append(' ');
            }
            displayName.append(lastName);
        }
        if (displayName.length() > 0) {
            return displayName.toString();
        }
        // Reached only when neither part is set. An empty name becomes null, so callers see a
        // single "no name" value.
        return TextUtils.isEmpty(name) ? null : name;
    }

    public final String getFirstName() {
        return firstName;
    }

    public final void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public final String getLastName() {
        return lastName;
    }

    public final void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public final String getEmail() {
        return email;
    }

    public final void setEmail(String email) {
        this.email = email;
    }

    public final String getPhoneNumber() {
        return phoneNumber;
    }

    public final void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * A typed address: one with an '@' is an email, anything else a phone number.
     */
    public final void setAddress(String address) {
        if (address != null && address.contains("@")) {
            setEmail(address);
            setSendDataType(SendDataType.EMAIL);
        } else {
            // The other field is left as it was, so an earlier email stays stored after a number
            // is set; only sendDataType tells which one counts.
            setPhoneNumber(address);
            setSendDataType(SendDataType.NUMBER);
        }
    }

    /**
     * The Phone.TYPE or Email.TYPE of the detail the contact is reached by.
     */
    public final int getType() {
        return type;
    }

    public final void setType(int type) {
        this.type = type;
    }

    public final SendDataType getSendDataType() {
        return sendDataType;
    }

    public final void setSendDataType(SendDataType sendDataType) {
        this.sendDataType = sendDataType;
    }

    public final String getPhotoUri() {
        return photoUri;
    }

    public final void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    public final String getWsgId() {
        return wsgId;
    }

    public final void setWsgId(String wsgId) {
        this.wsgId = wsgId;
    }

    public final String getGroupGuid() {
        return groupGuid;
    }

    public final void setGroupGuid(String groupGuid) {
        this.groupGuid = groupGuid;
    }

    public final String getGroupName() {
        return groupName;
    }

    public final void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public final String getGroupWsgId() {
        return groupWsgId;
    }

    public final void setGroupWsgId(String groupWsgId) {
        this.groupWsgId = groupWsgId;
    }

    public final boolean isPreviouslyShared() {
        return previouslyShared;
    }

    public final void setPreviouslyShared(boolean previouslyShared) {
        this.previouslyShared = previouslyShared;
    }

    /**
     * Whether the member has viewed the share since it last changed.
     */
    public final boolean isViewed() {
        return viewed;
    }

    public final void setViewed(boolean viewed) {
        this.viewed = viewed;
    }

    /**
     * A member of an existing share who has not viewed it since it last changed gets a note.
     */
    public final boolean hasStatusNote() {
        // Reads viewed alone, not previouslyShared, so a new ContactData (viewed defaults to
        // false) reports a note.
        return !viewed;
    }

    public final boolean isFavorite() {
        return favorite;
    }

    public final void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public final List<PhoneData> getPhones() {
        return phones;
    }

    public final void setPhones(List<PhoneData> phones) {
        this.phones = phones;
    }

    public final List<EmailData> getEmails() {
        return emails;
    }

    public final void setEmails(List<EmailData> emails) {
        this.emails = emails;
    }

    /**
     * The details shown for choosing how to reach the contact, as "label: value".
     */
    public final String[] getDetailEntries() {
        // Builds a new array on every call, so writing into it leaves the stored list untouched.
        // It gives null, not an empty array, when no entries were set.
        return detailEntries == null ? null : detailEntries.toArray(new String[detailEntries.size()]);
    }

    public final void setDetailEntries(List<String> detailEntries) {
        this.detailEntries = detailEntries;
    }

    /**
     * The position of the detail entry holding the value; phone numbers match on their digits.
     * -1 when no entry holds it.
     */
    public final int indexOfDetail(String value) {
        if (detailEntries == null || value == null) {
            return -1;
        }
        // The loop indexes a copy built from the same list getDetailEntries uses, so a returned
        // position matches that array.
        List<String> entries = new ArrayList<String>(detailEntries);
        for (int i = 0; i < entries.size(); i++) {
            String entry = entries.get(i);
            int separator = entry.indexOf(": ");
            // Only the text after the first ": " is compared. "Mobile: 555-0100" yields
            // "555-0100", and an entry with no separator is compared whole.
            String detail = separator >= 0 ? entry.substring(separator + 2) : entry;
            if (detail.equals(value)) {
                return i;
            }
            String digits = detail.replaceAll("\\D", "");
            // Example: the detail "555-0100" and the value "5550100" differ as strings but both
            // reduce to "5550100", so they match. The non-empty test keeps two emails, which both
            // reduce to "", from matching each other.
            if (!digits.isEmpty() && digits.equals(value.replaceAll("\\D", ""))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        // The destination printed follows sendDataType, so a stale email or number left by
        // setAddress does not appear.
        return "ContactData{" + contactId + ", " + getName() + ", " + sendDataType + ": "
                + (sendDataType == SendDataType.EMAIL ? email : phoneNumber) + "}";
    }
}
