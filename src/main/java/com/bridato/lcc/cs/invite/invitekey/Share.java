/*
 * Builds the GET request that reads the share behind one invite key. The constructor fixes the
 * path template under basePath and stores the key that fills it. Each createOperation call then
 * builds the URI from those fields and signs it with the stored username and password through
 * httpUtils. It passes the query, URI, headers and token to the dispatcher and returns the
 * operation the dispatcher gives back. No per-call state is kept, so each call rebuilds the URI
 * and authorization from scratch.
 */
package com.bridato.lcc.cs.invite.invitekey;

import com.bridato.http.HttpUtils;
import com.bridato.http.UriBuilder;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The share an invite key leads to.
 */
public class Share {
    private RESTDispatcher dispatcher;
    private HttpUtils httpUtils;
    private String username;
    private String password;
    private UriBuilder uriBuilder;
    private Hashtable pathParams;

    public Share(RESTDispatcher dispatcher, HttpUtils httpUtils, String basePath, String username, String password, String inviteKey) {
        this.dispatcher = dispatcher;
        this.httpUtils = httpUtils;
        this.username = username;
        this.password = password;
        uriBuilder = new UriBuilder(httpUtils);
        uriBuilder.addPathSegment(basePath);
        // buildUri fills the {inviteKey} placeholder from pathParams, so the map key put below
        // must match the name inside the braces exactly.
        uriBuilder.addPathSegment("invite/{inviteKey}/share");
        pathParams = new Hashtable();
        // Hashtable throws NullPointerException on a null value, so a null key is left out of the
        // map rather than stored.
        if (inviteKey != null) {
            pathParams.put("inviteKey", inviteKey);
        }
    }

    public final RESTOperation createOperation(boolean synchronous, Object callerState, RESTCallback callback, String token, String fields, String contentType) {
        Vector queryList = new Vector();
        // fields is the only query option. When it is null the list stays empty, and toArray turns
        // that into null rather than a zero-length array.
        if (fields != null) {
            queryList.addElement(new KeyValuePair("fields", fields));
        }
        Vector headerList = new Vector();
        KeyValuePair[] queryParams = toArray(queryList);
        String resourceUri = uriBuilder.buildUri(pathParams, null);
        // The authorization covers the method, the built URI and the same query array that is
        // sent, so "GET" here has to agree with the dispatcher.get call below.
        String authorization = httpUtils.buildAuthorization("GET", resourceUri, queryParams, username, password);
        // A null authorization adds no header, and the headers array passed to the dispatcher is
        // then null too.
        if (authorization != null) {
            headerList.addElement(new KeyValuePair("Authorization", authorization));
        }
        KeyValuePair[] headers = toArray(headerList);
        return dispatcher.get(false, queryParams, resourceUri, headers, contentType, token, callerState, callback);
    }

    /**
     * Copies the Vector in order into a new array, or returns null when it is empty. Callers pass
     * that null straight on to httpUtils and the dispatcher.
     */
    private static KeyValuePair[] toArray(Vector list) {
        KeyValuePair[] array = null;
        if (list.size() > 0) {
            array = new KeyValuePair[list.size()];
            list.copyInto(array);
        }
        return array;
    }
}
