/*
 * Prepares the GET for the token user's shares at basePath plus "shares". Each createOperation
 * turns the non-null filter values into query parameters, adds a Basic Authorization header when
 * credentials exist, and returns an unstarted operation from the dispatcher. The URI and the empty
 * path table are fixed at construction and reused for every call.
 */
package com.bridato.lcc.cs;

import com.bridato.http.HttpUtils;
import com.bridato.http.UriBuilder;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The shares of the token's user, by direction and time.
 */
public class Shares {
    private RESTDispatcher dispatcher;
    private HttpUtils httpUtils;
    private String username;
    private String password;
    private UriBuilder uriBuilder;
    private Hashtable pathParams;

    public Shares(RESTDispatcher dispatcher, HttpUtils httpUtils, String basePath, String username, String password) {
        this.dispatcher = dispatcher;
        this.httpUtils = httpUtils;
        this.username = username;
        this.password = password;
        uriBuilder = new UriBuilder(httpUtils);
        uriBuilder.addPathSegment(basePath);
        uriBuilder.addPathSegment("shares");
        pathParams = new Hashtable();
    }

    /**
     * Only the token, the caller state, the callback, the content type and the five filters shape
     * the returned operation.
     */
    public final RESTOperation createOperation(boolean synchronous, Object callerState, RESTCallback callback, String token, String type, String direction, String since, String until, String limit, String acceptCharset, String contentType) {
        Vector queryList = new Vector();
        Vector headerList = new Vector();
        // Parameters keep the order type, direction, since, until, limit; with only type and limit
        // set, the array holds those two in that order.
        if (type != null) {
            queryList.addElement(new KeyValuePair("type", type));
        }
        if (direction != null) {
            queryList.addElement(new KeyValuePair("direction", direction));
        }
        if (since != null) {
            queryList.addElement(new KeyValuePair("since", since));
        }
        if (until != null) {
            queryList.addElement(new KeyValuePair("until", until));
        }
        if (limit != null) {
            queryList.addElement(new KeyValuePair("limit", limit));
        }
        // Null when no filter was given, not an empty array.
        KeyValuePair[] queryParams = toArray(queryList);
        String resourceUri = uriBuilder.buildUri(pathParams, null);
        // The header value depends only on the stored user and password, not on the method or URI.
        String authorization = httpUtils.buildAuthorization("GET", resourceUri, queryParams, username, password);
        if (authorization != null) {
            headerList.addElement(new KeyValuePair("Authorization", authorization));
        }
        KeyValuePair[] headers = toArray(headerList);
        // The dispatcher receives the filters as query parameters, the optional Authorization
        // header and the token.
        return dispatcher.get(false, queryParams, resourceUri, headers, contentType, token, callerState, callback);
    }

    /**
     * Same conversion as the other resources: null for an empty list.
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
