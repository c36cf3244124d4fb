/*
 * Holds a streaming PUT until it runs. It captures an InputStream, its length, a filename and
 * request options, and when run hands them to HttpManager's stream put overload. Response handling
 * goes through RESTHttpCallback with contentType and method PUT.
 */
package com.bridato.rest;

import com.bridato.lcc.platform.HttpOperation;
import com.bridato.lcc.platform.KeyValuePair;

import java.io.InputStream;

class RESTDispatcher$7
    extends RESTDispatcher$RESTOperationImpl
{

    final boolean secure;
    final InputStream stream;
    final int streamLength;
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
        // The third slot gets path, or contentType when path is null. RESTDispatcher.putStream
        // always builds this class with null headers, so the headers argument here is null on that
        // route.
        return restDispatcher.httpManager.put(secure, stream, streamLength, path != null ? path : contentType,
                headers, accept, params, contentType, filename,
                body, new RESTDispatcher$RESTHttpCallback(restDispatcher, resultCallback, contentType, "PUT"));
    }

    RESTDispatcher$7(RESTDispatcher dispatcher, RESTCallback callback, boolean secure,
            InputStream stream, int streamLength, String path, String contentType, KeyValuePair headers[],
            String accept, KeyValuePair params[], String filename, Object body,
            RESTCallback resultCallback)
    {
        super(dispatcher, callback);
        restDispatcher = dispatcher;
        this.secure = secure;
        this.stream = stream;
        this.streamLength = streamLength;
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
