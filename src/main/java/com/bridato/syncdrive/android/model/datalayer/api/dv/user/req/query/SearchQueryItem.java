/*
 * Serializable wrapper of a DV search query string.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.query;

import java.io.Serializable;

/**
 * The query string of a DV search, such as {@code file:true AND favorite:true}.
 */
public class SearchQueryItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mQuery;

    /**
     * Leaves the query null; toString then answers an empty string, so the item never prints as
     * null.
     */
    public SearchQueryItem() {
    }

    public SearchQueryItem(String query) {
        this.mQuery = query;
    }

    public final String getQuery() {
        return mQuery;
    }

    public final void setQuery(String query) {
        this.mQuery = query;
    }

    @Override
    public String toString() {
        return mQuery != null ? mQuery : "";
    }
}
