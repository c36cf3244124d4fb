/*
 * Wraps four requests on user/{userUid}/repository/{repository}/file for one user and repository
 * fixed at construction: a POST that uploads a Files body, a DELETE and a GET that each address
 * one or more paths as repeated query parameters, and a PUT that sends a Files body. Each method
 * follows the same order: collect optional query pairs, turn them into an array only when
 * non-empty, resolve the URI from the shared template, compute an Authorization value over method,
 * URL and query pairs, then call the matching dispatcher method. The template and path values are
 * set only in the constructor, so calls share nothing else.
 */
package com.bridato.lcc.dv.user.useruid.repository.repository;

import com.bridato.http.HttpUtils;
import com.bridato.http.UriBuilder;
import com.bridato.lcc.dv.model.Files;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;

import java.util.Hashtable;
import java.util.Vector;

public class File {
    
    private RESTDispatcher dispatcher;
    private HttpUtils httpUtils;
    
    private String authUser;
    private String authPassword;
    private UriBuilder uriBuilder;
    private Hashtable pathParams;
    
    public File(RESTDispatcher dispatcher, HttpUtils httpUtils, 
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
        uriBuilder.addPathSegment("user/{userUid}/repository/{repository}/file");
        // Hashtable rejects null values, so a null userUid or repository fails here with
        // NullPointerException rather than at request time.
        pathParams = new Hashtable();
                pathParams.put("userUid", userUid);
                pathParams.put("repository", repository);
        
    }
    
    /**
     * Sends files as the request body through postObject; none of the query values is required and
     * each null one is left out of the query.
     */
    public final RESTOperation uploadFile(boolean useSession, Object callerState, RESTCallback callback, String host, Files files, String conflictSolve, String asyncSupported, String override, String contentType) {
        String apiUrl = null;
        Vector rawQueryParams = new Vector();
        Vector headerParams = new Vector();
        if (conflictSolve != null) {
            rawQueryParams.addElement(new KeyValuePair("conflictSolve", conflictSolve));
        }
        if (asyncSupported != null) {
            rawQueryParams.addElement(new KeyValuePair("asyncSupported", asyncSupported));
        }
        if (override != null) {
            rawQueryParams.addElement(new KeyValuePair("override", override));
        }
        KeyValuePair[] queryParams = null;
        if (rawQueryParams.size() > 0) {
            queryParams = new KeyValuePair[rawQueryParams.size()];
            for (int i = 0; i < rawQueryParams.size(); i++) {
                queryParams[i] = (KeyValuePair) rawQueryParams.elementAt(i);
            }
        }
        apiUrl = this.uriBuilder.buildUri(this.pathParams, null);
        // The method name given to the authorization builder must match the dispatcher call that
        // follows, here POST with postObject.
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
        return this.dispatcher.postObject(false, files, queryParams, apiUrl, rpHeaders, contentType, host, callerState, callback);
    }
    
    public final RESTOperation deleteFiles(boolean useSession, Object callerState, RESTCallback callback, String host, String[] path, String purge, String contentType) {
        String apiUrl = null;
        // path is mandatory, but an empty array is accepted and produces no path pairs, so the
        // DELETE may go out with only purge or with no query at all.
        if (path == null) {
            throw new IllegalArgumentException("Parameter String[] path is required and must not be null");
        }
        Vector rawQueryParams = new Vector();
        Vector headerParams = new Vector();
        if (path != null) {
            for (int i = 0; i < path.length; i++) {
                // Each entry becomes its own path pair, so deleting {"a.txt","b.txt"} sends two
                // path pairs in that order, followed by purge if one was given.
                rawQueryParams.addElement(new KeyValuePair("path", path[i]));
            }
        }
        if (purge != null) {
            rawQueryParams.addElement(new KeyValuePair("purge", purge));
        }
        KeyValuePair[] queryParams = null;
        if (rawQueryParams.size() > 0) {
            queryParams = new KeyValuePair[rawQueryParams.size()];
            for (int i = 0; i < rawQueryParams.size(); i++) {
                queryParams[i] = (KeyValuePair) rawQueryParams.elementAt(i);
            }
        }
        apiUrl = this.uriBuilder.buildUri(this.pathParams, null);
        String authHeader = this.httpUtils.buildAuthorization("DELETE", apiUrl, queryParams, this.authUser, this.authPassword);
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
        return this.dispatcher.delete(false, queryParams, apiUrl, rpHeaders, contentType, host, callerState, callback);
    }
    
