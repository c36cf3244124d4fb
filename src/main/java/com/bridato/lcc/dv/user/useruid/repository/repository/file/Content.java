/*
 * Fetches the content of one file in a user's repository with an authorized GET. The file is
 * chosen per call by the optional contentToken, parentPath and name query parameters. An optional
 * Range header can ask for part of the content. fetchContent first collects the query pairs, then
 * builds the fixed URI from the constructor's path values. It passes the method, URI and query to
 * HttpUtils for the Authorization value, and sends query, URI and headers through the dispatcher's
 * get.
 */
package com.bridato.lcc.dv.user.useruid.repository.repository.file;

import com.bridato.http.HttpUtils;
import com.bridato.http.UriBuilder;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The content of a file of a repository.
 */
public class Content {
    private RESTDispatcher dispatcher;
    private HttpUtils httpUtils;
    private String username;
    private String password;
    private UriBuilder uriBuilder;
    private Hashtable pathParams;

    public Content(RESTDispatcher dispatcher, HttpUtils httpUtils, String basePath, String username, String password, String repository, String userUid) {
        this.dispatcher = dispatcher;
        this.httpUtils = httpUtils;
        this.username = username;
        this.password = password;
        uriBuilder = new UriBuilder(httpUtils);
        uriBuilder.addPathSegment(basePath);
        uriBuilder.addPathSegment("user/{userUid}/repository/{repository}/file/content");
        pathParams = new Hashtable();
        // Path values go in only when non-null, since Hashtable.put throws NullPointerException on
        // a null value.
        if (repository != null) {
            pathParams.put("repository", repository);
        }
        if (userUid != null) {
            pathParams.put("userUid", userUid);
        }
    }

    public final RESTOperation fetchContent(boolean synchronous, Object callerState, RESTCallback callback, String token, String range, String contentToken, String parentPath, String name, String asJson, String contentType) {
        Vector queryList = new Vector();
        Vector headerList = new Vector();
        // Each query pair is added only when its value is non-null, in the order contentToken,
        // parentPath, name. For example, parentPath "/docs" plus name "a.txt" gives a two-pair
        // array, and all three null gives a null queryParams.
        if (contentToken != null) {
            queryList.addElement(new KeyValuePair("contentToken", contentToken));
        }
        if (parentPath != null) {
            queryList.addElement(new KeyValuePair("parentPath", parentPath));
        }
        if (name != null) {
            queryList.addElement(new KeyValuePair("name", name));
        }
        KeyValuePair[] queryParams = toArray(queryList);
        String resourceUri = uriBuilder.buildUri(pathParams, null);
        // The query list is complete before this point because buildAuthorization takes it along
        // with the URI; adding a query pair after this line would leave it out of the
        // authorization.
        String authorization = httpUtils.buildAuthorization("GET", resourceUri, queryParams, username, password);
        if (authorization != null) {
            headerList.addElement(new KeyValuePair("Authorization", authorization));
        }
        // Range is added after Authorization and is not an input to buildAuthorization; when both
        // are present the header order is Authorization, then Range.
        if (range != null) {
            headerList.addElement(new KeyValuePair("Range", range));
        }
        KeyValuePair[] headers = toArray(headerList);
        return dispatcher.get(false, queryParams, resourceUri, headers, contentType, token, callerState, callback);
    }

    /**
     * An empty vector yields null, so a request with no headers passes null headers to the
     * dispatcher.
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
