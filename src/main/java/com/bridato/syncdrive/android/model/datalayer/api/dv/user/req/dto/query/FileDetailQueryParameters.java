/*
 * Holds the settings of a file detail request as mutable fields on top of QueryParameters, filled
 * through setters before the query runs. Strings start empty and numbers at zero, except the share
 * uid, server and version uid, which start null; whether the item is shared is derived from the
 * share uid rather than stored.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.QueryParameters;

public class FileDetailQueryParameters extends QueryParameters {

	private static final long serialVersionUID = 1726518524208449338L;
	private String mContentToken = "";
	/**
	 * mTw and mTh start at zero and are stored unchecked, so negative values are kept as given.
	 */
	private int mTw = 0;
	private int mTh = 0;
	private String mTypeOfItem = "";
	private boolean mOnlyPreview = false ;
	private boolean mIsOriginalLink = false;
	private boolean mIsPlaylistItemShareByMe;
	private String mShareUid = null;
	private String mServer = null;
	/**
	 * Has no setter here; it is written by direct field access and read through getVersionUid.
	 */
	public String mVersionUid;
		
	public String getVersionUid() {
		return mVersionUid;
	}

	public String getContentToken() {
		return mContentToken;
	}
	public void setContentToken(String mContentToken) {
		this.mContentToken = mContentToken;
	}
	public int getTw() {
		return mTw;
	}
	public void setTw(int mTw) {
		this.mTw = mTw;
	}
	public int getTh() {
		return mTh;
	}
	public void setTh(int mTh) {
		this.mTh = mTh;
	}
	public String getTypeOfItem() {
		return mTypeOfItem;
	}
	public void setTypeOfItem(String mTypeOfItem) {
		this.mTypeOfItem = mTypeOfItem;
	}
	/**
	 * @return the onlyPreview
	 */
	public boolean isOnlyPreview() {
		return mOnlyPreview;
	}
	/**
	 * @param onlyPreview the onlyPreview to set
	 */
	public void setOnlyPreview(boolean onlyPreview) {
		this.mOnlyPreview = onlyPreview;
	}
	/**
     * @return true if the original link is requested
     */
    public boolean isOriginalLink() {
        return mIsOriginalLink;
    }
    
    /**
     * @param originalLink true if the original link is required
     */
    public void setOriginalLink(boolean originalLink) {
        this.mIsOriginalLink = originalLink;
    }
	
	public void setShareUid(String uid){
		mShareUid = uid;
	}
	
	public String getShareUid(){
		return mShareUid;
	}
	
    /**
     * TextUtils.isEmpty covers both null and the empty string, so either one counts as not shared.
     */
    public boolean isShareItem() {
        return !TextUtils.isEmpty(mShareUid);
    }
    
    public void setServer(String server) {
        this.mServer = server;
    }
    
    public String getServer() {
        return mServer;
    }
    
	public void setPlaylistItemShareByMe(boolean isPlaylistItemShareByMe) {
		this.mIsPlaylistItemShareByMe = isPlaylistItemShareByMe;
	}
	
	public boolean isPlaylistItemShareByMe(){
		return mIsPlaylistItemShareByMe;
	}

}
