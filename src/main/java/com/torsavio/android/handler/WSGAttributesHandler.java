/*
 * Routes the add, modify and get endpoint events to WSG operations 6, 7 and 5. For get, it reduces
 * the contacts entries of the returned service, auth and fallback maps to a single integer, the
 * largest of the three. Missing or null entries count as 0. It also reads a picture-sync-disabled
 * flag and replaces the reply's property table with these two values.
 */
package com.torsavio.android.handler;

import com.torsavio.android.wsgModel.Endpoints;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

import java.util.Hashtable;

public class WSGAttributesHandler extends AbstractWsgHandler {
    private static final String tag = WSGAttributesHandler.class.getSimpleName();

    public WSGAttributesHandler() {
        super("sp/action/wsg/modifyEndpoints");
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference serviceref) {
        log.debug(tag, "event topic is %s", event.getName());
        if (event.getName().equals("sp/action/wsg/addEndpoints")) {
            runWsgOperationForResult(event, 6);
            event.setParent(event.getParent());
        } else if (event.getName().equals("sp/action/wsg/modifyEndpoints")) {
            runWsgOperationForResult(event, 7);
            event.setParent(event.getParent());
        } else if (event.getName().equals("sp/action/wsg/getEndpoints")) {
            final Endpoints res = (Endpoints) runWsgOperationForResult(event, 5);
            Event parentEvent = event.getParent();
            Hashtable<String, Object> endpointsProperties = new Hashtable<String, Object>();
            if (res != null) {
                // Each entry is parsed with Integer.parseInt, so a non-numeric string throws
                // NumberFormatException and ends the handler.
                int service = res.getServiceUrls() != null && res.getServiceUrls().containsKey("contacts") && res.getServiceUrls().get("contacts") != null?
                        Integer.parseInt(res.getServiceUrls().get("contacts")):0;
                int auth = 0;
                boolean contactpicturesyncdisabled = false;
                if (res.getAuthUrls() != null){
                    auth = res.getAuthUrls().containsKey("contacts") && res.getAuthUrls().get("contacts") != null?
                            Integer.parseInt(res.getAuthUrls().get("contacts")):0;
                    // The picture flag is read only from the auth map and stays false when that
                    // map or the key is absent; Boolean.parseBoolean yields false for any text
                    // other than "true" in any case.
                    contactpicturesyncdisabled = res.getAuthUrls().containsKey("contactpicturesyncdisabled") && res.getAuthUrls().get("contactpicturesyncdisabled") != null?
                            Boolean.parseBoolean(res.getAuthUrls().get("contactpicturesyncdisabled")):false;

                }
                int fallback = res.getFallbackUrls() != null && res.getFallbackUrls().containsKey("contacts") && res.getFallbackUrls().get("contacts") != null?
                        Integer.parseInt(res.getFallbackUrls().get("contacts")):0;


                // Picks the maximum, with ties favouring service and then auth. For example,
                // service 3, auth 5 and fallback 5 fail the first test and pass the second, giving
                // 5. Since the maximum always passes one test, contacts is always set when res is
                // non-null.
                if (service >= auth && service >= fallback) {
                    endpointsProperties.put("contacts", Integer.valueOf(service));
                } else if (auth >= service && auth >=  fallback) {
                    endpointsProperties.put("contacts", Integer.valueOf(auth));
                } else if (fallback >= service && fallback >=  auth) {
                    endpointsProperties.put("contacts", Integer.valueOf(fallback));
                }
                endpointsProperties.put("contactpicturesyncdisabled", Boolean.valueOf(contactpicturesyncdisabled));
            }
            // parentEvent is assumed to be set by runWsgOperationForResult; a null parent throws
            // NullPointerException here.
            if (parentEvent.getPriority() != 0) {
                Hashtable<String, Object> resultProperies = parentEvent.getProperties();
                if (resultProperies != null && resultProperies.contains("resultCode") && ((Integer)resultProperies.get("resultCode")).intValue() == 10006)
                    resultProperies.put("resultCode", 433);
            }
            // The reply's whole property table is replaced; when the operation returned null, the
            // new table is empty.
            parentEvent.setProperties(endpointsProperties);
            event.setParent(parentEvent);
        }
    }
}
