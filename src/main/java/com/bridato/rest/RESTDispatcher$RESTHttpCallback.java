/*
 * Adapts HttpManager's callback to a RESTCallback. A response is converted by
 * RESTDispatcher.handleResponse using the stored expected type and method, and either the result
 * or the error is forwarded.
 */
package com.bridato.rest;

import com.bridato.lcc.platform.HttpCallback;
import com.bridato.lcc.platform.HttpResponse;

class RESTDispatcher$RESTHttpCallback
    implements HttpCallback
{

    private RESTCallback callback;
    private String expectedType;
    private String method;
    final RESTDispatcher dispatcher;

    public RESTDispatcher$RESTHttpCallback(RESTDispatcher restDispatcher,
            RESTCallback restCallback, String type, String httpMethod)
    {
        super();
        dispatcher = restDispatcher;
        callback = restCallback;
        expectedType = type;
        method = httpMethod;
    }

    @Override
    public final void onResponse(HttpResponse httpresponse)
    {
        try
        {
            RESTResponse restresponse = dispatcher.handleResponse(httpresponse, expectedType, method);
            callback.onSuccess(restresponse);
        }
        catch (RESTException e) {
            // Only RESTException is caught here, so an IllegalArgumentException for a null
            // expected type propagates out of onResponse.
            callback.onFailure(e);
        }
    }

    @Override
    public final void onError(Throwable throwable)
    {
        callback.onFailure(throwable);
    }
}
