/*
 * Reads the items of one playlist from basePath/user/{userUid}/playlist/{playlistUid}/list. The
 * constructor sets the builder and both path parameters. get adds path, limit and offset as query
 * pairs when they are non-null, then builds the URI. It gets an Authorization value for GET over
 * that URI and query array, and returns the dispatcher's RESTOperation.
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
 * The items of a playlist.
 */
public class List {
    private RESTDispatcher dispatcher;
    private HttpUtils httpUtils;
    private String username;
    private String password;
    private UriBuilder uriBuilder;
    private Hashtable pathParams;

    public List(RESTDispatcher dispatcher, HttpUtils httpUtils, String basePath, String username, String password, String userUid, String playlistUid) {
        this.dispatcher = dispatcher;
        this.httpUtils = httpUtils;
        this.username = username;
        this.password = password;
        uriBuilder = new UriBuilder(httpUtils);
        uriBuilder.addPathSegment(basePath);
        uriBuilder.addPathSegment("user/{userUid}/playlist/{playlistUid}/list");
        pathParams = new Hashtable();
        // Hashtable rejects null values, so a missing identifier is left out of the map.
        if (userUid != null) {
            pathParams.put("userUid", userUid);
        }
        if (playlistUid != null) {
            pathParams.put("playlistUid", playlistUid);
        }
    }

    public final RESTOperation get(boolean synchronous, Object callerState, RESTCallback callback, String token, String path, String limit, String offset, String asJson, String contentType) {
        Vector queryList = new Vector();
        Vector headerList = new Vector();
        // Limit and offset are passed on as the given strings, with no parsing, in the order path,
        // limit, offset. For example, offset "50" with limit "25" gives limit=25 followed by
        // offset=50.
        if (path != null) {
            queryList.addElement(new KeyValuePair("path", path));
        }
        if (limit != null) {
            queryList.addElement(new KeyValuePair("limit", limit));
        }
        if (offset != null) {
            queryList.addElement(new KeyValuePair("offset", offset));
        }
        KeyValuePair[] queryParams = toArray(queryList);
        String resourceUri = uriBuilder.buildUri(pathParams, null);
        // The query array is final here, and the same array goes to both this call and the
        // dispatcher.
        String authorization = httpUtils.buildAuthorization("GET", resourceUri, queryParams, username, password);
        if (authorization != null) {
            headerList.addElement(new KeyValuePair("Authorization", authorization));
        }
        KeyValuePair[] headers = toArray(headerList);
        return dispatcher.get(false, queryParams, resourceUri, headers, contentType, token, callerState, callback);
    }

    /**
     * Returns null, not an empty array, when the list is empty.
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
