/*
 * Describes a music group row, such as an album, playlist or genre, chosen by a type string fixed
 * at construction. That type decides whether an icon is shown when the row is visited and whether
 * the group counts as a playlist. Equality checks the group uid first, then the collection name,
 * and finally falls back to the parent's rule.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.visitor.DescriptionVisitor;

public class SongGroupsDescriptionItem extends GroupDescriptionItem {
	
	private static final long serialVersionUID = 1L;
	
	private String mImagePath = null;
	private String mAlbumArtPath = null;
	private final boolean mShowIcon;
	private final String mTypeOfItem;
	
	
    public SongGroupsDescriptionItem(String typeOfItem){
        mTypeOfItem = typeOfItem;
        // Only the exact, case-sensitive string ALBUMS turns the icon on; a null type simply
        // leaves it off.
        mShowIcon = "ALBUMS".equals(mTypeOfItem);
        
    }
	
	
	public String getTypeOfItem() {
		return mTypeOfItem;
	}

	public void setAlbumArtPath(String albumArtPath) {
		this.mAlbumArtPath = albumArtPath;
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SongGroupsDescriptionItem)) {
			return false;
		}
		SongGroupsDescriptionItem other = (SongGroupsDescriptionItem) o;
		// The group uid is used only when both sides have one; otherwise collection names are
		// compared if both exist, and if not the parent decides. Items with uids a and b are
		// unequal even when their names match.
		if (!TextUtils.isEmpty(getGroupUID()) && !TextUtils.isEmpty(other.getGroupUID())) {
			return getGroupUID().equals(other.getGroupUID());
		} else if (!TextUtils.isEmpty(getCollectionName()) && !TextUtils.isEmpty(other.getCollectionName())) {
			return getCollectionName().equals(other.getCollectionName());
		} else {
			return super.equals(o);
		}
	}
	@Override
	public String getDisplayedTitle() {
		return getCollectionName();
	}

	public String getImagePath() {
		return mImagePath;
	}

	public void setImagePath(String imagePath) {
		this.mImagePath = imagePath;
	}

	/**
	 * useDefaultSize is passed on as the builder's album-art flag, so true requests the configured
	 * album-art size for both dimensions.
	 */
	public String getAlbumArtPath(ApiConfigManager apiConfigManager, boolean useDefaultSize) {
	    if(mThumbnailLinkBuilder == null){
	        return mAlbumArtPath;
	    }
	    return mThumbnailLinkBuilder.getThumbnailLink(apiConfigManager, useDefaultSize).getPath();
	}

	/**
	 * GENRES also counts as a playlist here.
	 */
	public boolean isPlaylists() {
		return "PLAYLISTS".equals(mTypeOfItem) || "GENRES".equals(mTypeOfItem);
	}
	
	@Override
	public void setGroupUID(String groupUid) {
		this.mGroupUid = groupUid;
	}
	
	@Override
	public int getNumberOfElements() {
		return mNumberOfElements;
	}
	
	@Override
	public void setNumberOfElements(int numberOfElements) {
		this.mNumberOfElements = numberOfElements;
	}
	
	@Override
    public void acceptVisitor(final DescriptionVisitor visitor, final ViewHolder holder) {
        // The icon flag fixed at construction becomes the visitor's third argument.
        visitor.visit(this, holder, mShowIcon);
    }

    @Override
    public GroupDescriptionItemType getGroupDescriptionItemType() {
        return GroupDescriptionItemType.MUSIC_PLAYLIST;
    }
    
    @Override
    public String getKeyOfGroupDescriptionItemType() {
        return "music";
    }
}
