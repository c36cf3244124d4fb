/*
 * Carries a search request's text, field, paging window, optional range and sort. toString writes
 * these into one comma-separated key, and hashCode and equals are both derived from that key, so
 * the transient callback never affects equality. The header getter returns a fixed empty string.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.QueryParameters;
import com.bridato.syncdrive.android.model.datalayer.conn.dto.SortInfoDto;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;

import java.io.Serializable;

public class SearchQueryParameters implements Serializable {

    private static final long serialVersionUID = -599806699136055821L;

    private String mQuery = "";
    private RangeInfoDto mRange;
    /**
     * Sort starts as a fresh SortInfoDto rather than null, since getSortQueryType dereferences it;
     * passing null to setSort makes that call throw.
     */
    private SortInfoDto mSort = new SortInfoDto();
    private String mField = "";
    private int mStart = 0;
    /**
     * Start and count begin at zero and go into the key as given, so a changed paging window
     * yields a different key and hash.
     */
    private int mCount = 0;
    private transient ListGuiCallback<DescriptionContainer<DescriptionItem>> callback;

    /**
     * @return the query
     */
    public String getQuery() {
        return mQuery;
    }

    /**
     * @param query the query to set
     */
    public void setQuery(String query) {
        this.mQuery = query;
    }

    /**
     * @param sort the sort to set
     */
    public void setSort(SortInfoDto sort) {
        this.mSort = sort;
    }

    /**
     * @return the sort
     */
    public SortInfoDto getSort() {
        return mSort;
    }

    /**
     * @return the start
     */
    public int getStart() {
        return mStart;
    }

    /**
     * @param start the start to set
     */
    public void setStart(int start) {
        this.mStart = start;
    }

    /**
     * @return the count
     */
    public int getCount() {
        return mCount;
    }

    /**
     * @param count the count to set
     */
    public void setCount(int count) {
        this.mCount = count;
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        // Range and sort sections appear only when set, so a default instance yields
        // "query=...,field=...,start=0,count=0,sort={...}" with no range part; when a range is set
        // its section sits before sort and ends with a comma.
        StringBuilder vParam = new StringBuilder();
        vParam.append("query=");
        vParam.append(QueryParameters.getStringValue(mQuery));
        vParam.append(",");
        vParam.append("field=");
        vParam.append(QueryParameters.getStringValue(mField));
        vParam.append(",");
        vParam.append("start=");
        vParam.append(mStart);
        vParam.append(",");
        vParam.append("count=");
        vParam.append(mCount);
        vParam.append(",");

        if (mRange!=null) {
            vParam.append("range=");
            vParam.append(QueryParameters.getStringValue(mRange));
            vParam.append(",");
        }
        
        if (mSort !=null) {
            vParam.append("sort={");
            vParam.append(QueryParameters.getStringValue(mSort));
            vParam.append("}");
        }
        return vParam.toString();
    }

    @Override
    public boolean equals(Object obj) {
        // Two instances match when their key strings hash alike, so equal keys from the same
        // query, field, window, range and sort compare equal.
        return obj instanceof SearchQueryParameters && ((SearchQueryParameters)obj).hashCode() == hashCode();
    }

    /**
     * Returns the empty string for every instance; no field feeds it.
     */
    public String getHeaderXTrans() {
        return "";
    }

    /**
     * @return the callback
     */
    public ListGuiCallback<DescriptionContainer<DescriptionItem>> getCallback() {
        return callback;
    }

    /**
     * @param callback the callback to set
     */
    public void setCallback(ListGuiCallback<DescriptionContainer<DescriptionItem>> callback) {
        this.callback = callback;
    }
    
    /**
     * @return the sortQueryType
     */
    public String getSortQueryType() {
        return mSort.getQueryType();
    }

    public RangeInfoDto getRange() {
        return mRange;
    }

    public void setRange(RangeInfoDto range) {
        this.mRange = range;
    }

    public String getField() {
        return mField;
    }

    public void setField(String field) {
        this.mField = field;
    }

}
