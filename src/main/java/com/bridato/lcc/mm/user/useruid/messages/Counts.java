/*
 * Requests the message counts for one user with an HTTP GET on the counts resource beneath that
 * user's messages. The constructor fixes the path template and the userUid value; getCounts builds
 * the URI from them, adds an Authorization header when an authorization string is produced for GET
 * on that URI, and passes the request to the RESTDispatcher, whose RESTOperation it returns.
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

public class Counts {
    private RESTDispatcher dispatcher;
    private HttpUtils httpUtils;
    private String username;
    private String password;
    private UriBuilder uriBuilder;
    private Hashtable pathParams;

    public Counts(RESTDispatcher dispatcher, HttpUtils httpUtils, String ROOT_URI, String username, String password, String userUid) {
        this.dispatcher = dispatcher;
        this.httpUtils = httpUtils;
        this.username = null;
        this.password = null;

        uriBuilder = new UriBuilder(httpUtils);
        uriBuilder.addPathSegment(ROOT_URI);
        uriBuilder.addPathSegment("user/{userUid}/messages");
        uriBuilder.addPathSegment("counts");
        // The key must match the {userUid} name in the template segment added above.
        pathParams = new Hashtable();
        pathParams.put("userUid", userUid);
    }
    
    public final RESTOperation getCounts(boolean synchronous, Object bodyPart,
    		                                    RESTCallback callback,
    		                                    String password,
    		                                    String ignored,
    		                                    String Accept) {
        Vector _paramList = new Vector();
        Vector _headerList = new Vector();
        
        // getCounts adds no query parameters, so this array remains null and both the
        // authorization builder and the dispatcher receive null.
        KeyValuePair[] _queryParams = null;
        if (_paramList.size() > 0) {
        	_queryParams = new KeyValuePair[_paramList.size()];
        	
        	for (int i = 0; i < _paramList.size(); i++) {
        		_queryParams[i] = (KeyValuePair) _paramList.elementAt(i);
        	}
        }

        String _URI = uriBuilder.buildUri(pathParams, null);
        // The authorization string is computed over the method name, URI and query array, so it
        // must use exactly the values later handed to dispatcher.get.
        String authString = httpUtils.buildAuthorization("GET", _URI, _queryParams, username, this.password);
        if (authString != null) {
            _headerList.addElement(new KeyValuePair("Authorization", authString));
        }
        
        // Null rather than an empty array when no Authorization header was added.
        KeyValuePair[] _headers = null;
        if (_headerList.size() > 0) {
        	_headers = new KeyValuePair[_headerList.size()];
        	
        	for (int i = 0; i < _headerList.size(); i++) {
        		_headers[i] = (KeyValuePair) _headerList.elementAt(i);
        	}
        }

        return dispatcher.get(false, _queryParams, _URI, _headers, Accept, password, bodyPart, callback);
    }
    
}
