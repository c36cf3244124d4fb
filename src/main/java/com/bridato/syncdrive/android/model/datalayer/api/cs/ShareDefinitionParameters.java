/*
 * Holds the settings for one paged query of shares as a mutable, serializable bean: a direction, a
 * time window, a page size, a paging anchor uid, a scroll flag, a loading type and a filter uid.
 * No setter checks its input, and unset fields keep Java defaults (null, 0, false).
 */
package com.bridato.syncdrive.android.model.datalayer.api.cs;

import java.io.Serializable;
import java.util.Date;

public class ShareDefinitionParameters implements Serializable {

    /**
     * Fixed at 1L so that Java serialization finds matching versions when it reads back a stored
     * instance.
     */
    private static final long serialVersionUID = 1L;

    /**
     * setDirection does not check its argument against these constants, so any string, or null, is
     * stored as given.
     */
    public static final String IN_BOUND_DIRECTION = "inbound";
    public static final String OUT_BOUND_DIRECTION = "outbound";
    public static final String UNVIEWED_IN_BOUND_DIRECTION = "unviewed";

    public enum LoadingType {
        MARK_ALL_DIRTY,
        CACHE_ONLY,
        RELOAD_CURRENT_PAGE_IF_REQUIRED
    };

    private String mDirection;
    private Date mSince;
    private Date mUntil;
    /**
     * No range check is made, so zero or negative counts pass through unchanged.
     */
    private int mCount;
    private String mPrevUid;
    private boolean mMovingTowardsTop;
    private LoadingType mLoadingType;
    private String mFilterUid;

    public void setLoadingType(LoadingType aLoadingType) {
        this.mLoadingType = aLoadingType;
    }

    public LoadingType getLoadingType() {
        return this.mLoadingType;
    }

    public String getDirection() {
        return mDirection;
    }

    public void setDirection(String aDirection) {
        this.mDirection = aDirection;
    }

    public Date getSince() {
        return mSince;
    }

    public void setSince(Date aSince) {
        this.mSince = aSince;
    }

    public Date getUntil() {
        return mUntil;
    }

    public void setUntil(Date aUntil) {
        mUntil = aUntil;
    }

    public void setCount(int aCount) {
        mCount = aCount;
    }

    public int getCount() {
        return mCount;
    }

    public void setPrevUid(String aPrevUid) {
        mPrevUid = aPrevUid;
    }

    public String getPrevUid() {
        return mPrevUid;
    }

    /**
     * The parameter shadows the field, so the this qualifier is required for the assignment to
     * reach the field.
     */
    public void setMovingTowardsTop(boolean mMovingTowardsTop) {
        this.mMovingTowardsTop = mMovingTowardsTop;
    }

    public boolean isMovingTowardsTop() {
        return mMovingTowardsTop;
    }

    public void setFilterUid(String uid) {
        this.mFilterUid = uid;
    }

    public String getFilterUid() {
        return mFilterUid;
    }

}
