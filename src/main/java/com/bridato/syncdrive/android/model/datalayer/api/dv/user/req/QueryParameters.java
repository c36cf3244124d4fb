package com.bridato.syncdrive.android.model.datalayer.api.dv.user.req;

import java.io.Serializable;

/**
 * Base of the DV query parameters; their string forms serve as cache keys.
 */
public abstract class QueryParameters implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The value's string form, or "" for null, so keys never hold "null". */
    public static String getStringValue(Object value) {
        return value != null ? value.toString() : "";
    }
}
