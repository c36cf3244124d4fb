/*
 * Carries the inputs for a playlist request: type, a specific playlist uid, paging start and
 * count, sort, path, an expiry flag, share and server values, and a GUI callback. Equality and
 * hashing both come from toString. That string joins only type, uid, start, count, the expiry flag
 * and path, so the sort, share, server and callback fields never affect equals or hashCode.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.QueryParameters;
import com.bridato.syncdrive.android.model.datalayer.conn.dto.SortInfoDto;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;

import java.io.Serializable;

public class PlaylistDefinitionParameters implements Serializable {

    public static final String LOG_TAG = "..dvext.user.req.PlaylistDefinitionParameters";
    private static final long serialVersionUID = 8237700208422908739L;

    private String mType = "";
    private String mSpecificPlaylistUID = "";
    /**
     * Start and count begin at 0 and are boxed, so a setter can store null; toString then prints
     * "null".
     */
    private Integer mStart = 0;
    private Integer mCount = 0;
    private SortInfoDto mSort;
    /**
     * Transient, so the callback is not written during serialization and is null in a deserialized
     * copy.
     */
    private transient ListGuiCallback<DescriptionContainer<DescriptionItem>> callback;
    private String mPath = "";
    /**
     * No method in this class assigns it, so an instance built here keeps the false default that
     * toString includes.
     */
    private boolean mHideexpired = false;
    private String mShareUid = null;
    private String mServer = null;
    private String mDvServer = null;
    private String mShareLocation = null;
    private String mMediaServer = null;

    public void setCallback(ListGuiCallback<DescriptionContainer<DescriptionItem>> callback1) {
        callback = callback1;
    }

    public ListGuiCallback<DescriptionContainer<DescriptionItem>> getCallback() {
        return callback;
    }

    public void setSpecificPlaylistUID(final String specificPlaylistUID) {
        mSpecificPlaylistUID = specificPlaylistUID;
    }

    public String getSpecificPlaylistUID() {
        return mSpecificPlaylistUID;
    }

    public String getType() {
        return mType;
    }

    public void setType(final String type) {
        mType = type;
    }

    public Integer getStart() {
        return mStart;
    }

    public void setStart(final Integer start) {
        mStart = start;
    }

    public Integer getCount() {
        return mCount;
    }

    public void setCount(final Integer count) {
        mCount = count;
    }

    public boolean isHideexpired() {
        return mHideexpired;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(final String path) {
        mPath = path;
    }

    @Override
    public int hashCode() {
        // Derived from the toString text, so two instances with the same six fields give the same
        // hash.
        return toString().hashCode();
    }

    @Override
    public String toString() {
        // Each of the six fields is followed by "&&", including the last one. The string fields
        // pass through QueryParameters.getStringValue, while start, count and the flag are
        // appended as they are.
        return QueryParameters.getStringValue(mType) + "&&" + QueryParameters.getStringValue(mSpecificPlaylistUID)
                + "&&" + mStart + "&&" + mCount + "&&" + mHideexpired + "&&" + QueryParameters.getStringValue(mPath)
                + "&&";
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof PlaylistDefinitionParameters) {
            PlaylistDefinitionParameters other = ((PlaylistDefinitionParameters) o);
            // Compares the hash codes of the toString text, not the text itself.
            return hashCode() == other.hashCode();
        }
        return false;
    }

    public SortInfoDto getSort() {
        return mSort;
    }

    public void setSort(final SortInfoDto sort) {
        mSort = sort;
    }

    public void setShareUid(String mShareUid) {
        this.mShareUid = mShareUid;
    }

    public String getShareUid() {
        return mShareUid;
    }

    public void setShareLocation(String mShareLocation) {
        this.mShareLocation = mShareLocation;
    }

    public String getShareLocation() {
        return mShareLocation;
    }

    /**
     * True only when the share uid is neither null nor empty, per TextUtils.isEmpty.
     */
    public boolean isShareItem() {
        return !TextUtils.isEmpty(mShareUid);
    }

    public void setServer(String mServer) {
        this.mServer = mServer;
    }

    public String getServer() {
        return mServer;
    }

    public void setDvServer(String mDvServer) {
        this.mDvServer = mDvServer;
    }

    public String getDvServer() {
        return mDvServer;
    }

    public void setMediaServer(String mediaServer) {
        mMediaServer = mediaServer;
    }

    public String getMediaServer() {
        return mMediaServer;
    }
}
