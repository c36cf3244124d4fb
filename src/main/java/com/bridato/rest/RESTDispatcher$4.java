/*
 * Holds a POST of an LCCObject until it runs. Serialization happens inside createOperation, so an
 * IOException from it is thrown when the operation runs, and the base class passes it to
 * callback.onFailure. The resulting bytes go to HttpManager's byte-array post overload.
 */
package com.bridato.rest;

import com.bridato.lcc.LCCObject;
import com.bridato.lcc.platform.HttpOperation;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.serialization.LCCObjectInputStream;

import java.io.IOException;

class RESTDispatcher$4
    extends RESTDispatcher$RESTOperationImpl
{

    final LCCObject object;
    final boolean secure;
    final String path;
    final KeyValuePair headers[];
    final String contentType;
    final KeyValuePair params[];
    final String accept;
    final Object body;
    final RESTCallback resultCallback;
    final RESTDispatcher restDispatcher;

    @Override
    public final HttpOperation createOperation()
        throws IOException
    {
        // Builds the body with the dispatcher's parser factory, serializer and namespace. The
        // object is read at run time, so changes made to it after construction are included.
        byte data[] = new LCCObjectInputStream(restDispatcher.parserFactory, restDispatcher
                .serializer, restDispatcher.namespace, object).getData();
        // path fills both the third and the seventh argument and is also the type RESTHttpCallback
        // checks the response against. handleResponse rejects a null expected type with
        // IllegalArgumentException.
        return restDispatcher.httpManager.post(secure, data, path, headers,
                contentType, params, path, accept, body,
                new RESTDispatcher$RESTHttpCallback(restDispatcher, resultCallback, path, "POST"));

    }

    RESTDispatcher$4(RESTDispatcher dispatcher, RESTCallback callback, LCCObject object,
            boolean secure, String path, KeyValuePair headers[], String contentType,
            KeyValuePair params[], String accept, Object body,
            RESTCallback resultCallback)
    {
        super(dispatcher, callback);
        restDispatcher = dispatcher;
        this.object = object;
        this.secure = secure;
        this.path = path;
        this.headers = headers;
        this.contentType = contentType;
        this.params = params;
        this.accept = accept;
        this.body = body;
        this.resultCallback = resultCallback;
    }
}
