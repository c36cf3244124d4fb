/*
 * Describes a song row for description visitors, with the inherited title as its displayed title
 * plus track, length text, image path and optional album art. Album art comes from the thumbnail
 * link builder when one is set, and otherwise from the stored path. Hashing and equality rest on
 * the inherited file id path, and the hash is cached after it is first computed.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.visitor.DescriptionVisitor;

public class SongDescriptionItem extends DescriptionItem {
	
	private static final long serialVersionUID = 1L;
	
	private String mLenghtTime;
	private String mImagePath;
	private String mAlbumArtPath;
	private String mTrack;
	private int mHashCode;
	private boolean mArtistItem;
	private String mShareMediaAddr;
	
	public String getLenghtTime() {
		return mLenghtTime;
	}
	public void setLenghtTime(String lenghtTime) {
		this.mLenghtTime = lenghtTime;
	}
	public void setImagePath(String imagePath) {
		this.mImagePath = imagePath;
	}
	public String getImagePath() {
		return mImagePath;
	}
	@Override
	public String getFileType() {
		return "SONG";
	}
	@Override
	public String getTitle() {
		return this.mTitle;
	}
	@Override
	public String getDisplayedTitle() {
		return getTitle();
	}
	public void setAlbumArtPath(String albumArtPath) {
		this.mAlbumArtPath = albumArtPath;
	}
	/**
	 * When a builder is set, the stored album-art path is ignored and the path of the builder's
	 * album-art link is returned instead.
	 */
	public String getAlbumArtPath(ApiConfigManager cfgManager) {
	    if(mThumbnailLinkBuilder == null){
	        return mAlbumArtPath;
	    }
	    return mThumbnailLinkBuilder.getThumbnailLink(cfgManager, true).getPath();
	}
	public void setTrack(String track) {
		this.mTrack = track;
	}
	public String getTrack() {
		return mTrack;
	}
	
	@Override
	public void acceptVisitor(final DescriptionVisitor visitor, final ViewHolder holder) {
		// The two-argument form passes false for dummy selection.
		visitor.visit(this, holder, false);
	}
	
	@Override
	public void acceptVisitor(final DescriptionVisitor visitor, final ViewHolder holder, 
	        final boolean dummySelection) {
		visitor.visit(this, holder, dummySelection);
	}
	
	@Override
	public int hashCode() {
	    // A value of 0 means the hash is not yet computed. With an empty id path, the parent hash
	    // is returned and nothing is cached; a path whose hash is itself 0 is recomputed on every
	    // call.
	    if(mHashCode == 0){
    	    if (TextUtils.isEmpty(getIdPathFile())) {
    	        return super.hashCode();
    	    }
    	    mHashCode = getIdPathFile().hashCode();
	    }
	    return mHashCode;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof SongDescriptionItem) {
			// Two songs count as equal when their hash codes match, so equality follows the
			// id-path hash rather than a direct comparison of the paths.
			return o.hashCode() == hashCode();
		} else {
			// Objects that are not songs fall back to the parent's equality.
			return super.equals(o);
		}
	}
	/**
	 * @param artistItem
	 *            the artistItem to set
	 */
	public void setArtistItem(boolean artistItem) {
		this.mArtistItem = artistItem;
	}
	/**
	 * @return the artistItem
	 */
	public boolean isArtistItem() {
		return mArtistItem;
	}
	/**
	 * @return the shareMediaAddr
	 */
	public String getShareMediaAddr() {
		return mShareMediaAddr;
	}
	/**
	 * @param shareMediaAddr the shareMediaAddr to set
	 */
	public void setShareMediaAddr(String shareMediaAddr) {
		mShareMediaAddr = shareMediaAddr;
	}
	
}
