/*
 * Describes a folder entry, or a "go back" entry, chosen by the mode constants. It keeps its own
 * parent path, share location, subfolder link and a root-folder flag. It shows the inherited
 * title, reports the file type "FOLDER", and dispatches to the visitor overload for folders.
 * Equality is based on parent path plus title rather than the id path used by the base class.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.visitor.DescriptionVisitor;

public class FolderDescriptionItem extends DescriptionItem {

	private static final long serialVersionUID = 1L;
	private int mMode;
	private String mParentPath;
	private String mShareLocation;
	private String mSubFolderLink;
	
	private boolean mRootFolderNotHandset = false;
    
    /**
     * Values for the mode passed to the constructor.
     */
    public static final int MODE_FOLDER = 1;
    public static final int MODE_GOBACK = 2;

    public FolderDescriptionItem(int mode) {
        this.setMode(mode);
    }
    
    public int getMode() {
    	return mMode;
    }
    
    public void setMode(int mode) {
    	this.mMode = mode;
    }
    
	public void setRootFolderNotHandset(boolean isNot) {
		mRootFolderNotHandset = isNot;
		
	}
    
	public boolean notHandsetRootFolder() {
	     return mRootFolderNotHandset;
	}
	
	 public void setParentPath(String path){
		 mParentPath=path;
	 }
	 
	 @Override
	 public String getDisplayedTitle(){
		 return getTitle();
	 }

	    /**
	     * Returns this class's own parent path, which stays null until setParentPath is called,
	     * unlike the base class's empty string.
	     */
	    @Override
	    public String getParentPath() {
	        return mParentPath;
	    }

    public void setShareLocation(String shareLocation) {
        this.mShareLocation = shareLocation;
    }

    public String getShareLocation() {
        return mShareLocation;
    }

    public void setSubFolderLink(String subFolderLink) {
        this.mSubFolderLink = subFolderLink;
    }

    public String getSubFolderLink() {
        return mSubFolderLink;
    }

    @Override
    public String getFileType() {
        return "FOLDER";
    }

    @Override
    public void acceptVisitor(DescriptionVisitor visitor, ViewHolder holder) {
        visitor.visit(this, holder);
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        // Two folders match only when both have non-empty parent paths and titles and both pairs
        // are equal. A folder with an empty parent path or title never matches another folder.
        if (o instanceof FolderDescriptionItem) {
            FolderDescriptionItem fi = (FolderDescriptionItem) o;
            if (!TextUtils.isEmpty(this.getParentPath()) && !TextUtils.isEmpty(this.getTitle())
                    && !TextUtils.isEmpty(fi.getParentPath()) && !TextUtils.isEmpty(fi.getTitle())) {
                result = (this.getParentPath().equals(fi.getParentPath()) && this.getTitle().equals(fi.getTitle()));
            }
        }
        return result;
    }
   
}
