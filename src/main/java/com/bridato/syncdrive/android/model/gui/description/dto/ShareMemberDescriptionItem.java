/*
 * Holds one member of a share as a cursor-backed list item. It carries identity fields (member uid
 * and user uid), contact details, tags, group and permission strings, a membership status, a
 * notification response and an invite key, all set and read through plain accessors. Its item uid
 * is the member uid, and it reports no last-modified date. When a share visitor reaches it, the
 * visitor's finish method is called and no visit method ever receives the member.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import com.bridato.syncdrive.android.model.adapters.helpers.CursorViewHolder;
import com.bridato.syncdrive.android.model.cs.dto.NotificationResponse;
import com.bridato.syncdrive.android.model.visitor.ShareVisitor;

import java.util.Date;
import java.util.List;

/**
 * Extends the cursor item base so members can sit in the same cursor-driven lists as other share
 * items. Every field starts as null, or false for the flag, until its setter is called.
 */
public class ShareMemberDescriptionItem extends AbstractCursorDescriptionItem {

    private static final long serialVersionUID = 1L;

    private String mUid;
    private String mUserUid;
    private String mFirstName;
    private String mLastName;
    private String mPhoneNumber;
    private String mEmail;
    private List<String> mTags;
    private String mContactId;
    private String mGroupId;
    private String mPermissions;
    /**
     * A stored flag that is set from outside; nothing here derives it from a date, and
     * getLastModifiedDate returns null for this type.
     */
    private boolean mViewedSinceShareLastModified;
    private String mMembershipStatus;
    /**
     * The setter stores the reference it is given, and the getter returns that same reference.
     */
    private NotificationResponse mNotificationResponse;
    private String mInviteKey;

    public String getUid() {
        return mUid;
    }

    public void setUid(String uid) {
        this.mUid = uid;
    }

    public String getUserUid() {
        return mUserUid;
    }

    public void setUserUid(String userUid) {
        this.mUserUid = userUid;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        this.mFirstName = firstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        this.mLastName = lastName;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.mPhoneNumber = phoneNumber;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }

    public List<String> getTags() {
        return mTags;
    }

    public void setTags(List<String> tags) {
        this.mTags = tags;
    }

    public String getContactId() {
        return mContactId;
    }

    public void setContactId(String contactId) {
        this.mContactId = contactId;
    }

    public String getGroupId() {
        return mGroupId;
    }

    public void setGroupId(String groupId) {
        this.mGroupId = groupId;
    }

    public String getPermissions() {
        return mPermissions;
    }

    public void setPermissions(String permissions) {
        this.mPermissions = permissions;
    }

    public boolean isViewedSinceShareLastModified() {
        return mViewedSinceShareLastModified;
    }

    public void setViewedSinceShareLastModified(boolean viewedSinceShareLastModified) {
        this.mViewedSinceShareLastModified = viewedSinceShareLastModified;
    }

    public String getMembershipStatus() {
        return mMembershipStatus;
    }

    public void setMembershipStatus(String membershipStatus) {
        this.mMembershipStatus = membershipStatus;
    }

    public NotificationResponse getNotificationResponse() {
        return mNotificationResponse;
    }

    public void setNotificationResponse(NotificationResponse notificationResponse) {
        mNotificationResponse = notificationResponse;
    }

    /**
     * @return the inviteKey
     */
    public String getInviteKey() {
        return mInviteKey;
    }

    /**
     * @param inviteKey the inviteKey to set
     */
    public void setInviteKey(String inviteKey) {
        this.mInviteKey = inviteKey;
    }

    @Override
    public String toString() {
        // Prints every field under the label Member, including email, phone number and invite key,
        // so any log of this string contains those values.
        return "Member{" +
                "mUid='" + mUid + '\'' +
                ", mUserUid='" + mUserUid + '\'' +
                ", mFirstName='" + mFirstName + '\'' +
                ", mLastName='" + mLastName + '\'' +
                ", mPhoneNumber='" + mPhoneNumber + '\'' +
                ", mEmail='" + mEmail + '\'' +
                ", mTags=" + mTags +
                ", mContactId='" + mContactId + '\'' +
                ", mGroupId='" + mGroupId + '\'' +
                ", mPermissions='" + mPermissions + '\'' +
                ", mViewedSinceShareLastModified=" + mViewedSinceShareLastModified +
                ", mMembershipStatus='" + mMembershipStatus + '\'' +
                ", mNotificationResponse=" + mNotificationResponse +
                ", mInviteKey='" + mInviteKey + '\'' +
                '}';
    }

    /**
     * The holder is not used; the visitor is only told to finish, and this item is never passed to
     * it.
     */
    @Override
    public void acceptVisitor(ShareVisitor visitor, CursorViewHolder holder) {
        visitor.finish();
    }

    /**
     * The member uid doubles as the list identity, so two members with the same uid report the
     * same item uid; the result is null if setUid was never called.
     */
    @Override
    public String getItemUid() {
        return getUid();
    }

    /**
     * Members carry no modification time, so callers that sort or compare by this date must handle
     * null.
     */
    @Override
    public Date getLastModifiedDate() {
        return null;
    }
}
