/*
 * Deletes a user's messages of one given type with an HTTP DELETE on the purge resource under that
 * user's messages. The constructor fixes the path template and userUid; purgeByType checks its
 * type argument, sends it as the single type query parameter, adds an Authorization header
 * computed over DELETE, the URI and that parameter when one is produced, and returns the
 * dispatcher's RESTOperation.
 */
package com.bridato.lcc.mm.user.useruid.messages;

import com.bridato.http.HttpUtils;
import com.bridato.http.UriBuilder;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;

import java.util.Hashtable;
import java.util.Vector;

public class Purge {
    private RESTDispatcher dispatcher;
    private HttpUtils httpUtils;
    private String username;
    private String password;
    private UriBuilder uriBuilder;
    private Hashtable pathParams;

    public Purge(RESTDispatcher restDispatcher, HttpUtils httpUtils, String uri, String username, String password, String userUid) {
        super();
        this.dispatcher = restDispatcher;
        this.httpUtils = httpUtils;
        this.username = null;
        this.password = null;

        uriBuilder = new UriBuilder(httpUtils);
        uriBuilder.addPathSegment(uri);
        uriBuilder.addPathSegment("user/{userUid}/messages");
        uriBuilder.addPathSegment("purge");

        pathParams = new Hashtable();
    	pathParams.put("userUid", userUid);
    }
    
    public final RESTOperation purgeByType(boolean synchronous,
    			Object bodyPart, RESTCallback callback,
    			String password, String type, String Accept) {

    	// A null type is rejected before any request state is built, so the query array always
    	// holds exactly one pair, for example type=x.
    	if (type == null)
    		throw new IllegalArgumentException("Parameter String type is required and must not be null");
    	
        Vector _paramList = new Vector();
        Vector _headerList = new Vector();
        
        if (type != null)
        	_paramList.addElement(new KeyValuePair("type", type));
        
        KeyValuePair[] _queryParams = null;
        if (_paramList.size() > 0) {
        	_queryParams = new KeyValuePair[_paramList.size()];
        	
        	for (int i = 0; i < _paramList.size(); i++) {
        		_queryParams[i] = (KeyValuePair) _paramList.elementAt(i);
        	}
        }

        String _URI = uriBuilder.buildUri(pathParams, null);
        // Includes the type parameter, so the authorization string covers the query that is
        // actually sent.
        String authString = httpUtils.buildAuthorization("DELETE", _URI, _queryParams, username, this.password);
        if (authString != null) {
            _headerList.addElement(new KeyValuePair("Authorization", authString));
        }

        KeyValuePair[] _headers = null;
        if (_headerList.size() > 0) {
        	_headers = new KeyValuePair[_headerList.size()];
        	
        	for (int i = 0; i < _headerList.size(); i++) {
        		_headers[i] = (KeyValuePair) _headerList.elementAt(i);
        	}
        }

        return dispatcher.delete(false, _queryParams, _URI, _headers, Accept, password, bodyPart, callback);
    }
}
