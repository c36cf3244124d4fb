/*
 * Sends a message through a POST to the messenger endpoint under a user path on the given server.
 * The constructor fixes the URI template once (server host, then api/user/{userUid}, then
 * messenger) and keeps the user uid in a parameter table. Each sendMessage call then builds the
 * form body, resolves the URI, asks HttpUtils for an Authorization value and hands everything to
 * the dispatcher, returning its RESTOperation.
 */
package com.bridato.lcc.nm.api.user.useruid;

import com.bridato.http.HttpUtils;
import com.bridato.http.UriBuilder;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;

import java.util.Hashtable;
import java.util.Vector;

public class Messenger {
    private RESTDispatcher dispatcher;
    private HttpUtils httpUtils;
    private String username;
    private String password;
    /**
     * Template values for buildUri; its single key, userUid, matches the {userUid} placeholder
     * added in the constructor.
     */
    private Hashtable uriParams;
    private UriBuilder uriBuilder;

    public Messenger(RESTDispatcher dispatcher, HttpUtils httpUtils, String serverHost, String username, String password, String userUid) {
        this.dispatcher = dispatcher;
        this.httpUtils = httpUtils;
        this.username = null;
        this.password = null;
        this.uriBuilder = new UriBuilder(httpUtils);
        this.uriBuilder.addPathSegment(serverHost);
        this.uriBuilder.addPathSegment("api/user/{userUid}");
        this.uriBuilder.addPathSegment("messenger");
        this.uriParams = new Hashtable();
        this.uriParams.put("userUid", userUid);

    }

    /**
     * The parameters to, msg, contentToken1 and filename1 are required, and a null one throws
     * IllegalArgumentException before anything is built; subject may be null and is then left out
     * of the body.
     */
    public final RESTOperation sendMessage(boolean requestAsync, Object requestObject, RESTCallback resultHandler, String outputAccept, String[] to, String msg, String subject, String contentToken1, String filename1, String inputContentType) {
        if (null == to) {
            throw new IllegalArgumentException("Parameter String to is required and must not be null");
        }

        if (null == msg) {
            throw new IllegalArgumentException("Parameter String msg is required and must not be null");
        }

        if (null == contentToken1) {
            throw new IllegalArgumentException("Parameter String contentToken1 is required and must not be null");
        }

        if (null == filename1) {
            throw new IllegalArgumentException("Parameter String filename1 is required and must not be null");
        }

        Vector bodyVector = new Vector();
        Vector headerVector = new Vector();
        if (null != to) {
            // Each recipient becomes its own to pair, in array order, so three recipients give
            // three to entries; an empty array passes the check above and adds none.
            for (int i = 0; i < to.length; i++) {
                bodyVector.addElement(new KeyValuePair("to", to[i]));
            }
        }
        if (null != msg) {
            bodyVector.addElement(new KeyValuePair("msg", msg));
        }
        if (null != subject) {
            bodyVector.addElement(new KeyValuePair("subject", subject));
        }
        if (null != contentToken1) {
            bodyVector.addElement(new KeyValuePair("contentToken1", contentToken1));
        }
        if (null != filename1) {
            bodyVector.addElement(new KeyValuePair("filename1", filename1));
        }
        KeyValuePair bodyContent[] = null;
        if (bodyVector.size() > 0) {
            bodyContent = new KeyValuePair[bodyVector.size()];
            for (int i = 0; i < bodyVector.size(); i++) {
                bodyContent[i] = (KeyValuePair) bodyVector.elementAt(i);
            }
        }

        // The body is assembled before this step because buildAuthorization receives it along with
        // the method and the resolved URI.
        String uri = this.uriBuilder.buildUri(this.uriParams, null);
        String authorization = this.httpUtils.buildAuthorization("POST", uri, bodyContent, this.username, this.password);
        // No Authorization header is sent when buildAuthorization returns null, and headers then
        // stays null rather than an empty array.
        if (null != authorization) {
            headerVector.addElement(new KeyValuePair("Authorization", authorization));
        }
        KeyValuePair headers[] = null;
        if (headerVector.size() > 0) {
            headers = new KeyValuePair[headerVector.size()];
            for (int i = 0; i < headerVector.size(); i++) {
                headers[i] = (KeyValuePair) headerVector.elementAt(i);
            }
        }

        return dispatcher.post(false, bodyContent, uri, headers, inputContentType, outputAccept, requestObject, resultHandler);

    }
}
