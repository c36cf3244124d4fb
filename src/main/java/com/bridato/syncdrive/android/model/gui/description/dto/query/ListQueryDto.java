/*
 * Describes a paged list query: an item window, page size, repo name, sorting, range info, date
 * range, summary field, filter uid, density, album flags and a sync permission, on top of the base
 * query fields. Setters for most of these set the inherited mNeedsRehash flag so that hashCode
 * recomputes its cached value. buildKeyContents joins the base contents and the key fields with
 * '@'. toString returns that key, and hashCode folds it character by character. equals compares
 * the same key fields plus super.equals.
 */
package com.bridato.syncdrive.android.model.gui.description.dto.query;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.RangeInfoDto;
import com.bridato.syncdrive.android.model.datalayer.conn.dto.SortInfoDto;

public class ListQueryDto extends QueryDto {
    /**
     * A fixed serialization id; changing it makes instances serialized earlier unreadable.
     */
    private static final long serialVersionUID = -1875618102267693652L;

    /**
     * How much of each item a local query reads: all columns, the columns a list shows, or only
     * the ids.
     */
    public enum QueryDensity {
        FULL_QUERY,
        SLIM_QUERY,
        ID_QUERY
    }

    /**
     * The start and end items bound the requested window and default to 0.
     */
    private int mStartItem;
    private int mEndItem;
    protected String mRepoName = "";
    private boolean mNewAlbum = false;
    private int mPageSize = 0;
    private boolean mAlbumThumbnailQuery = false;
    private String mDateRange = null;
    private String mSummaryField = null;
    private RangeInfoDto mRange = null;
    private String mFilterUid = null;
    /**
     * Copied by the copy constructor, but it plays no part in equals or in the key.
     */
    private boolean mSyncAllowed = true; // default is true
    private QueryDensity mQueryDensity = QueryDensity.FULL_QUERY;

    /**
     * Sorting starts as a non-null object; setSorting may replace it with null, which
     * buildKeyContents and compareObjects both accept.
     */
    private SortInfoDto mSorting = new SortInfoDto();
    
    public ListQueryDto() {
        super();
    }

    public ListQueryDto(String typeOfItem) {
        super();
        setTypeOfItem(typeOfItem);
    }
    
    
    
    /**
     * Copies only the item type from any QueryDto and leaves every list field at its default.
     */
    public ListQueryDto(QueryDto query) {
        super();
        setTypeOfItem(query.getTypeOfItem());
    }
    
    /**
     * The sorting and range objects are shared by reference, because the setters store what they
     * are given. The filter uid, date range, density, new-album flag and album-thumbnail flag are
     * not copied and keep their defaults.
     */
    public ListQueryDto(ListQueryDto query) {
        super();
        
        setCollectionName(query.getCollectionName());
        setTypeOfItem(query.getTypeOfItem());
        setEndItem(query.getEndItem());
        setStartItem(query.getStartItem());
        setSorting(query.getSorting());
        setMode(query.getMode());
        setRepoName(query.getRepoName());
        setGenreName(query.getGenreName());
        setArtistName(query.getArtistName());
        setPageSize(query.getPageSize());
        setRangeInfo(query.getRangeInfo());
        setSummaryField(query.getSummaryField());
        // Reads the field directly, which is the same value isSyncAllowed returns.
        setSyncAllowed(query.mSyncAllowed);
        setMaxAllowedConcurrentQueries(query.getMaxAllowedConcurrentQueries());
        setQuietQuery(query.isQuietQuery());
    }

    public void setRangeInfo(RangeInfoDto range) {
        // The flag makes the next hashCode call rebuild its cached hash from the changed key.
        mNeedsRehash = true;
        mRange = range;
    }

    public RangeInfoDto getRangeInfo() {
        return mRange;
    }

    public void setAlbumThumbnailQuery(boolean albumThumbnailQuery) {
        mAlbumThumbnailQuery = albumThumbnailQuery;
    }

    public boolean isAlbumThumbnailQuery() {
        return mAlbumThumbnailQuery;
    }

    public void setQueryDensity(QueryDensity density) {
        mQueryDensity = density;
    }

    public QueryDensity getQueryDensity() {
        return mQueryDensity;
    }

    public boolean getNewAlbum() {
        return mNewAlbum;
    }

    public void setNewAlbum(boolean newAlbum) {
        mNewAlbum = newAlbum;
    }

  
    
    /**
     * @return the syncAllowed
     */
    public boolean isSyncAllowed() {
        return mSyncAllowed;
    }

    /**
     * @param syncAllowed
     *            the syncAllowed to set
     */
    public void setSyncAllowed(boolean syncAllowed) {
        this.mSyncAllowed = syncAllowed;
    }

