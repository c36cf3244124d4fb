/*
 * Shared base of the DV query parameter types: a list of paths and an optional response-transform
 * header value. The class is Serializable, so subclasses carry these fields when serialized.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.req;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the DV query parameters: the paths queried and the response transform asked for.
 * Their string forms serve as cache keys.
 */
public abstract class QueryParameters implements Serializable {

    /**
     * Fixed serial version, so serialized forms stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    /** The files or folders the query is about; empty until paths are added. */
    protected List<Path> mListOfBranches = new ArrayList<Path>();

    /** Response transform the server applies (X-Vault-Response-Transform), if any. */
    private String mHeaderXTrans;

    public final List<Path> getListOfBranches() {
        return mListOfBranches;
    }

    /**
     * Replaces the list reference as given; passing null makes getListOfBranches return null.
     */
    public final void setListOfBranches(List<Path> listOfBranches) {
        this.mListOfBranches = listOfBranches;
    }

    public final String getHeaderXTrans() {
        return mHeaderXTrans;
    }

    public final void setHeaderXTrans(String headerXTrans) {
        this.mHeaderXTrans = headerXTrans;
    }

    /** The value's string form, or "" for null, so keys never hold "null". */
    public static String getStringValue(Object value) {
        return value != null ? value.toString() : "";
    }
}
