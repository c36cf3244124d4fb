/*
 * Holds a HEAD request until it runs. It stores the request arguments and, when run, calls
 * HttpManager.head with a RESTHttpCallback that expects contentType under method HEAD.
 */
package com.bridato.rest;

import com.bridato.lcc.platform.HttpOperation;
import com.bridato.lcc.platform.KeyValuePair;

class RESTDispatcher$11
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
        return restDispatcher.httpManager.head(secure, headers, path, params, contentType, accept,
                body,
                new RESTDispatcher$RESTHttpCallback(restDispatcher, resultCallback, contentType, "HEAD"));
    }

    RESTDispatcher$11(RESTDispatcher dispatcher, RESTCallback callback, boolean secure,
            KeyValuePair headers[], String path, KeyValuePair params[], String contentType,
            String accept, Object body, RESTCallback resultCallback)
    {
        // RESTDispatcher.head passes null for headers and params, so both fields are null whenever
        // this class is built through it. Failures while building or running go to the base-class
        // callback.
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
