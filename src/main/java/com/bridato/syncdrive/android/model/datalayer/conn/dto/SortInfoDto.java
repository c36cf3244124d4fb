/*
 * Holds one sort request (a field, a direction and an optional query) and renders it two ways:
 * toString gives a query-string fragment, and appendSortInfoDto writes a '$'-separated key into a
 * caller's StringBuilder. The constants supply field and direction values; some pack several names
 * or directions into one comma-separated string, which the class passes through unchanged.
 * Equality compares the three strings, and hashCode caches the hash of toString, with each setter
 * marking that cache stale.
 */
package com.bridato.syncdrive.android.model.datalayer.conn.dto;

import android.text.TextUtils;

import java.io.Serializable;

public class SortInfoDto implements Serializable {

    private static final long serialVersionUID = 1779554773310687775L;

    public static final String FIELD_NAME = "name";

    public static final String FIELD_SIZE = "size";

    public static final String FIELD_CAPTURE_DATE = "captureDate";

    public static final String FIELD_CRT_DATE = "creationDate";
    
    public static final String FIELD_VER_CRD = "versionCreated";

    public static final String FIELD_EXT = "extension";

    public static final String FIELD_ALBUM_TITLE_NAME = "album,title,name";

    public static final String FIELD_ARTIST_TITLE_NAME = "artist,title,name";

    public static final String FIELD_TITLE_NAME = "title,name";

    public static final String FIELD_EXT_NAME = "extension,name";

    public static final String FIELD_FILE_NAME = "file,name";

    public static final String FIELD_GENRE_TITLE_NAME = "genre,title,name";
    
    public static final String FIELD_PRIORITY_TYPE_NAME = "priority,type,name";
	
	public static final String FIELD_TYPE_NAME = "type,name";

    public static final String FIELD_TRACK_TITLE_NAME = "track,title,name";

    public static final String FIELD_ID = "_id";

    public static final String FIELD_FILE = "file";

    public static final String SORT_ASC = "asc";

    public static final String SORT_DESC = "desc";

    public static final String SORT_DESC_ASC ="desc,asc";

    public static final String SORT_ASC_ASC = "asc,asc";

    public static final String SORT_DESC_DESC_ASC = "desc,desc,asc" ;

    public static final String SORT_ASC_ASC_ASC= "asc,asc,asc" ;

    public static final String FIELD_TRACK = "track";

    public static final String FILED_DATE_ADDED = "date_added";

    public static final String FILED_DATE_MODIFIED = "date_modified";
    
    /**
     * This is some what internal thing, this defines what field we want to use and what is asc or desc
     */
    private String mField = "name";

    private String mSortType = "asc";

    /**
     * Empty means no query, and toString then leaves the query part out. toString calls length()
     * on this field, so it must not be set to null.
     */
    private String mQueryType ="";

    /**
     * Transient, so a deserialized instance starts false with hash 0; a zero cached hash is
     * treated as stale and recomputed.
     */
    protected transient volatile boolean mNeedsRehash = true;

    /**
     * Cached result of hashCode; 0 means not computed yet.
     */
    protected transient volatile int mHashCode = 0;

    public String getField() {
	    return mField;
    }

	public void setField(String theField) {
        // Marks the cached hash stale so the next hashCode call recomputes it from the new value.
        mNeedsRehash = true;
		mField = theField;
	}
	
	public String getSortType() {
        return mSortType;
	}

    public void setSortType(String sortType) {
        mNeedsRehash = true;
        mSortType = sortType;
    }

    public void setQueryType(String queryType) {
        mNeedsRehash = true;
        mQueryType = queryType;
    }

    public String getQueryType() {
        return mQueryType;
    }

    @Override
    public String toString() {
        // With the defaults this gives "field=name&sortType=asc&", keeping the trailing '&'. With
        // query "x" it gives "field=name&sortType=asc&query=x".
        String queryField = "field="+mField+"&";
        String querySort = "sortType="+ mSortType +"&";
        String queryType = mQueryType.length() == 0 ? "" : "query=" + mQueryType;
        return queryField + querySort + queryType;
    }

    /**
     * Always writes exactly three '$' separators, so a null or empty value leaves its slot empty
     * instead of shifting the others. The defaults give "$name$asc$"; a null field gives "$$asc$".
     */
    public void appendSortInfoDto(StringBuilder sb) {
        sb.append('$');
        if(!TextUtils.isEmpty(mField)){
            sb.append(mField);
        }
        sb.append('$');
        if(!TextUtils.isEmpty(mSortType)){
            sb.append(mSortType);
        }
        sb.append('$');
        if(!TextUtils.isEmpty(mQueryType)){
            sb.append(mQueryType);
        }
    }

    @Override
    public int hashCode() {
        // The hash is recomputed when a setter has run or when the cache is 0. A hash whose true
        // value is 0 is recomputed on every call, which costs time but stays correct.
        if (mNeedsRehash || mHashCode == 0) {
            mHashCode = toString().hashCode();
            mNeedsRehash = false;
        }
        return mHashCode;
    }

    @Override
    public boolean equals(Object anotherObj) {
        boolean res;
        if (anotherObj instanceof SortInfoDto) {
            SortInfoDto another = (SortInfoDto)anotherObj;
            // TextUtils.equals handles null, so two null fields count as equal. Equal fields also
            // give equal toString text, which keeps equal objects on equal hash codes.
            res = TextUtils.equals(mField, another.mField) &&
                  TextUtils.equals(mSortType, another.mSortType) &&
                  TextUtils.equals(mQueryType, another.mQueryType);
        } else {
            // Object identity: false for null and for any object that is not a SortInfoDto.
            res = super.equals(anotherObj);
        }
        return res;
    }
}
