package com.bridato.lcc.cs.shares;

import com.bridato.http.HttpUtils;
import com.bridato.http.UriBuilder;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Builds and dispatches GET requests for the share count at host/shares/count.
 */
public class Count  {
    private RESTDispatcher dispatcher;
    private HttpUtils httpUtils;
    private UriBuilder uriBuilder;
    private String  username;
    private String  password;
    private Hashtable uriParams;
    public Count(RESTDispatcher dispatcher, HttpUtils httpUtils, String host, String username, String password) {
        this.dispatcher = dispatcher;
        this.httpUtils = httpUtils;
        // The credentials passed in are never stored; both fields stay null, so buildAuthorization
        // always receives null username and password.
        this.username=null;
        this.password=null;
        this.uriBuilder = new UriBuilder(httpUtils);
        this.uriBuilder.addPathSegment(host);
        this.uriBuilder.addPathSegment("shares");
        this.uriBuilder.addPathSegment("count");
        // Always empty; buildUri gets no path parameters.
        uriParams = new Hashtable();
    }
    /**
     * Requests the number of shares.
     *
     * @param async not used; the request is always dispatched with false.
     * @param target An opaque object passed to the dispatcher with the request.
     * @param callback A callback object that will be called with the results
     * after the request.
     * @param accept passed to the dispatcher with the request.
     * @param direction optional "direction" query parameter.
     * @param since optional "since" query parameter.
     * @param until optional "until" query parameter.
     * @param acceptCharset not used.
     * @param contentType passed to the dispatcher with the request.
     *
     * @return a com.bridato.rest.RESTOperation representing the request.
     */
    public final RESTOperation fetchCount(boolean async, Object target,
            RESTCallback callback, String accept, String direction, String since, String until,
            String acceptCharset, String contentType){
        Vector queryVector=new Vector();
        Vector headersVector=new Vector();
        // Each query parameter is sent only when non-null, in the fixed order direction, since,
        // until.
        if(direction!=null)
            queryVector.addElement(new KeyValuePair("direction", direction));
        if(since!=null)
            queryVector.addElement(new KeyValuePair("since", since));
        if(until!=null)
            queryVector.addElement(new KeyValuePair("until", until));
        // Stays null rather than an empty array when no query parameter is given.
        KeyValuePair[] keyValuePair=null;
        if(queryVector.size()>0) {
            keyValuePair=new KeyValuePair[queryVector.size()];
            for(int i=0;i<queryVector.size();i++) {
                keyValuePair[i]=(KeyValuePair)queryVector.elementAt(i);
            }
        }
        String uri = uriBuilder.buildUri(uriParams, null );
        // The same query pairs used for the request are passed here, so the authorization covers
        // the final query.
        String authorization = httpUtils.buildAuthorization("GET", uri,
                keyValuePair, username, password );
        // The header is added only when buildAuthorization returns non-null; otherwise headers
        // stays null.
        if(authorization != null) {
            headersVector.addElement(new KeyValuePair("Authorization", authorization));
        }
        KeyValuePair[] headers= null;
        if(headersVector.size() > 0) {
            headers=new KeyValuePair[headersVector.size()];
            for(int i=0;i<headersVector.size();i++) {
                headers[i]=(KeyValuePair)headersVector.elementAt(i);
            }
        }
        // Always dispatched with false, whatever async was passed in.
        return dispatcher.get(false, keyValuePair, uri, headers, contentType, accept, target, callback);
    }
}
