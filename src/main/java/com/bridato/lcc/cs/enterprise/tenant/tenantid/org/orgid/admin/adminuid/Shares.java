/*
 * Prepares the GET for an organization's shares under its tenant, organization and administrator
 * ids. The ids are stored at construction and filled into the path placeholders, URL-encoded, each
 * time a URI is built. Each authenticate call collects the non-null values value1 to value8 as
 * query parameters, adds Basic Authorization when credentials exist, and returns an unstarted
 * operation.
 */
package com.bridato.lcc.cs.enterprise.tenant.tenantid.org.orgid.admin.adminuid;

import com.bridato.http.HttpUtils;
import com.bridato.http.UriBuilder;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The shares of an organization, as its administrator sees them.
 */
public class Shares {
    private RESTDispatcher dispatcher;
    private HttpUtils httpUtils;
    private String username;
    private String password;
    private UriBuilder uriBuilder;
    /**
     * Holds only the ids that were given; it is fixed after construction and shared by every call.
     */
    private Hashtable pathParams;

    public Shares(RESTDispatcher dispatcher, HttpUtils httpUtils, String basePath, String username, String password, String tenantId, String orgId, String adminUid) {
        this.dispatcher = dispatcher;
        this.httpUtils = httpUtils;
        this.username = username;
        this.password = password;
        uriBuilder = new UriBuilder(httpUtils);
        uriBuilder.addPathSegment(basePath);
        // A single segment with three placeholders. UriBuilder fills each one from pathParams on
        // every build.
        uriBuilder.addPathSegment("enterprise/tenant/{tenantId}/org/{orgId}/admin/{adminUid}/shares");
        pathParams = new Hashtable();
        // A null id is not stored, so its placeholder, for example "{tenantId}", stays in the URI
        // literally.
        if (tenantId != null) {
            pathParams.put("tenantId", tenantId);
        }
        if (orgId != null) {
            pathParams.put("orgId", orgId);
        }
        if (adminUid != null) {
            pathParams.put("adminUid", adminUid);
        }
    }

    /**
     * Despite its name, this returns a GET for the shares URI. Only value1 to value8, the token,
     * the caller state, the callback and the content type shape it.
     */
    public final RESTOperation authenticate(boolean synchronous, Object callerState, RESTCallback callback, String token, String value1, String value2, String value3, String value4, String value5, String value6, String value7, String value8, String reserved, String contentType) {
        Vector queryList = new Vector();
        Vector headerList = new Vector();
        // Values are added in order from value1 to value8, and null ones are left out; with only
        // value2 and value5 set, the array holds those two.
        if (value1 != null) {
            queryList.addElement(new KeyValuePair("value1", value1));
        }
        if (value2 != null) {
            queryList.addElement(new KeyValuePair("value2", value2));
        }
        if (value3 != null) {
            queryList.addElement(new KeyValuePair("value3", value3));
        }
        if (value4 != null) {
            queryList.addElement(new KeyValuePair("value4", value4));
        }
        if (value5 != null) {
            queryList.addElement(new KeyValuePair("value5", value5));
        }
        if (value6 != null) {
            queryList.addElement(new KeyValuePair("value6", value6));
        }
        if (value7 != null) {
            queryList.addElement(new KeyValuePair("value7", value7));
        }
        if (value8 != null) {
            queryList.addElement(new KeyValuePair("value8", value8));
        }
        KeyValuePair[] queryParams = toArray(queryList);
        // Each id is passed through urlEncode here, so ids with reserved characters stay inside
        // their own path segment.
        String resourceUri = uriBuilder.buildUri(pathParams, null);
        // The header comes only from the credentials stored at construction.
        String authorization = httpUtils.buildAuthorization("GET", resourceUri, queryParams, username, password);
        if (authorization != null) {
            headerList.addElement(new KeyValuePair("Authorization", authorization));
        }
        KeyValuePair[] headers = toArray(headerList);
        // The returned operation is not started; the caller runs it.
        return dispatcher.get(false, queryParams, resourceUri, headers, contentType, token, callerState, callback);
    }

    /**
     * Returns null when no values were given, matching the other resources.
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
