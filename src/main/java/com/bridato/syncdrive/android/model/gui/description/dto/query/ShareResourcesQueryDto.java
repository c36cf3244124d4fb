package com.bridato.syncdrive.android.model.gui.description.dto.query;

/**
 * Query parameters for shared resources
 *
 */
public class ShareResourcesQueryDto extends ListQueryDto {

	/**
	 * Fields below are not part of equals or hashCode as shown, and setters here do not mark the
	 * hash stale.
	 */
	private static final long serialVersionUID = 5988604555772498490L;
	
	protected String   mShareUid;
	protected String   mShareLocation;
	protected String   mSubFolderLink;
	protected String   mCursor;
	
	protected boolean  mIsOwner;
	
	protected String   mServer;
	
	protected String   mShareMediaServer;
	
	protected String   mDvServer;
	
	public ShareResourcesQueryDto() {
		super();
	}

	/**
	 * Create a copy of ShareResourcesQueryDto
	 * @param shareResourcesQuery
	 */
	public ShareResourcesQueryDto(ShareResourcesQueryDto shareResourcesQuery) {
		// The copy does not carry over mCursor or mIsOwner; the copy starts with a null cursor and
		// owner false.
		super(shareResourcesQuery);
		setShareUid(shareResourcesQuery.getShareUid());
		// Strings are immutable, so sharing the references is enough for an independent copy.
		mServer            = shareResourcesQuery.mServer;
		mShareLocation     = shareResourcesQuery.mShareLocation;
		mSubFolderLink     = shareResourcesQuery.mSubFolderLink;
		mShareMediaServer  = shareResourcesQuery.mShareMediaServer;
		mDvServer          = shareResourcesQuery.mDvServer;
	}

	/**
	 * Set the share Uid
	 * @param mShareUid
	 */
	public void setShareUid(String mShareUid) {
		this.mShareUid = mShareUid;
	}
	
	/**
	 * Get the share Uid
	 * @return the share Uid
	 */
	public String getShareUid() {
		return mShareUid;
	}

	/**
	 * @param mShareLocation the mShareLocation to set
	 */
	public void setShareLocation(String mShareLocation) {
		this.mShareLocation = mShareLocation;
	}

	/**
	 * @return the mShareLocation
	 */
	public String getShareLocation() {
		return mShareLocation;
	}

	/**
	 * @param mSubFolderLink the mSubFolderLink to set
	 */
	public void setSubFolderLink(String mSubFolderLink) {
		this.mSubFolderLink = mSubFolderLink;
	}

	/**
	 * @return the mSubFolderLink
	 */
	public String getSubFolderLink() {
		return mSubFolderLink;
	}

	public void setCursor(String cursor) {
		this.mCursor = cursor;
	}
	
	public String getCursor() {
		return mCursor;
	}
	
	/**
	 * @param ownerFlag the ownerFlag to set
	 */
	public void setOwner(boolean ownerFlag) {
		this.mIsOwner = ownerFlag;
	}

	/**
	 * @return the owner Flag
	 */
	public boolean isOwner() {
		return mIsOwner;
	}
	
	/**
	 * Set the server parameter
	 * @param server
	 */
	public void setServer(String server) {
		mServer = server;
	}
	
	/**
	 * Get the server parameter
	 * @return the server
	 */
	public String getServer() {
		return mServer;
	}
	
	/**
	 * Plain store with no validation; null is accepted.
	 */
	public void setDvServer(String dvServer) {

		mDvServer = dvServer;
	}

	public String getDvServer() {
		return mDvServer;
	}
	
	/**
	 * Set the media server
	 * @param mediaServer
	 */
	public void setMediaServer(String mediaServer) {
		// Stored in mShareMediaServer; the accessor names drop the "Share" prefix.
		mShareMediaServer = mediaServer;
	}
	
	/**
	 * Get the media server
     * @return the media Server
	 */
	public String getMediaServer() {
		return mShareMediaServer;
	}
}
