/*
 * Sends GET requests for the grouped item counts of one user, with the user's id filled into the
 * path template. The constructor sets the base path, the template and the path values once. Each
 * get call collects its optional query pairs and builds the resource URI. It then asks HttpUtils
 * for an Authorization value over the method, URI and query, and hands all of it to the
 * dispatcher, whose RESTOperation it returns.
 */
package com.bridato.lcc.dv.user.useruid;

import com.bridato.http.HttpUtils;
import com.bridato.http.UriBuilder;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Counts of the items of a user, grouped.
 */
public class Summary {
    private RESTDispatcher dispatcher;
    private HttpUtils httpUtils;
    private String username;
    private String password;
    private UriBuilder uriBuilder;
    /**
     * Holds only the path values that were given. A null userUid leaves the "userUid" key out
     * instead of storing null, which Hashtable would reject with a NullPointerException.
     */
    private Hashtable pathParams;

    public Summary(RESTDispatcher dispatcher, HttpUtils httpUtils, String basePath, String username, String password, String userUid) {
        this.dispatcher = dispatcher;
        this.httpUtils = httpUtils;
        this.username = username;
        this.password = password;
        uriBuilder = new UriBuilder(httpUtils);
        uriBuilder.addPathSegment(basePath);
        uriBuilder.addPathSegment("user/{userUid}/summary");
        pathParams = new Hashtable();
        if (userUid != null) {
            pathParams.put("userUid", userUid);
        }
    }

    /**
     * Each non-null filter argument becomes one query pair, in the fixed order the checks run. For
     * sort "name" and limit "10", with the rest null, the list is sort=name then limit=10.
     */
    public final RESTOperation get(boolean synchronous, Object callerState, RESTCallback callback, String token, String query, String sort, String showDeleted, String filter, String type, String group, String order, String offset, String limit, String asJson, String contentType) {
        Vector queryList = new Vector();
        Vector headerList = new Vector();
        if (query != null) {
            queryList.addElement(new KeyValuePair("query", query));
        }
        if (sort != null) {
            queryList.addElement(new KeyValuePair("sort", sort));
        }
        if (showDeleted != null) {
            queryList.addElement(new KeyValuePair("showDeleted", showDeleted));
        }
        if (filter != null) {
            queryList.addElement(new KeyValuePair("filter", filter));
        }
        if (type != null) {
            queryList.addElement(new KeyValuePair("type", type));
        }
        if (group != null) {
            queryList.addElement(new KeyValuePair("group", group));
        }
        if (order != null) {
            queryList.addElement(new KeyValuePair("order", order));
        }
        if (offset != null) {
            queryList.addElement(new KeyValuePair("offset", offset));
        }
        if (limit != null) {
            queryList.addElement(new KeyValuePair("limit", limit));
        }
        KeyValuePair[] queryParams = toArray(queryList);
        String resourceUri = uriBuilder.buildUri(pathParams, null);
        // The Authorization value is derived from the finished query array, so every query pair
        // must be added before this line. The header is sent only when HttpUtils returns a value.
        String authorization = httpUtils.buildAuthorization("GET", resourceUri, queryParams, username, password);
        if (authorization != null) {
            headerList.addElement(new KeyValuePair("Authorization", authorization));
        }
        KeyValuePair[] headers = toArray(headerList);
        return dispatcher.get(false, queryParams, resourceUri, headers, contentType, token, callerState, callback);
    }

    /**
     * Copies the pairs into an array in insertion order, or returns null when the list is empty. A
     * call with no query pairs or headers therefore passes null to the dispatcher, not a
     * zero-length array.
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
