/*
 * Sends a PUT to the account path with a modify-account XML body, built in one of two modes fixed
 * at construction. When the params contain the vzwselects key, addHeaders adds a client-method
 * header and the body carries only a decision code. Otherwise no header is added, and the body
 * carries the email and feature code values from the modify_hashtable param. Both modes end with
 * the same prepareRequest call.
 */
package com.torsavio.android.wsgTasks;

import com.torsavio.android.wsg.Params;
import com.torsavio.android.wsg.WsgServerManager;
import com.torsavio.android.wsg.WsgService;
import com.torsavio.syncml.sdk.transport.WsgConnectionInfo;

import java.util.Enumeration;
import java.util.Hashtable;

public class WsgServerUpdateAccountTask extends WsgServerAbstractTask implements Params {

    /**
     * Holds the modify_hashtable param, which is read only in the non-vzwselects branch of
     * buildRequest.
     */
    private Hashtable modifyHashtable;
    private boolean vzwSelects;

    public WsgServerUpdateAccountTask(
            WsgService service,
            WsgServerManager manager,
            Hashtable<String, Object> hashtable) {
        super(service, manager, hashtable);
        this.modifyHashtable = (Hashtable) getParam("modify_hashtable");
        // Only the presence of the key matters; its value is ignored.
        this.vzwSelects = hashtable.containsKey("vzwselects");
    }

    @Override
    public final void addHeaders() {
        if (this.vzwSelects) {
            // The header goes onto the connection object returned by the manager. Without
            // vzwselects, the connection is not touched.
            WsgConnectionInfo connectionInfo = this.manager.waitCycle();
            connectionInfo.headers.put("X-F1-Client-Method", "vzwselects");
        }

    }

    @Override
    public final void buildRequest() {
        if (this.vzwSelects) {
            // param_decision_code must be a non-null Integer. A missing value throws
            // NullPointerException on unboxing, and a value of another type throws
            // ClassCastException.
            int decisionCode = (Integer) this.params.get("param_decision_code");
            // A decision code of 0 is sent as an empty decisioncode element; any other value is
            // sent as its number. For example, 3 gives <f1:decisioncode>3</f1:decisioncode>.
            if (decisionCode == 0) {
                this.requestBody
                        .append(
                                "<f1:modify-account-request xsi:schemaLocation=\"http://www.sync.example/xmlns/f1 AddAccountRequest.xsd\" ")
                        .append("xmlns:f1=\"http://www.sync.example/xmlns/f1\" ")
                        .append(
                                "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> <f1:account>")
                        .append("<f1:decisioncode>").append("</f1:decisioncode></f1:account>")
                        .append("</f1:modify-account-request>");
            } else {
                this.requestBody
                        .append(
                                "<f1:modify-account-request xsi:schemaLocation=\"http://www.sync.example/xmlns/f1 AddAccountRequest.xsd\" ")
                        .append("xmlns:f1=\"http://www.sync.example/xmlns/f1\" ")
                        .append(
                                "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> <f1:account>")
                        .append("<f1:decisioncode>").append(decisionCode).append("</f1:decisioncode>")
                        .append("</f1:account>").append("</f1:modify-account-request>");
            }
        } else {
            // modify must be non-null here, or the keys() call throws NullPointerException.
            Hashtable modify = this.modifyHashtable;
            StringBuilder builder = this.requestBody
                    .append(
                            "<f1:modify-account-request xsi:schemaLocation=\"http://www.sync.example/xmlns/f1 AddAccountRequest.xsd\" ")
                    .append("xmlns:f1=\"http://www.sync.example/xmlns/f1\" ")
                    .append(
                            "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> <f1:account>");
            StringBuilder accountFields = new StringBuilder();
            Enumeration keys = modify.keys();

            // Only the email and featureCode keys are written, in Hashtable enumeration order, and
            // other keys are skipped. Example: {email=e, featureCode=F1, x=y} gives an email
            // element and a featurecode element, and nothing for x.
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                if (key.equals("email")) {
                    accountFields = accountFields.append("<f1:email>").append(modify.get(key)).append("</f1:email>");
                } else if (key.equals("featureCode")) {
                    accountFields = accountFields.append("<f1:featurecode>").append(modify.get(key))
                            .append("</f1:featurecode>");
                }
            }

            // builder is requestBody itself, because append returns the same builder. The
            // collected fields therefore land between the opening and closing account tags.
            builder.append(accountFields).append("</f1:account>").append("</f1:modify-account-request>");
        }

        String uriPrefix = "/wsg/public/nab/v1/";
        // Both modes send the PUT to the same path, built from accountName.
        this.prepareRequest("PUT", uriPrefix + this.accountName + "/account");
    }
}