    /**
     * Reads the given paths with GET; showDeleted and versionUid are appended after all path
     * pairs, each only when non-null.
     */
    public final RESTOperation getFiles(boolean useSession, Object callerState, RESTCallback callback, String host, String[] path, String showDeleted, String versionUid, String asJson, String contentType) {
        String apiUrl = null;
        if (path == null) {
            throw new IllegalArgumentException("Parameter String[] path is required and must not be null");
        }
        Vector rawQueryParams = new Vector();
        Vector headerParams = new Vector();
        if (path != null) {
            for (int i = 0; i < path.length; i++) {
                rawQueryParams.addElement(new KeyValuePair("path", path[i]));
            }
        }
        if (showDeleted != null) {
            rawQueryParams.addElement(new KeyValuePair("showDeleted", showDeleted));
        }
        if (versionUid != null) {
            rawQueryParams.addElement(new KeyValuePair("versionUid", versionUid));
        }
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
            headerParams.addElement(new KeyValuePair("Authorization", authHeader));
        }
                KeyValuePair[] rpHeaders = null;
        if (headerParams.size() > 0) {
            rpHeaders = new KeyValuePair[headerParams.size()];
            for (int i = 0; i < headerParams.size(); i++) {
                rpHeaders[i] = (KeyValuePair)headerParams.elementAt(i);
            }
        }
        // Unlike the other three calls in this class, true is passed as the dispatcher's first
        // argument here.
        return this.dispatcher.get(true, queryParams, apiUrl, rpHeaders, contentType, host, callerState, callback);
    }
    
    /**
     * Replaces the files' attributes with those of the Files sent.
     */
    public final RESTOperation update(boolean useSession, Object callerState, RESTCallback callback, String host, Files files, String syncToken, String label, String tag, String contentType) {
        // Query pairs are kept in syncToken, label, tag order, each only when non-null; with all
        // three null the query array stays null.
        Vector rawQueryParams = new Vector();
        Vector headerParams = new Vector();
        if (syncToken != null) {
            rawQueryParams.addElement(new KeyValuePair("syncToken", syncToken));
        }
        if (label != null) {
            rawQueryParams.addElement(new KeyValuePair("label", label));
        }
        if (tag != null) {
            rawQueryParams.addElement(new KeyValuePair("tag", tag));
        }
        KeyValuePair[] queryParams = null;
        if (rawQueryParams.size() > 0) {
            queryParams = new KeyValuePair[rawQueryParams.size()];
            // copyInto fills the array in Vector order, giving the same result as the
            // element-by-element loops in the other methods.
            rawQueryParams.copyInto(queryParams);
        }
        String apiUrl = this.uriBuilder.buildUri(this.pathParams, null);
        String authHeader = this.httpUtils.buildAuthorization("PUT", apiUrl, queryParams, this.authUser, this.authPassword);
        if (authHeader != null) {
            headerParams.addElement(new KeyValuePair("Authorization", authHeader));
        }
        KeyValuePair[] rpHeaders = null;
        if (headerParams.size() > 0) {
            rpHeaders = new KeyValuePair[headerParams.size()];
            headerParams.copyInto(rpHeaders);
        }
        // The PUT passed to buildAuthorization and the putObject call must agree on method, URL
        // and query array.
        return this.dispatcher.putObject(false, files, queryParams, apiUrl, rpHeaders, contentType, host, callerState, callback);
    }

}
