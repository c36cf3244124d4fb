/*
 * Issues a GET for the account's properties of one type, using alerts when no type is given, and
 * adds no headers.
 */
package com.torsavio.android.wsgTasks;

import com.torsavio.android.wsg.Params;
import com.torsavio.android.wsg.WsgServerManager;
import com.torsavio.android.wsg.WsgService;

import java.util.Hashtable;

public class WsgServerSendAccountPropertiesTask extends WsgServerAbstractTask implements Params {

    public WsgServerSendAccountPropertiesTask(final WsgService wsgService,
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
       String uri = uriPrefix + accountName + "/account/properties?type=";
       // Example: with no type param, the URI is
       // /wsg/public/nab/v1/acct/account/properties?type=alerts; with type "x", it ends in
       // ?type=x. The value is appended without encoding.
       if(params.get("type")!=null) {
           uri+=params.get("type");
       }else{
           uri+="alerts";
       }
        prepareRequest("GET", uri);
    }
}
