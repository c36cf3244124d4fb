/*
 * Builds and dispatches a POST to the user/{userUid}/content/query path under a base path, sending
 * each given checksum as a repeated query parameter. The constructor fixes the path template and
 * the userUid value once, so every call on one instance targets the same user. queryChecksums
 * assembles the query pairs, resolves the URI, asks HttpUtils for an Authorization value over the
 * method, URL and query pairs, and hands everything to the dispatcher, returning its operation
 * handle.
 */
package com.bridato.lcc.dv.user.useruid.content;

import com.bridato.http.HttpUtils;
import com.bridato.http.UriBuilder;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;

import java.util.Hashtable;
import java.util.Vector;

public class Query {
    
    private RESTDispatcher dispatcher;
    private HttpUtils httpUtils;
    
    private String authUser;
    private String authPassword;
    /**
     * Holds the base path followed by the templated segment; the placeholder is filled from
     * pathParams each time a URI is built.
     */
    private UriBuilder uriBuilder;
    private Hashtable pathParams;
    
    public Query(RESTDispatcher dispatcher, HttpUtils httpUtils, 
            String basePath, 
            String protocol, 
            String host, 
            String userUid) {
        this.dispatcher = dispatcher;
        this.httpUtils = httpUtils;
        authUser = null;
        authPassword = null;
        uriBuilder = new UriBuilder(this.httpUtils);
        uriBuilder.addPathSegment(basePath);
        uriBuilder.addPathSegment("user/{userUid}/content/query");
        pathParams = new Hashtable();
                // Hashtable rejects null values, so a null userUid fails here with a
                // NullPointerException rather than when a request is made.
                pathParams.put("userUid", userUid);
        
    }
    
    public final RESTOperation queryChecksums(boolean useSession, Object callerState, RESTCallback callback, String host, String[] checksums, String contentType) {
        String apiUrl = null;
        // A null array is rejected up front; an empty array passes and leaves queryParams null,
        // because the array is built only when at least one pair exists.
        if (checksums == null) {
            throw new IllegalArgumentException("Parameter String[] checksum is required and must not be null");
        }
        Vector rawQueryParams = new Vector();
        Vector headerParams = new Vector();
        if (checksums != null) {
            for (int i = 0; i < checksums.length; i++) {
                // Each checksum becomes its own pair under the same key, so {"a","b"} yields two
                // checksum pairs, a then b, in array order.
                rawQueryParams.addElement(new KeyValuePair("checksum", checksums[i]));
            }
        }
        KeyValuePair[] queryParams = null;
        if (rawQueryParams.size() > 0) {
            queryParams = new KeyValuePair[rawQueryParams.size()];
            for (int i = 0; i < rawQueryParams.size(); i++) {
                queryParams[i] = (KeyValuePair) rawQueryParams.elementAt(i);
            }
        }
        apiUrl = this.uriBuilder.buildUri(this.pathParams, null);
        // The same query array goes to the authorization builder and to the dispatcher, so both
        // see identical pairs; authUser and authPassword stay null as set by the constructor.
        String authHeader = this.httpUtils.buildAuthorization("POST", apiUrl, queryParams, this.authUser, this.authPassword);
        if (authHeader != null) {
            headerParams.addElement(new KeyValuePair("Authorization", authHeader));
        }
                KeyValuePair[] rpHeaders = null;
        if (headerParams.size() > 0) {
            rpHeaders = new KeyValuePair[headerParams.size()];
            for (int i = 0; i < headerParams.size(); i++) {
                rpHeaders[i] = (KeyValuePair)headerParams.elementAt(i);
            }
        }
        return this.dispatcher.post(false, queryParams, apiUrl, rpHeaders, contentType, host, callerState, callback);
    }
    
}
