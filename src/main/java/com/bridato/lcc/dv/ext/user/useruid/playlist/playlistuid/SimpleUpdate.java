/*
 * Changes one playlist with a PUT to basePath/user/{userUid}/playlist/{playlistUid}/simpleupdate,
 * carrying every change as query values instead of a body. update turns each non-null argument
 * into query pairs, repeating a key once per array element. It then builds the URI, gets an
 * Authorization value for PUT over that URI and query array, and returns the dispatcher's
 * RESTOperation.
 */
package com.bridato.lcc.dv.ext.user.useruid.playlist.playlistuid;

import com.bridato.http.HttpUtils;
import com.bridato.http.UriBuilder;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Changes a playlist's items, labels and tags.
 */
public class SimpleUpdate {
    private RESTDispatcher dispatcher;
    private HttpUtils httpUtils;
    private String username;
    private String password;
    private UriBuilder uriBuilder;
    private Hashtable pathParams;

    public SimpleUpdate(RESTDispatcher dispatcher, HttpUtils httpUtils, String basePath, String username, String password, String userUid, String playlistUid) {
        this.dispatcher = dispatcher;
        this.httpUtils = httpUtils;
        this.username = username;
        this.password = password;
        uriBuilder = new UriBuilder(httpUtils);
        uriBuilder.addPathSegment(basePath);
        uriBuilder.addPathSegment("user/{userUid}/playlist/{playlistUid}/simpleupdate");
        pathParams = new Hashtable();
        // Hashtable rejects null values, so each identifier is stored only when it is non-null.
        if (userUid != null) {
            pathParams.put("userUid", userUid);
        }
        if (playlistUid != null) {
            pathParams.put("playlistUid", playlistUid);
        }
    }

    public final RESTOperation update(boolean synchronous, Object callerState, RESTCallback callback, String token, String path, String[] addItem, String[] removeItem, String[] label, String[] tag, String limit, String title, String description, String contentType) {
        Vector queryList = new Vector();
        Vector headerList = new Vector();
        if (path != null) {
            queryList.addElement(new KeyValuePair("path", path));
        }
        // Array arguments add one pair per element under the same key, in array order. For
        // example, addItem {"a","b"} with removeItem {"c"} gives addItem=a, addItem=b,
        // removeItem=c.
        if (addItem != null) {
            // An empty array adds nothing, the same as a null array.
            for (int i = 0; i < addItem.length; i++) {
                queryList.addElement(new KeyValuePair("addItem", addItem[i]));
            }
        }
        if (removeItem != null) {
            for (int i = 0; i < removeItem.length; i++) {
                queryList.addElement(new KeyValuePair("removeItem", removeItem[i]));
            }
        }
        if (label != null) {
            for (int i = 0; i < label.length; i++) {
                queryList.addElement(new KeyValuePair("label", label[i]));
            }
        }
        if (tag != null) {
            for (int i = 0; i < tag.length; i++) {
                queryList.addElement(new KeyValuePair("tag", tag[i]));
            }
        }
        if (limit != null) {
            queryList.addElement(new KeyValuePair("limit", limit));
        }
        if (title != null) {
            queryList.addElement(new KeyValuePair("title", title));
        }
        if (description != null) {
            queryList.addElement(new KeyValuePair("description", description));
        }
        // When every argument is null the list is empty and toArray returns null, so the PUT goes
        // out with no query array.
        KeyValuePair[] queryParams = toArray(queryList);
        String resourceUri = uriBuilder.buildUri(pathParams, null);
        // The Authorization value is computed over the full query array, so every pair, including
        // the repeated ones, must be added before this call.
        String authorization = httpUtils.buildAuthorization("PUT", resourceUri, queryParams, username, password);
        if (authorization != null) {
            headerList.addElement(new KeyValuePair("Authorization", authorization));
        }
        KeyValuePair[] headers = toArray(headerList);
        return dispatcher.put(false, queryParams, resourceUri, headers, contentType, token, callerState, callback);
    }

    /**
     * Returns null for an empty list; otherwise it returns an array of the same length in list
     * order.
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
