package com.bridato.rest;

import com.bridato.lcc.LCCObject;
import com.bridato.lcc.platform.HttpOperation;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.serialization.LCCObjectInputStream;

import java.io.IOException;

/**
 * PUT operation that serializes an LCCObject; its fields are not final and the constructor sets
 * none of them.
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
        // Serialization runs inside run, so an IOException is reported through the failure
        // callback.
        byte data[] = new LCCObjectInputStream(restDispatcher.parserFactory, restDispatcher
                .serializer, restDispatcher.namespace, object).getData();
        return restDispatcher.httpManager.putBytes(secure, data, path != null ? path : contentType,
                headers, accept, params, contentType, filename, body,
                new RESTDispatcher$RESTHttpCallback(restDispatcher, resultCallback, contentType, "PUT"));

    }

    protected RESTDispatcher$9()
    {
        // Passes null dispatcher and callback, so a failure in run would throw instead of being
        // reported.
        super(null, null);
    }
}
