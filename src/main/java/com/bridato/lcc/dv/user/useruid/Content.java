/*
 * Uploads a content stream to user/{userUid}/content with an authorized POST. checksum, size and
 * partial go into the query only when non-null. The body stream, its length and its type go to the
 * dispatcher's postStream together with the Authorization header. Signing covers the method, URI
 * and query; the body is not passed to buildAuthorization.
 */
package com.bridato.lcc.dv.user.useruid;

import com.bridato.http.HttpUtils;
import com.bridato.http.UriBuilder;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Uploads content, whole or one part at a time.
 */
public class Content {
    private RESTDispatcher dispatcher;
    private HttpUtils httpUtils;
    private String username;
    private String password;
    private UriBuilder uriBuilder;
    private Hashtable pathParams;

    public Content(RESTDispatcher dispatcher, HttpUtils httpUtils, String basePath, String username, String password, String userUid) {
        this.dispatcher = dispatcher;
        this.httpUtils = httpUtils;
        this.username = username;
        this.password = password;
        uriBuilder = new UriBuilder(httpUtils);
        uriBuilder.addPathSegment(basePath);
        uriBuilder.addPathSegment("user/{userUid}/content");
        pathParams = new Hashtable();
        if (userUid != null) {
            pathParams.put("userUid", userUid);
        }
    }

    /**
     * The stream is passed to postStream unread. bodyLength and bodyType travel with it unchanged.
     */
    public final RESTOperation uploadContent(boolean synchronous, Object callerState, RESTCallback callback, String token, InputStream body, int bodyLength, String bodyType, String checksum, String size, String partial, String contentType) {
        Vector queryList = new Vector();
        Vector headerList = new Vector();
        if (checksum != null) {
            queryList.addElement(new KeyValuePair("checksum", checksum));
        }
        // size and partial are strings sent as given; nothing here checks them against bodyLength.
        if (size != null) {
            queryList.addElement(new KeyValuePair("size", size));
        }
        if (partial != null) {
            queryList.addElement(new KeyValuePair("partial", partial));
        }
        KeyValuePair[] queryParams = toArray(queryList);
        String resourceUri = uriBuilder.buildUri(pathParams, null);
        // The method signed here must match postStream, which is the request actually sent.
        String authorization = httpUtils.buildAuthorization("POST", resourceUri, queryParams, username, password);
        if (authorization != null) {
            headerList.addElement(new KeyValuePair("Authorization", authorization));
        }
        KeyValuePair[] headers = toArray(headerList);
        return dispatcher.postStream(false, body, bodyLength, bodyType, queryParams, resourceUri, headers, contentType, token, callerState, callback);
    }

    /**
     * Returns null when no pairs were added. With checksum, size and partial all null, the query
     * goes out as null.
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
