package com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo;

import java.io.Serializable;

/**
 * Holds a content type string and a byte size for a piece of content. The chunked flag starts as
 * false.
 */
public class ContentType implements Serializable {

    protected String mType;

    protected long mSize;

    protected boolean mIsChunked = false;

    public ContentType(String pType, long pSize) {
        mType = pType;
        mSize = pSize;
    }

    /**
     * @return type of the content
     *
     **/
    public String getType() {

        return mType;
    }

    /**
     * Updates the type.
     * @param pType the type of the content
     *
     **/
    public void setType(String pType) {

        mType = pType;
    }

    /**
     * @return the size of the content
     *
     **/
    public long getSize() {

        return mSize;
    }

    /**
     * Updates the size.
     *
     * @param pSize the new size of the content
     */
    public void setSize(long pSize) {

        mSize = pSize;
    }

    /**
     * Only stores the flag. Nothing in this class reads it apart from isChunked.
     */
    public void setChunked(boolean pIsChunked) {
        mIsChunked = pIsChunked;
    }

    public boolean isChunked() {
        return mIsChunked;
    }
}
