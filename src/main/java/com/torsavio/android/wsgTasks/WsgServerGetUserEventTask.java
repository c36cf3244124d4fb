/*
 * Issues a GET for the account's user events, with an optional type filter, and adds no extra
 * headers.
 */
package com.torsavio.android.wsgTasks;

import com.torsavio.android.wsg.Params;
import com.torsavio.android.wsg.WsgServerManager;
import com.torsavio.android.wsg.WsgService;

import java.util.Hashtable;

public class WsgServerGetUserEventTask extends WsgServerAbstractTask implements Params {

    public WsgServerGetUserEventTask(final WsgService wsgService,
            final WsgServerManager manager, final Hashtable<String, Object> hashtable) {
        super(wsgService, manager, hashtable);
    }

    /*
     * (non-Javadoc)
     * @see com.torsavio.android.wsgTasks.WsgServerAbstractTask#addHeaders()
     */
    @Override
    public final void addHeaders() {

    }

    /*
     * (non-Javadoc)
     * @see com.torsavio.android.wsgTasks.WsgServerAbstractTask#buildRequest()
     */
    @Override
    public final void buildRequest() {
        final String uriPrefix = "/wsg/public/nab/v1/";
        String uri = uriPrefix + accountName + "/events";
        // The type is appended without encoding, as a single query parameter. Example: account
        // "acct" with type "login" gives /wsg/public/nab/v1/acct/events?type=login. Without a
        // type, no query is added.
        if(params.get("type")!=null) {
            uri+="?type="+params.get("type");
        }
        // The method and the finished URI are passed to prepareRequest together, so the query has
        // to be added before this call.
        prepareRequest("GET", uri);
    }
}
