/*
 * Turns an LCCObject into bytes with LCCObjectInputStream and sends them through HttpManager's
 * byte-array put overload. Serialization errors surface as an IOException from createOperation,
 * which the base class routes to callback.onFailure. Unlike the other operations, its fields are
 * not final.
 */
package com.bridato.rest;

import com.bridato.lcc.LCCObject;
import com.bridato.lcc.platform.HttpOperation;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.serialization.LCCObjectInputStream;

import java.io.IOException;

/**
 * PUT operation that serializes an LCCObject when it runs, built from the arguments of
 * RESTDispatcher.putObject.
 */
class RESTDispatcher$9
    extends RESTDispatcher$RESTOperationImpl
{

    LCCObject object;
    boolean secure;
    String path;
    KeyValuePair headers[];
    String contentType;
    KeyValuePair params[];
    String accept;
    String filename;
    Object body;
    RESTCallback resultCallback;
    RESTDispatcher restDispatcher;

    @Override
    public final HttpOperation createOperation()
        throws IOException
    {
        // The object is read when the operation runs, not when it is built, so changes made to it
        // in between are sent.
        byte data[] = new LCCObjectInputStream(restDispatcher.parserFactory, restDispatcher
                .serializer, restDispatcher.namespace, object).getData();
        // contentType is both the request mime type and the type handleResponse checks the reply
        // against under method PUT; it also fills the third slot when path is null.
        return restDispatcher.httpManager.put(secure, data, path != null ? path : contentType,
                headers, accept, params, contentType, filename, body,
                new RESTDispatcher$RESTHttpCallback(restDispatcher, resultCallback, contentType, "PUT"));

    }

    RESTDispatcher$9(RESTDispatcher dispatcher, RESTCallback callback, LCCObject object,
            boolean secure, KeyValuePair headers[], String accept, KeyValuePair params[],
            String contentType, String filename, Object body, RESTCallback resultCallback)
    {
        super(dispatcher, callback);
        restDispatcher = dispatcher;
        this.object = object;
        this.secure = secure;
        this.headers = headers;
        this.accept = accept;
        this.params = params;
        this.contentType = contentType;
        this.filename = filename;
        this.body = body;
        this.resultCallback = resultCallback;
    }
}
