/*
 * Holds a POST of an in-memory byte array until it runs. It captures the bytes and request
 * options, and when run calls HttpManager's byte-array post overload with a RESTHttpCallback
 * expecting contentType under method POST.
 */
package com.bridato.rest;

import com.bridato.lcc.platform.HttpOperation;
import com.bridato.lcc.platform.KeyValuePair;

class RESTDispatcher$3
    extends RESTDispatcher$RESTOperationImpl
{

    final boolean secure;
    final byte bytes[];
    final String path;
    final String contentType;
    final KeyValuePair headers[];
    final String accept;
    final KeyValuePair params[];
    final String filename;
    final Object body;
    final RESTCallback resultCallback;
    final RESTDispatcher restDispatcher;

    @Override
    public final HttpOperation createOperation()
    {
        // path goes in the third slot, with contentType used instead when path is null; filename
        // and the other options are forwarded unchanged.
        return restDispatcher.httpManager.post(secure, bytes, path != null ? path : contentType,
                headers, accept, params, contentType, filename,
                body,
                new RESTDispatcher$RESTHttpCallback(restDispatcher, resultCallback, contentType, "POST"));
    }

    RESTDispatcher$3(RESTDispatcher dispatcher, RESTCallback callback, boolean secure,
            byte bytes[], String path, String contentType, KeyValuePair headers[], String accept,
            KeyValuePair params[], String filename, Object body, RESTCallback resultCallback)
    {
        // Both callbacks come from the same argument in RESTDispatcher.postBytes.
        super(dispatcher, callback);
        restDispatcher = dispatcher;
        this.secure = secure;
        this.bytes = bytes;
        this.path = path;
        this.contentType = contentType;
        this.headers = headers;
        this.accept = accept;
        this.params = params;
        this.filename = filename;
        this.body = body;
        this.resultCallback = resultCallback;
    }
}
