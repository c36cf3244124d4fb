/*
 * Fetches one job's state from user/{userUid}/job with an authorized GET. The optional jobUid
 * travels in the query rather than the path. The method, URI and query are signed with the stored
 * credentials, and the Authorization header is added only when signing yields a value. The
 * dispatcher's operation is returned, with callerState and callback passed through.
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
 * Jobs the vault runs for a user, such as an asynchronous file creation.
 */
public class Job {
    private RESTDispatcher dispatcher;
    private HttpUtils httpUtils;
    private String username;
    private String password;
    private UriBuilder uriBuilder;
    private Hashtable pathParams;

    public Job(RESTDispatcher dispatcher, HttpUtils httpUtils, String basePath, String username, String password, String userUid) {
        this.dispatcher = dispatcher;
        this.httpUtils = httpUtils;
        this.username = username;
        this.password = password;
        uriBuilder = new UriBuilder(httpUtils);
        uriBuilder.addPathSegment(basePath);
        uriBuilder.addPathSegment("user/{userUid}/job");
        pathParams = new Hashtable();
        if (userUid != null) {
            pathParams.put("userUid", userUid);
        }
    }

    public final RESTOperation getJob(boolean synchronous, Object callerState, RESTCallback callback, String token, String jobUid, String asJson, String contentType) {
        Vector queryList = new Vector();
        Vector headerList = new Vector();
        // Without a jobUid, the request goes to the job resource with no query at all.
        if (jobUid != null) {
            queryList.addElement(new KeyValuePair("jobUid", jobUid));
        }
        KeyValuePair[] queryParams = toArray(queryList);
        String resourceUri = uriBuilder.buildUri(pathParams, null);
        // The signature covers the jobUid pair, since it is part of queryParams.
        String authorization = httpUtils.buildAuthorization("GET", resourceUri, queryParams, username, password);
        if (authorization != null) {
            headerList.addElement(new KeyValuePair("Authorization", authorization));
        }
        KeyValuePair[] headers = toArray(headerList);
        return dispatcher.get(false, queryParams, resourceUri, headers, contentType, token, callerState, callback);
    }

    /**
     * Returns null for an empty list, as happens when jobUid is null.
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
