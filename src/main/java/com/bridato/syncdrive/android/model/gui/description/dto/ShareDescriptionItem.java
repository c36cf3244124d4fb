/*
 * Cursor-backed item describing a share. It holds links, owner and sharer, partial resource and
 * member lists with their total counts, permissions, expiry, dates, visibility and an invite key.
 * Identity and uid come from the content token: equals, hashCode and getItemUid all rely on it.
 * Both visitor entry points are synchronized on the item, and the cursor one narrows the holder to
 * ShareViewHolder. The displayed creation date is formatted lazily and cached in a transient
 * field.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.adapters.helpers.CursorViewHolder;
import com.bridato.syncdrive.android.model.adapters.helpers.ShareViewHolder;
import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.cs.dto.Link;
import com.bridato.syncdrive.android.model.cs.dto.ResourceSummaryGroup;
import com.bridato.syncdrive.android.model.cs.dto.User;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.visitor.ShareVisitor;

import java.util.Date;
import java.util.List;

public class ShareDescriptionItem extends AbstractCursorDescriptionItem {

	private static final long serialVersionUID = 1L;
	private List<Link> mLinks;
	private User mOwner;
	private User mSharer;
	private List<ShareResourceDescriptionItem> mResources;
	/**
	 * Total count reported separately from the resources list, which may hold fewer entries than
	 * this number.
	 */
	private int mTotalResourceCount;
	private List<ShareMemberDescriptionItem> mMembers;
	/**
	 * Total member count, kept separately from the size of the members list.
	 */
	private int mTotalMemberCount;
	private String mNotificationMessage;
	private String mPermissions;
	/**
	 * Stored as given; nothing here keeps it consistent with mExpirationDate.
	 */
	private int mExpiresIn;
	private Date mExpirationDate;
	private Date mLastModifiedDate;
	private Date mInboundLastModifiedDate;
	private String mVisibility;
	private String mPublicInviteKey;
	private List<ResourceSummaryGroup> mResourceSummaryGroups;
	/**
	 * Cache for getDisplayedCreationDate. It is transient, so it is null after deserialization and
	 * gets recomputed on the next call.
	 */
	private transient String displayedCreationDate;
	private boolean mViewedSinceShareLastModified;

	public void setLinks(List<Link> links) {
		this.mLinks = links;
	}

	public List<Link> getLinks() {
		return mLinks;
	}

	public void setOwner(User owner) {
		this.mOwner = owner;
	}

	public User getOwner() {
		return mOwner;
	}

	public User getSharer() {
		return mSharer;
	}
	
	public void setSharer(User mSharer) {
		this.mSharer = mSharer;
	}

	public void setResources(List<ShareResourceDescriptionItem> resources) {
		this.mResources = resources;
	}

	public List<ShareResourceDescriptionItem> getResources() {
		return mResources;
	}

	public int getTotalResourceCount() {
		return mTotalResourceCount;
	}

	public void setTotalResourceCount(int mTotalResourceCount) {
		this.mTotalResourceCount = mTotalResourceCount;
	}

	public List<ShareMemberDescriptionItem> getMembers() {
		return mMembers;
	}

	/**
	 * Replaces the whole members list, even though the name is singular.
	 */
	public void setMember(List<ShareMemberDescriptionItem> member) {
		this.mMembers = member;
	}

	public int getTotalMemberCount() {
		return mTotalMemberCount;
	}

	public void setTotalMemberCount(int mTotalCount) {
		this.mTotalMemberCount = mTotalCount;
	}

	public String getNotificationMessage() {
		return mNotificationMessage;
	}

	public void setNotificationMessage(String notificationMessage) {
		this.mNotificationMessage = notificationMessage;
	}

	public String getPermissions() {
		return mPermissions;
	}

	public void setPermissions(String permissions) {
		this.mPermissions = permissions;
	}
	
	public int getExpiresIn() {
		return mExpiresIn;
	}

	public void setExpiresIn(int expiresIn) {
		this.mExpiresIn = expiresIn;
	}

	public Date getExpirationDate() {
		return mExpirationDate;
	}

	public void setExpirationDate(Date mExpirationDate) {
		this.mExpirationDate = mExpirationDate;
	}

	@Override
	public Date getLastModifiedDate() {
		return mLastModifiedDate;
	}

	public void setLastModifiedDate(Date lastModified) {
		this.mLastModifiedDate = lastModified;
	}

	public Date getInboundLastModifiedDate() {
		return mInboundLastModifiedDate;
	}

	public void setInboundLastModifiedDate(Date inboundLastModified) {
		this.mInboundLastModifiedDate = inboundLastModified;
	}

	public String getVisibility() {
		return mVisibility;
	}

	public void setVisibility(String visibility) {
		this.mVisibility = visibility;
	}
	
	public String getPublicInviteKey() {
		return mPublicInviteKey;
	}

	public void setPublicInviteKey(String mPublicInviteKey) {
		this.mPublicInviteKey = mPublicInviteKey;
	}

	public List<ResourceSummaryGroup> getResourceSummaryGroups() {
		return mResourceSummaryGroups;
	}

	/**
	 * Replaces the whole list that getResourceSummaryGroups and getResourceSummaryGroupCount read.
	 */
	public void setResourcesSummaryGroup(
			List<ResourceSummaryGroup> resourcesSummaryGroup) {
		this.mResourceSummaryGroups = resourcesSummaryGroup;
	}

	@Override
    public synchronized void acceptVisitor(final ShareVisitor visitor, CursorViewHolder holder) {
		// The holder is cast to ShareViewHolder, so passing any other CursorViewHolder subtype
		// throws ClassCastException.
		visitor.visit(this, (ShareViewHolder)holder);
	}

	@Override
	public synchronized void acceptVisitor(final ShareVisitor visitor, ViewHolder holder) {
		visitor.visit(this, holder);
	}

	public int getResourceSummaryGroupCount() {
		// A null list counts as zero groups, so callers can use this without a null check.
		return (mResourceSummaryGroups == null ? 0 : mResourceSummaryGroups.size());
	}

	public String getDisplayedCreationDate(Converter converter) {
		// Formats the creation date once and returns the same string afterwards; a creation date
		// set later is not reflected until the item is deserialized again.
		if(displayedCreationDate == null) {
			displayedCreationDate = Converter.formatDate(getCreationDate());
		}
		return displayedCreationDate;
	}

	public boolean isViewedSinceShareLastModified() {
		return mViewedSinceShareLastModified;
	}
	
	public void setViewedSinceShareLastModified( boolean aViewedSinceShareLastModified ) {
		mViewedSinceShareLastModified = aViewedSinceShareLastModified;
	}

	@Override
	public String toString() {
		// The cached display date prints as null until getDisplayedCreationDate has been called.
		return "ShareDescriptionItem{" +
				"mLinks=" + mLinks +
				", mOwner=" + mOwner +
				", mSharer=" + mSharer +
				", mResources=" + mResources +
				", mTotalResourceCount=" + mTotalResourceCount +
				", mMembers=" + mMembers +
				", mTotalMemberCount=" + mTotalMemberCount +
				", mNotificationMessage='" + mNotificationMessage + '\'' +
				", mPermissions='" + mPermissions + '\'' +
				", mExpiresIn=" + mExpiresIn +
				", mExpirationDate=" + mExpirationDate +
				", mLastModifiedDate=" + mLastModifiedDate +
				", mInboundLastModifiedDate=" + mInboundLastModifiedDate +
				", mVisibility='" + mVisibility + '\'' +
				", mPublicInviteKey='" + mPublicInviteKey + '\'' +
				", mResourceSummaryGroups=" + mResourceSummaryGroups +
				", mDisplayedCreationDate='" + displayedCreationDate + '\'' +
				", mViewedSinceShareLastModified=" + mViewedSinceShareLastModified +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		// Equal only when both tokens match and this token is non-empty. An item with a null or
		// empty token is therefore not equal even to itself.
		return (o instanceof ShareDescriptionItem) &&
				!TextUtils.isEmpty(mContentToken) &&
				(mContentToken.equals(((ShareDescriptionItem)o).mContentToken));
	}

	@Override
	public int hashCode() {
		// With an empty token, it falls back to the inherited hash. That stays consistent with
		// equals, because such items compare equal to nothing.
		return !TextUtils.isEmpty(mContentToken) ? mContentToken.hashCode() : super.hashCode();
	}

	@Override
	public String getItemUid() {
		// The content token doubles as the item uid, matching the key that equals uses.
		return mContentToken;
	}
}
