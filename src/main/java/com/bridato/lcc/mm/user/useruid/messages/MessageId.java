/*
 * Fetches a single message of one user with an HTTP GET. The path template ends in a {messageId}
 * segment, and the constructor stores both the userUid and messageId values in pathParams, so each
 * instance is bound to one message. getMessage builds the URI from that template, adds an
 * Authorization header only when an authorization string is produced, and returns the
 * RESTOperation from the dispatcher.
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

public class MessageId {
    private RESTDispatcher dispatcher;
    private HttpUtils httpUtils;
    private String username;
    private String password;
    private UriBuilder uriBuilder;
    private Hashtable pathParams;
    
    public MessageId(RESTDispatcher dispatcher, HttpUtils httpUtils, String ROOT_URI, String username, String password, String userUid, String messageId) {
        super();
        this.dispatcher = dispatcher;
        this.httpUtils = httpUtils;
        this.username = null;
        this.password = null;    
        
        uriBuilder = new UriBuilder(httpUtils);
    	uriBuilder.addPathSegment(ROOT_URI);
    	uriBuilder.addPathSegment("user/{userUid}/messages");
    	uriBuilder.addPathSegment("{messageId}");
    	
    	// Both keys must match the names in braces in the template segments added above.
    	pathParams = new Hashtable();
        pathParams.put("userUid", userUid); 
        pathParams.put("messageId", messageId);
    }
    
    public final RESTOperation getMessage(
    										boolean synchronous, Object bodyPart,
    										RESTCallback callback,
    										String password,
    										String ignored,
    										String Accept) {

    	Vector _paramList = new Vector();
        Vector _headerList = new Vector();
        
        KeyValuePair[] _queryParams = null;
        if (_paramList.size() > 0) {
        	_queryParams = new KeyValuePair[_paramList.size()];
        	
        	for (int i = 0; i < _paramList.size(); i++) {
        		_queryParams[i] = (KeyValuePair) _paramList.elementAt(i);
        	}
        }

        // Built on each call from the same template and values, so repeated calls target the same
        // message.
        String _URI = uriBuilder.buildUri(pathParams, null);
        // Uses the same URI and query array that are passed to dispatcher.get below, so the
        // authorization covers the request actually sent.
        String authString = httpUtils.buildAuthorization("GET", _URI, _queryParams, username, this.password);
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

    	return dispatcher.get(false, _queryParams, _URI, _headers, Accept, password, bodyPart, callback);

    }
    
}
