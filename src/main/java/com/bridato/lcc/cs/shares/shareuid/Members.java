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
 * The members of a share.
 */
public class Members {
    private RESTDispatcher dispatcher;
    private HttpUtils httpUtils;
    private String username;
    private String password;
    private UriBuilder uriBuilder;
    private Hashtable pathParams;

    public Members(RESTDispatcher dispatcher, HttpUtils httpUtils, String basePath, String username, String password, String shareUid) {
        this.dispatcher = dispatcher;
        this.httpUtils = httpUtils;
        this.username = username;
        this.password = password;
        uriBuilder = new UriBuilder(httpUtils);
        uriBuilder.addPathSegment(basePath);
        uriBuilder.addPathSegment("shares/{shareUid}/members");
        pathParams = new Hashtable();
        if (shareUid != null) {
            pathParams.put("shareUid", shareUid);
        }
    }

    /**
     * Adds the members.
     */
    public final RESTOperation createOperation(boolean synchronous, Object callerState, RESTCallback callback, String token, com.bridato.lcc.cs.model.Members body, String contentType) {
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
     * Removes the members with these uids.
     */
    public final RESTOperation createOperationFromArray(boolean synchronous, Object callerState, RESTCallback callback, String token, String[] member, String contentType) {
        Vector queryList = new Vector();
        Vector headerList = new Vector();
        if (member != null) {
            for (int i = 0; i < member.length; i++) {
                queryList.addElement(new KeyValuePair("member", member[i]));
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
     * Adds one member by id and type.
     */
    public final RESTOperation createOperationFromValues(boolean synchronous, Object callerState, RESTCallback callback, String token, String memberId, String memberType, String reserved, String contentType) {
        Vector queryList = new Vector();
        Vector headerList = new Vector();
        if (memberId != null) {
            queryList.addElement(new KeyValuePair("memberId", memberId));
        }
        if (memberType != null) {
            queryList.addElement(new KeyValuePair("memberType", memberType));
        }
        KeyValuePair[] queryParams = toArray(queryList);
        String resourceUri = uriBuilder.buildUri(pathParams, null);
        String authorization = httpUtils.buildAuthorization("POST", resourceUri, queryParams, username, password);
        if (authorization != null) {
            headerList.addElement(new KeyValuePair("Authorization", authorization));
        }
        KeyValuePair[] headers = toArray(headerList);
        return dispatcher.post(false, queryParams, resourceUri, headers, contentType, token, callerState, callback);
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
