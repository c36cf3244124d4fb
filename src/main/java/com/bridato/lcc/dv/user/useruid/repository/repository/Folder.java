/*
 * Creates, updates, deletes and lists the folders of a user's repository, all under one URI that
 * ends in /folder. Every method follows the same order: it collects non-null query pairs and
 * builds the URI from the stored ids. It then computes the Authorization value for its HTTP verb
 * over that URI and query, and calls the dispatcher method for the same verb. create and delete
 * send no body, update sends a Folder model through putObject, and list reads with GET.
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

/**
 * The folders of a repository.
 */
public class Folder {
    private RESTDispatcher dispatcher;
    private HttpUtils httpUtils;
    private String username;
    private String password;
    private UriBuilder uriBuilder;
    /**
     * Keys match the placeholders in the template, and ids that are null are simply not stored.
     */
    private Hashtable pathParams;

    public Folder(RESTDispatcher dispatcher, HttpUtils httpUtils, String basePath, String username, String password, String repository, String userUid) {
        this.dispatcher = dispatcher;
        this.httpUtils = httpUtils;
        this.username = username;
        this.password = password;
        uriBuilder = new UriBuilder(httpUtils);
        uriBuilder.addPathSegment(basePath);
        uriBuilder.addPathSegment("user/{userUid}/repository/{repository}/folder");
        pathParams = new Hashtable();
        if (repository != null) {
            pathParams.put("repository", repository);
        }
        if (userUid != null) {
            pathParams.put("userUid", userUid);
        }
    }

    /**
     * Sends a POST with no body; the folder is described only by query pairs. They are added in
     * the order itemId, parentId, conflictSolve, and each is skipped when null.
     */
    public final RESTOperation create(boolean synchronous, Object callerState, RESTCallback callback, String token, String itemId, String parentId, String conflictSolve, String contentType) {
        Vector queryList = new Vector();
        Vector headerList = new Vector();
        if (itemId != null) {
            queryList.addElement(new KeyValuePair("itemId", itemId));
        }
        if (parentId != null) {
            queryList.addElement(new KeyValuePair("parentId", parentId));
        }
        if (conflictSolve != null) {
            queryList.addElement(new KeyValuePair("conflictSolve", conflictSolve));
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

    /**
     * The body is the model type Folder, written with its full package name because this class has
     * the same simple name.
     */
    public final RESTOperation update(boolean synchronous, Object callerState, RESTCallback callback, String token, com.bridato.lcc.dv.model.Folder body, String override, String contentType) {
        Vector queryList = new Vector();
        Vector headerList = new Vector();
        // override is the only query pair; the folder data travels in the body passed to
        // putObject.
        if (override != null) {
            queryList.addElement(new KeyValuePair("override", override));
        }
        KeyValuePair[] queryParams = toArray(queryList);
        String resourceUri = uriBuilder.buildUri(pathParams, null);
        String authorization = httpUtils.buildAuthorization("PUT", resourceUri, queryParams, username, password);
        if (authorization != null) {
            headerList.addElement(new KeyValuePair("Authorization", authorization));
        }
        KeyValuePair[] headers = toArray(headerList);
        return dispatcher.putObject(false, body, queryParams, resourceUri, headers, contentType, token, callerState, callback);
    }

    /**
     * Each entry of name becomes a separate "name" pair ahead of purge. So {"x", "y"} with purge
     * "true" gives name=x, name=y, purge=true, and a null array adds no names.
     */
    public final RESTOperation delete(boolean synchronous, Object callerState, RESTCallback callback, String token, String[] name, String purge, String contentType) {
        Vector queryList = new Vector();
        Vector headerList = new Vector();
        if (name != null) {
            for (int i = 0; i < name.length; i++) {
                queryList.addElement(new KeyValuePair("name", name[i]));
            }
        }
        if (purge != null) {
            queryList.addElement(new KeyValuePair("purge", purge));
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
     * Unlike delete, list takes a single name string and adds at most one "name" pair. Its filters
     * are appended in the fixed order itemId, name, showDeleted, sort, offset, limit, filter.
     */
    public final RESTOperation list(boolean synchronous, Object callerState, RESTCallback callback, String token, String itemId, String name, String showDeleted, String sort, String offset, String limit, String filter, String asJson, String contentType) {
        Vector queryList = new Vector();
        Vector headerList = new Vector();
        if (itemId != null) {
            queryList.addElement(new KeyValuePair("itemId", itemId));
        }
        if (name != null) {
            queryList.addElement(new KeyValuePair("name", name));
        }
        if (showDeleted != null) {
            queryList.addElement(new KeyValuePair("showDeleted", showDeleted));
        }
        if (sort != null) {
            queryList.addElement(new KeyValuePair("sort", sort));
        }
        if (offset != null) {
            queryList.addElement(new KeyValuePair("offset", offset));
        }
        if (limit != null) {
            queryList.addElement(new KeyValuePair("limit", limit));
        }
        if (filter != null) {
            queryList.addElement(new KeyValuePair("filter", filter));
        }
        KeyValuePair[] queryParams = toArray(queryList);
        String resourceUri = uriBuilder.buildUri(pathParams, null);
        // The Authorization value must be computed after every query pair has been added, since
        // the finished query array is one of its inputs.
        String authorization = httpUtils.buildAuthorization("GET", resourceUri, queryParams, username, password);
        if (authorization != null) {
            headerList.addElement(new KeyValuePair("Authorization", authorization));
        }
        KeyValuePair[] headers = toArray(headerList);
        return dispatcher.get(false, queryParams, resourceUri, headers, contentType, token, callerState, callback);
    }

    /**
     * Returns null for an empty list, so calls without query pairs or headers pass null to the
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
