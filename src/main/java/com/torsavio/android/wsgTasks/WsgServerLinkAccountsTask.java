/*
 * Sends a POST to the linkaccounts endpoint with an XML body carrying the mdn, user id and
 * deactivate type. The constructor copies these three values out of the params into fields.
 * buildRequest writes them into the inherited requestBody, then passes the method and path to
 * prepareRequest. No extra headers are added.
 */
package com.torsavio.android.wsgTasks;

import com.torsavio.android.wsg.WsgServerManager;
import com.torsavio.android.wsg.WsgService;

import java.util.Hashtable;

public class WsgServerLinkAccountsTask extends WsgServerAbstractTask {

    String mdn;
    String vztUserId;
    String deactivateAccountType;

    public WsgServerLinkAccountsTask(final WsgService wsgService,
            final WsgServerManager manager, final Hashtable<String, Object> hashtable) {
        super(wsgService, manager, hashtable);

        // The values are read once, here. Replacing an entry in the params table later does not
        // change these fields. A missing key leaves its field null, which StringBuilder.append
        // writes as the text "null".
        mdn = (String) hashtable.get("mdn");
        vztUserId = (String) hashtable.get("vztUserId");
        deactivateAccountType = (String) hashtable.get("deactivateacctype");

    }

    /*
     * (non-Javadoc)
     * @see com.torsavio.android.wsgTasks.WsgServerAbstractTask#buildRequest()
     */
    @Override
    public final void buildRequest() {
        // The three values are inserted as they are, with no XML escaping, between their element
        // tags.
        requestBody
                .append(
                        "<f1:link-account-request xsi:schemaLocation=\"http://www.sync.example/xmlns/f1 LinkAccountRequest.xsd\" ")
                .append("xmlns:f1=\"http://www.sync.example/xmlns/f1\" ")
                .append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> <f1:linkaccounts>")
                .append("<f1:mdn>").append(mdn).append("</f1:mdn>")
                .append("<f1:vztUserId>").append(vztUserId).append("</f1:vztUserId>")
                .append("<f1:deactivate_cloud_type>").append(deactivateAccountType)
                .append("</f1:deactivate_cloud_type>").append("</f1:linkaccounts>")
                .append("</f1:link-account-request>");

        prepareRequest("POST", "/wsg/public/nab/v1/linkaccounts");
    }

    /*
     * (non-Javadoc)
     * @see com.torsavio.android.wsgTasks.WsgServerAbstractTask#addHeaders()
     */
    @Override
    public final void addHeaders() {

    }
}
