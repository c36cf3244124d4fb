/*
 * Holds the state shared by every listed content item. The title, creation date, content number
 * and token are serialized. The selection, deletion and cache-origin flags are not. Subclasses
 * must supply the unique id and the last-modified date.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import java.io.Serializable;
import java.util.Date;

public abstract class AbstractDescriptionItem implements Serializable {

    private static final long serialVersionUID = -7074131173840072372L;

    /**
     * These three flags are transient, so they come back as false after deserialization instead of
     * keeping their last value.
     */
    protected transient boolean mIsSelected = false;

    protected transient boolean mIsDeleted = false;

    protected transient boolean mLoadedFromCache = false;

    protected Date mCreationDate;

    /**
     * Stays at -1 until setContentNumber is called, which distinguishes an unset number from a
     * real one.
     */
    protected int mContentNumber = -1;

    /**
     * Starts as an empty string rather than null, although setTitle accepts null.
     */
    protected String mTitle = "";

    protected String mContentToken;

    protected AbstractDescriptionItem() {

    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setSelected(boolean isSelected) {
        mIsSelected = isSelected;
    }

    public abstract String getItemUid();

    public boolean isDeleted() {
        return mIsDeleted;
    }

    public void setDeleted(boolean isDeleted) {
        mIsDeleted = isDeleted;
    }

    public String getContentToken() {
        return mContentToken;
    }

    public void setContentToken(String pContentToken) {
        mContentToken = pContentToken;
    }

    public void setLoadedFromCache(boolean pLoadedFromCache) {
        mLoadedFromCache = pLoadedFromCache;
    }

    public boolean isLoadedFromCache() {
        return mLoadedFromCache;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String pmTitle) {
        mTitle = pmTitle;
    }

    public void setCreationDate(Date pCreationDate) {
        mCreationDate = pCreationDate;
    }

    public Date getCreationDate() {
        return mCreationDate;
    }

    public int getContentNumber() {
        return mContentNumber;
    }

    public void setContentNumber(int contentNumber) {
        mContentNumber = contentNumber;
    }

    public abstract Date getLastModifiedDate();

}