    public SortInfoDto getSorting() {
        return mSorting;
    }
    
    public void setSorting(SortInfoDto sorting) {
        mNeedsRehash = true;
        this.mSorting = sorting;
    }

    public int getStartItem() {
        return mStartItem;
    }

    public void setStartItem(int startItem) {
        mNeedsRehash = true;
        this.mStartItem = startItem;
    }

    public int getEndItem() {
        return mEndItem;
    }

    public void setEndItem(int endItem) {
        mNeedsRehash = true;
        this.mEndItem = endItem;
    }

    public String getRepoName() {
        return mRepoName;
    }
    
    public void setRepoName(String repoName) {
        mNeedsRehash = true;
        this.mRepoName = repoName;
    }

    public void setPageSize(int i) {
        mNeedsRehash = true;
        this.mPageSize = i;
    }

    public int getPageSize() {
        return mPageSize;
    }

    public String getDateRange() {
        return mDateRange;
    }

    public void setDateRange(String range) {
        mNeedsRehash = true;
        this.mDateRange = range;
    }

    /**
     * Null-safe comparison: both null gives true; a non-null first argument delegates to its
     * equals; a null first with a non-null second gives false.
     */
    protected boolean compareObjects(Object object1, Object object2) {
        if (object1 == null && object2 == null) {
            return true;
        } else if (object1 != null) {
            return object1.equals(object2);
        }

        return false;
    }

    public void setSummaryField(String mSummaryField) {
        mNeedsRehash = true;
        this.mSummaryField = mSummaryField;
    }

    public String getSummaryField() {
        return mSummaryField;
    }

    public void setFilterUid(String mFilterUid) {
        mNeedsRehash = true;
        this.mFilterUid = mFilterUid;
    }

    public String getFilterUid() {
        return mFilterUid;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof ListQueryDto) {
            final ListQueryDto query = (ListQueryDto) obj;
            // The date range, density, new-album flag, album-thumbnail flag and sync permission do
            // not affect equality. The base fields are checked last through super.equals.
            result = (this.mEndItem == query.mEndItem &&
                    this.mPageSize == query.mPageSize &&
                    this.mStartItem == query.mStartItem &&
                    TextUtils.equals(this.mRepoName, query.mRepoName) &&
                    compareObjects(mSorting, query.mSorting) &&
                    compareObjects(mRange, query.mRange) &&
                    compareObjects(mSummaryField, query.mSummaryField) &&
                    TextUtils.equals(mFilterUid, query.mFilterUid) &&
                    super.equals(obj));
        }

        return result;
    }
    
    @Override
    public String toString() {
        StringBuilder result = buildKeyContents();
        return result.toString();
    }
    
    // Builds the '@'-separated key that toString() and hashCode() are based on.
    private StringBuilder buildKeyContents() {
        // Starts from the base query's contents, then appends this class's key fields.
        StringBuilder result = getContents(96);
        // A separator is written before each field even when the field is empty, so each field
        // keeps a fixed position. Example with start 0, end 49, page size 50, repo "r", sorting
        // null and all else empty: base contents followed by "@0@49@50@r@@@@".
        result.append('@');
        result.append(mStartItem);
        result.append('@');
        result.append(mEndItem);
        result.append('@');
        result.append(mPageSize);
        result.append('@');
        if (!TextUtils.isEmpty(mRepoName)) {
            result.append(mRepoName);
        }
        result.append('@');
        if (!TextUtils.isEmpty(mSummaryField)) {
            result.append(mSummaryField);
        }
        result.append('@');
        if (mSorting != null) {
            mSorting.appendSortInfoDto(result);
        }
        result.append('@');
        if (mRange != null) {
            mRange.appendRangeInfoDto(result);
        }
        result.append('@');
        if (!TextUtils.isEmpty(mFilterUid)) {
            result.append(mFilterUid);
        }
        return result;
    }

    @Override
    public int hashCode() {
        // The cached value is reused until a setter raises the flag. A key whose hash is exactly 0
        // is recomputed on every call, because 0 also means not yet computed.
        if (mNeedsRehash || mHashCode == 0) {
            StringBuilder result = buildKeyContents();
            int len = result.length();
            int hash = 0;
            for (int i = 0; i < len; ++i) {
                // This is the same formula as String.hashCode, so the result equals
                // buildKeyContents().toString().hashCode(); int overflow wraps silently.
                hash = hash * 31 + result.charAt(i);
            }
            mHashCode = hash;
            // The flag is cleared only after the new hash is stored, so later calls return the
            // cached value.
            mNeedsRehash = false;
        }
        return mHashCode;
    }
}
