/*
 * Posts a user event to the account's events path, with an XML body built from the task params.
 * buildRequest calls prepareRequest first and only then appends the XML. appendEventXml changes
 * the shared params table: it removes type and accountName, and sends every remaining key as an
 * attribute.
 */
package com.torsavio.android.wsgTasks;

import com.torsavio.android.wsg.Params;
import com.torsavio.android.wsg.WsgServerManager;
import com.torsavio.android.wsg.WsgService;

import java.util.Hashtable;
import java.util.Iterator;

public class WsgServerSendUserEventTask extends WsgServerAbstractTask implements Params {

    public WsgServerSendUserEventTask(final WsgService wsgService,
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
        prepareRequest("POST", uriPrefix + accountName + "/events");
        appendEventXml();
    }

    /**
     * Appends the user event XML, sending the remaining params as event attributes.
     */
    private void appendEventXml() {
        String key = null;

        // params.remove returns the value it takes out, so type is written once as the event type
        // and never again as an attribute. A missing type gives type="null".
        requestBody
                .append(
                        "<f1:add-user-event xsi:schemaLocation=\"http://www.sync.example/xmlns/f1 UserEventsRequest.xsd\" ")
                .append("xmlns:f1=\"http://www.sync.example/xmlns/f1\" ")
                .append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> <f1:event ")
                .append("type=").append("\"").append(params.remove("type")).append("\">");
        // The account name is not sent as an attribute.
        params.remove("accountName");
        // Every remaining entry becomes an attribute, in the Hashtable's iteration order, with its
        // value written via toString and no escaping. Example: {type=login, accountName=a,
        // os=android} gives event type "login" with the single attribute os="android".
        for (Iterator iterator = params.keySet().iterator(); iterator.hasNext();) {
            key = (String) iterator.next();

            requestBody.append("<f1:attribute name=").append("\"").append(key).append("\"")
                    .append(" value=");

            requestBody.append("\"").append(params.get(key)).append("\"/>");
        }
        requestBody.append("</f1:event>").append("</f1:add-user-event>");
    }
}
