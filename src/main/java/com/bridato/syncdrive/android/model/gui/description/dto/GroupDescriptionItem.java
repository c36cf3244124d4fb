/*
 * Abstract base for grouped collections such as picture albums, video or music playlists and time
 * lines. It holds a list of repository paths, an element count and a share location. Subclasses
 * supply the group type and its key.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class GroupDescriptionItem extends DescriptionItem {
	
	private static final long serialVersionUID = 1L;
	public static final String GROUP_TYPE_PICTURE = "image";
	public static final String GROUP_TYPE_VIDEO = "video";
	public static final String GROUP_TYPE_MUSIC = "music";
	
	/**
	 * Starts as an empty list. setReposPath replaces the reference with the caller's list, and
	 * getReposPath hands out the live list.
	 */
	protected List<String> mReposPath = new ArrayList<String>();
	
	protected int mNumberOfElements = 0;
	private String mShareLocation;
	
	public List<String> getReposPath() {
		return mReposPath;
	}
	
	public void setShareLocation(String shareLocation) {
        this.mShareLocation = shareLocation;
    }

    public String getShareLocation() {
        return mShareLocation;
    }
	
	public void setReposPath(List<String> reposPath) {
		this.mReposPath = reposPath;
	}
	
	public abstract GroupDescriptionItemType getGroupDescriptionItemType();
	
	public abstract String getKeyOfGroupDescriptionItemType();
	
    @Override
    public String toString() {
    	// For example, two paths give "size[2]: [a, b]". If the list was set to null, the base
    	// toString is used.
    	if (mReposPath != null) {
    		return "size[" + mReposPath.size() + "]: " +  Arrays.toString(mReposPath.toArray());
    	}
        return super.toString();
    }

    public enum GroupDescriptionItemType {
    	
    	PICTURE_ALBUM,
    	VIDEO_PLAYLIST,
    	MUSIC_PLAYLIST,
    	TIME_LINE
    }
	
}
