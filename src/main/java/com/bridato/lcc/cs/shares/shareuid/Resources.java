package com.bridato.lcc.cs.shares.shareuid;

import com.bridato.http.HttpUtils;
import com.bridato.http.UriBuilder;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The resources of a share.
 */
public class Resources {
    private RESTDispatcher dispatcher;
    private HttpUtils httpUtils;
    private String username;
    private String password;
    private UriBuilder uriBuilder;
    private Hashtable pathParams;

    public Resources(RESTDispatcher dispatcher, HttpUtils httpUtils, String basePath, String username, String password, String shareUid) {
        this.dispatcher = dispatcher;
        this.httpUtils = httpUtils;
        this.username = username;
        this.password = password;
        uriBuilder = new UriBuilder(httpUtils);
        uriBuilder.addPathSegment(basePath);
        uriBuilder.addPathSegment("shares/{shareUid}/resources");
        pathParams = new Hashtable();
        if (shareUid != null) {
            pathParams.put("shareUid", shareUid);
        }
    }

    /**
     * Adds the resources.
     */
    public final RESTOperation createOperation(boolean synchronous, Object callerState, RESTCallback callback, String token, com.bridato.lcc.cs.model.Resources body, String contentType) {
        Vector queryList = new Vector();
        Vector headerList = new Vector();
        KeyValuePair[] queryParams = toArray(queryList);
        String resourceUri = uriBuilder.buildUri(pathParams, null);
        String authorization = httpUtils.buildAuthorization("POST", resourceUri, queryParams, username, password);
        if (authorization != null) {
            headerList.addElement(new KeyValuePair("Authorization", authorization));
        }
        KeyValuePair[] headers = toArray(headerList);
        return dispatcher.postObject(false, body, queryParams, resourceUri, headers, contentType, token, callerState, callback);
    }

    /**
     * Removes the resources with these uids.
     */
    public final RESTOperation createOperationFromArray(boolean synchronous, Object callerState, RESTCallback callback, String token, String[] resource, String contentType) {
        Vector queryList = new Vector();
        Vector headerList = new Vector();
        if (resource != null) {
            for (int i = 0; i < resource.length; i++) {
                queryList.addElement(new KeyValuePair("resource", resource[i]));
            }
        }
        KeyValuePair[] queryParams = toArray(queryList);
        String resourceUri = uriBuilder.buildUri(pathParams, null);
        String authorization = httpUtils.buildAuthorization("DELETE", resourceUri, queryParams, username, password);
        if (authorization != null) {
            headerList.addElement(new KeyValuePair("Authorization", authorization));
        }
        KeyValuePair[] headers = toArray(headerList);
        return dispatcher.delete(false, queryParams, resourceUri, headers, contentType, token, callerState, callback);
    }

    /**
     * A page of the resources of a type and sub type, from the cursor a previous page's link gave.
     */
    public final RESTOperation createOperationFromValues(boolean synchronous, Object callerState, RESTCallback callback, String token, String cursor, String type, String subType, String count, String reserved, String contentType) {
        Vector queryList = new Vector();
        Vector headerList = new Vector();
        if (cursor != null) {
            queryList.addElement(new KeyValuePair("cursor", cursor));
        }
        if (type != null) {
            queryList.addElement(new KeyValuePair("type", type));
        }
        if (subType != null) {
            queryList.addElement(new KeyValuePair("subType", subType));
        }
        if (count != null) {
            queryList.addElement(new KeyValuePair("count", count));
        }
        KeyValuePair[] queryParams = toArray(queryList);
        String resourceUri = uriBuilder.buildUri(pathParams, null);
        String authorization = httpUtils.buildAuthorization("GET", resourceUri, queryParams, username, password);
        if (authorization != null) {
            headerList.addElement(new KeyValuePair("Authorization", authorization));
        }
        KeyValuePair[] headers = toArray(headerList);
        return dispatcher.get(false, queryParams, resourceUri, headers, contentType, token, callerState, callback);
    }

    private static KeyValuePair[] toArray(Vector list) {
        KeyValuePair[] array = null;
        if (list.size() > 0) {
            array = new KeyValuePair[list.size()];
            list.copyInto(array);
        }
        return array;
    }
}
