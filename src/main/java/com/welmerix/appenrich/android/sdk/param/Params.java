/*
 * A sorted string-to-string map, so entries come out in key order when the snapshot is logged or
 * turned into JSON.
 */
package com.welmerix.appenrich.android.sdk.param;

import java.util.TreeMap;

/**
 * Snapshot of the params kept as strings, such as "sum[SESSION]" = "15", "count[SESSION]" = "3"
 * and "total[ALL]" = "15". The rating rule reads them as variables. It is serializable so it can
 * travel inside a queued sync task.
 */
public class Params extends TreeMap<String, String> {

    private static final long serialVersionUID = 4127733460919183540L;

    public Params() {
        super();
    }
}
