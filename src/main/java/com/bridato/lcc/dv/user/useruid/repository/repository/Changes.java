/*
 * Issues a GET on user/{userUid}/repository/{repository}/changes for one user and repository fixed
 * at construction. getChanges requires a value for the X-Vault-Repository-If-None-Match header and
 * optionally sends Accept. No query parameters are ever added, so the authorization value is
 * computed over the resolved URL with a null query array. The dispatcher returns a RESTOperation
 * and later reports through the caller's callback together with callerState.
 */
package com.bridato.lcc.dv.user.useruid.repository.repository;

import com.bridato.http.HttpUtils;
import com.bridato.http.UriBuilder;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;

import java.util.Hashtable;
import java.util.Vector;

public class Changes {
    
    private RESTDispatcher dispatcher;
    private HttpUtils httpUtils;
    
    private String authUser;
    private String authPassword;
    private UriBuilder uriBuilder;
    private Hashtable pathParams;
    
    public Changes(RESTDispatcher dispatcher, HttpUtils httpUtils, 
            String basePath, 
            String protocol, 
            String host, 
            String repository, 
            String userUid) {
        this.dispatcher = dispatcher;
        this.httpUtils = httpUtils;
        authUser = null;
        authPassword = null;
        uriBuilder = new UriBuilder(this.httpUtils);
        uriBuilder.addPathSegment(basePath);
        uriBuilder.addPathSegment("user/{userUid}/repository/{repository}/changes");
        // Both placeholders in the template must be present in this table, since buildUri resolves
        // them from it on every request; Hashtable rejects null values, so a null userUid or
        // repository throws NullPointerException here.
        pathParams = new Hashtable();
                pathParams.put("userUid", userUid);
                pathParams.put("repository", repository);
        
    }
    
    public final RESTOperation getChanges(boolean useSession, Object callerState, RESTCallback callback, String host, String xVaultRepositoryIfNoneMatch, String accept, String contentType) {
        String apiUrl = null;
        // Only this header is mandatory; a null accept simply leaves the Accept header out.
        if (xVaultRepositoryIfNoneMatch == null) {
            throw new IllegalArgumentException("Parameter String xVaultRepositoryIfNoneMatch is required and must not be null");
        }
        Vector rawQueryParams = new Vector();
        Vector headerParams = new Vector();
        if (xVaultRepositoryIfNoneMatch != null) {
            headerParams.addElement(new KeyValuePair("X-Vault-Repository-If-None-Match", xVaultRepositoryIfNoneMatch));
        }
        if (accept != null) {
            headerParams.addElement(new KeyValuePair("Accept", accept));
        }
        // rawQueryParams is never filled in this method, so queryParams stays null when it reaches
        // the authorization builder and the dispatcher.
        KeyValuePair[] queryParams = null;
        if (rawQueryParams.size() > 0) {
            queryParams = new KeyValuePair[rawQueryParams.size()];
            for (int i = 0; i < rawQueryParams.size(); i++) {
                queryParams[i] = (KeyValuePair) rawQueryParams.elementAt(i);
            }
        }
        apiUrl = this.uriBuilder.buildUri(this.pathParams, null);
        String authHeader = this.httpUtils.buildAuthorization("GET", apiUrl, queryParams, this.authUser, this.authPassword);
        if (authHeader != null) {
            // Authorization is appended after the caller's headers, so the order is If-None-Match,
            // then Accept if given, then Authorization if HttpUtils returned one.
            headerParams.addElement(new KeyValuePair("Authorization", authHeader));
        }
                KeyValuePair[] rpHeaders = null;
        if (headerParams.size() > 0) {
            rpHeaders = new KeyValuePair[headerParams.size()];
            for (int i = 0; i < headerParams.size(); i++) {
                rpHeaders[i] = (KeyValuePair)headerParams.elementAt(i);
            }
        }
        return this.dispatcher.get(false, queryParams, apiUrl, rpHeaders, contentType, host, callerState, callback);
    }
    
}
