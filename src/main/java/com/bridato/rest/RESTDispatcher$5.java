/*
 * Holds a GET request until it runs. The constructor records the request arguments, and
 * createOperation hands them to HttpManager.get when the operation runs. A RESTHttpCallback checks
 * the response against contentType under method GET.
 */
package com.bridato.rest;

import com.bridato.lcc.platform.HttpOperation;
import com.bridato.lcc.platform.KeyValuePair;

class RESTDispatcher$5
    extends RESTDispatcher$RESTOperationImpl
{

    final boolean secure;
    final KeyValuePair headers[];
    final String path;
    final KeyValuePair params[];
    final String contentType;
    final String accept;
    final Object body;
    final RESTCallback resultCallback;
    final RESTDispatcher restDispatcher;

    @Override
    public final HttpOperation createOperation()
    {
        return restDispatcher.httpManager.get(secure, headers, path, params, contentType,
                accept, body,
                new RESTDispatcher$RESTHttpCallback(restDispatcher, resultCallback, contentType, "GET"));
    }

    RESTDispatcher$5(RESTDispatcher dispatcher, RESTCallback callback, boolean secure,
            KeyValuePair headers[], String path, KeyValuePair params[], String contentType,
            String accept, Object body, RESTCallback resultCallback)
    {
        super(dispatcher, callback);
        restDispatcher = dispatcher;
        this.secure = secure;
        this.headers = headers;
        this.path = path;
        this.params = params;
        this.contentType = contentType;
        this.accept = accept;
        this.body = body;
        this.resultCallback = resultCallback;
    }
}
