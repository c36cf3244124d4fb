/*
 * Issues HTTP requests against one user's messages collection: deleteMessages sends a DELETE and
 * getMessages a GET to the same path. The constructor assembles the path template and the userUid
 * value once, and both methods reuse them on every call. Each method follows the same order:
 * collect query parameters in a Vector, copy them to an array, build the URI, compute an
 * authorization string over the method, URI and query array, add it as a header if one is
 * produced, and hand everything to the RESTDispatcher, returning its RESTOperation.
 */
package com.bridato.lcc.mm.user.useruid;

import com.bridato.http.HttpUtils;
import com.bridato.http.UriBuilder;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;

import java.util.Hashtable;
import java.util.Vector;

public class Messages {
    private RESTDispatcher dispatcher;
    private HttpUtils httpUtils;
    private String username;
    private String password;
    /**
     * Path template shared by both request methods; segments are appended in constructor order,
     * root first.
     */
    private UriBuilder uriBuilder;
    /**
     * Maps the template name userUid to the value given to the constructor; buildUri reads it on
     * every call.
     */
    private Hashtable pathParams;
    
    public Messages(RESTDispatcher dispatcher, HttpUtils httpUtils, String ROOT_URI, String username, String password, String userUid) {
        super();
        this.dispatcher = dispatcher;
        this.httpUtils = httpUtils;
        this.username = null;
        this.password = null;    
        
        uriBuilder = new UriBuilder(httpUtils);
    	uriBuilder.addPathSegment(ROOT_URI);
    	uriBuilder.addPathSegment("user/{userUid}");
    	uriBuilder.addPathSegment("messages");
    	
    	pathParams = new Hashtable();
        pathParams.put("userUid", userUid); 
    }
    
    public final RESTOperation deleteMessages(boolean synchronous, Object bodyPart,
    										     RESTCallback callback, String password,
        										 String[] messageId, String Accept) {
        Vector _paramList = new Vector();
        Vector _headerList = new Vector();
        
        // A null array adds no parameters; each element becomes its own messageId pair, so
        // {"a","b"} gives messageId=a then messageId=b, in array order.
        if (messageId != null) {
        	for (int i = 0; i < messageId.length; i++) {
        		_paramList.addElement(new KeyValuePair("messageId", messageId[i]));
        	}
        }

        // Stays null, not an empty array, when there are no parameters, and that null is what the
        // authorization builder and the dispatcher receive.
        KeyValuePair[] _queryParams = null;
        if (_paramList.size() > 0) {
        	_queryParams = new KeyValuePair[_paramList.size()];
        	
        	for (int i = 0; i < _paramList.size(); i++) {
        		_queryParams[i] = (KeyValuePair) _paramList.elementAt(i);
        	}
        }

        String _URI = uriBuilder.buildUri(pathParams, null);
        // Computed from the same URI and query array that are later passed to the dispatcher, so
        // it has to come after both are built.
        String authString = httpUtils.buildAuthorization("DELETE", _URI, _queryParams, username, this.password);
        // No Authorization header is added when the builder returns null, and _headers then stays
        // null as well.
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
    
    public final RESTOperation getMessages(
    										boolean synchronous, Object bodyPart,
    										RESTCallback callback, String password,
    										String ignored,
    										String[] type, String order,
    										String until, String since, String count,
    										String messageId,
    										String Accept) {

    	Vector _paramList = new Vector();
        Vector _headerList = new Vector();
        
        // Query order is fixed: each type value in array order, then order, until, since and
        // count, with nulls skipped; type {"x","y"} with count "10" yields type=x, type=y,
        // count=10.
        if (type != null) {
        	for (int i = 0; i < type.length; i++) {
        		_paramList.addElement(new KeyValuePair("type", type[i]));
        	}
        }
        
        if (order != null) {
        	_paramList.addElement(new KeyValuePair("order", order));
        }

        if (until != null) {
        	_paramList.addElement(new KeyValuePair("until", until));
        }
        
        if (since != null) {
        	_paramList.addElement(new KeyValuePair("since", since));
        }
        
        if (count != null) {
        	_paramList.addElement(new KeyValuePair("count", count));
        }

        KeyValuePair[] _queryParams = null;
        if (_paramList.size() > 0) {
        	_queryParams = new KeyValuePair[_paramList.size()];
        	
        	for (int i = 0; i < _paramList.size(); i++) {
        		_queryParams[i] = (KeyValuePair) _paramList.elementAt(i);
        	}
        }

        // Same path as deleteMessages; only the HTTP method and the query parameters differ.
        String _URI = uriBuilder.buildUri(pathParams, null);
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
