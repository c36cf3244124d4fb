/*
 * Builds authorized GET requests for the repository/sysattr resource and hands them to the
 * dispatcher. The constructor fixes the base path, the credentials and the optional userUid entry
 * once. Each call turns its non-null arguments into query pairs, builds the URI, and signs method,
 * URI and query with the stored credentials. It adds an Authorization header when signing yields
 * one and returns the dispatcher's operation. callerState and callback are passed through
 * untouched.
 */
package com.bridato.lcc.dv.repository;

import com.bridato.http.HttpUtils;
import com.bridato.http.UriBuilder;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;

import java.util.Hashtable;
import java.util.Vector;

/**
 * System attributes (such as Favorite) of the items the URIs name; the user is the token's.
 */
public class Sysattr {
    private RESTDispatcher dispatcher;
    private HttpUtils httpUtils;
    private String username;
    private String password;
    private UriBuilder uriBuilder;
    private Hashtable pathParams;

    public Sysattr(RESTDispatcher dispatcher, HttpUtils httpUtils, String basePath, String username, String password, String userUid) {
        this.dispatcher = dispatcher;
        this.httpUtils = httpUtils;
        this.username = username;
        this.password = password;
        uriBuilder = new UriBuilder(httpUtils);
        uriBuilder.addPathSegment(basePath);
        // Unlike the user/{userUid} paths, this segment has no placeholder for the userUid entry
        // below to fill.
        uriBuilder.addPathSegment("repository/sysattr");
        pathParams = new Hashtable();
        // A null userUid leaves the table empty instead of storing null, which Hashtable would
        // reject with NullPointerException.
        if (userUid != null) {
            pathParams.put("userUid", userUid);
        }
    }

    /**
     * Sets the attribute name to value on each item the uri parameters name.
     */
    public final RESTOperation get(boolean synchronous, Object callerState, RESTCallback callback, String token, String name, String value, String[] uri, String compress, String contentType) {
        // Query pairs are added in a fixed order: name, value, each uri, then compress. The same
        // array goes to both buildAuthorization and the dispatcher, so both see that order.
        Vector queryList = new Vector();
        Vector headerList = new Vector();
        if (name != null) {
            queryList.addElement(new KeyValuePair("name", name));
        }
        if (value != null) {
            queryList.addElement(new KeyValuePair("value", value));
        }
        if (uri != null) {
            // Each uri becomes its own repeated pair. For {"a","b"} the query gets uri=a and then
            // uri=b, and an empty array adds none.
            for (int i = 0; i < uri.length; i++) {
                queryList.addElement(new KeyValuePair("uri", uri[i]));
            }
        }
        if (compress != null) {
            queryList.addElement(new KeyValuePair("compress", compress));
        }
        KeyValuePair[] queryParams = toArray(queryList);
        // The URI is rebuilt on each call. The one string is both signed and sent, so the two
        // cannot differ.
        String resourceUri = uriBuilder.buildUri(pathParams, null);
        String authorization = httpUtils.buildAuthorization("GET", resourceUri, queryParams, username, password);
        // A null result from signing means the request goes out with no Authorization header, not
        // that it fails.
        if (authorization != null) {
            headerList.addElement(new KeyValuePair("Authorization", authorization));
        }
        KeyValuePair[] headers = toArray(headerList);
        return dispatcher.get(false, queryParams, resourceUri, headers, contentType, token, callerState, callback);
    }

    /**
     * Lists attributes under path, adding one name pair per entry of the name array and an
     * optional showDeleted. The request is built the same way as in get.
     */
    public final RESTOperation list(boolean synchronous, Object callerState, RESTCallback callback, String token, String path, String[] name, String showDeleted, String contentType) {
        Vector queryList = new Vector();
        Vector headerList = new Vector();
        if (path != null) {
            queryList.addElement(new KeyValuePair("path", path));
        }
        if (name != null) {
            for (int i = 0; i < name.length; i++) {
                queryList.addElement(new KeyValuePair("name", name[i]));
            }
        }
        if (showDeleted != null) {
            queryList.addElement(new KeyValuePair("showDeleted", showDeleted));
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

    /**
     * Copies the pairs into an array, or returns null when the list is empty. A call whose
     * arguments are all null therefore passes null, not a zero-length array, for both query and
     * headers.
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
