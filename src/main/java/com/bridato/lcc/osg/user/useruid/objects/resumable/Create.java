/*
 * Starts a resumable upload for one user with a POST to basePath/user/{userUid}/objects/resumable.
 * The constructor builds the URI template and path parameters once. Each call to create then
 * builds the URI, asks HttpUtils for an Authorization value, and hands the request to the
 * dispatcher.
 */
package com.bridato.lcc.osg.user.useruid.objects.resumable;

import com.bridato.http.HttpUtils;
import com.bridato.http.UriBuilder;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Starts a resumable upload; the answer's Location is the upload URL.
 */
public class Create {
    private RESTDispatcher dispatcher;
    private HttpUtils httpUtils;
    private String username;
    private String password;
    private UriBuilder uriBuilder;
    private Hashtable pathParams;

    public Create(RESTDispatcher dispatcher, HttpUtils httpUtils, String basePath, String username, String password, String userUid) {
        this.dispatcher = dispatcher;
        this.httpUtils = httpUtils;
        this.username = username;
        this.password = password;
        uriBuilder = new UriBuilder(httpUtils);
        uriBuilder.addPathSegment(basePath);
        uriBuilder.addPathSegment("user/{userUid}/objects/resumable");
        pathParams = new Hashtable();
        // When userUid is null the map has no entry, so {userUid} gets no value from it.
        if (userUid != null) {
            pathParams.put("userUid", userUid);
        }
    }

    public final RESTOperation create(boolean synchronous, Object callerState, RESTCallback callback, String token, String contentType) {
        Vector queryList = new Vector();
        Vector headerList = new Vector();
        // queryList is never filled, so toArray returns null: no query parameters reach
        // buildAuthorization or the request.
        KeyValuePair[] queryParams = toArray(queryList);
        String resourceUri = uriBuilder.buildUri(pathParams, null);
        String authorization = httpUtils.buildAuthorization("POST", resourceUri, queryParams, username, password);
        // The header is added only when buildAuthorization returns a value, so null credentials
        // can send no Authorization at all.
        if (authorization != null) {
            headerList.addElement(new KeyValuePair("Authorization", authorization));
        }
        KeyValuePair[] headers = toArray(headerList);
        return dispatcher.post(false, queryParams, resourceUri, headers, contentType, token, callerState, callback);
    }

    /**
     * Returns null rather than an empty array when the list is empty.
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
