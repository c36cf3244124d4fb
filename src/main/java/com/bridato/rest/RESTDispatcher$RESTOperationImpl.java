/*
 * Serves as the base for REST operations that are built now and sent later. run builds the
 * HttpOperation through the subclass's createOperation, keeps it and runs it. execute cancels the
 * kept operation and does nothing before run has set it.
 */
package com.bridato.rest;

import com.bridato.lcc.platform.HttpOperation;

import java.io.IOException;

abstract class RESTDispatcher$RESTOperationImpl
    implements RESTOperation
{

    private RESTCallback callback;
    private HttpOperation operation;
    final RESTDispatcher dispatcher;

    @Override
    public final void execute()
    {
        if(operation != null)
        {
            operation.cancel();
        }
    }

    @Override
    public void run()
    {
        try
        {
            operation = createOperation();
            operation.run();
        }
        catch(Throwable throwable)
        {
            // Any Throwable, including an IOException from serialization, goes to
            // callback.onFailure instead of propagating.
            callback.onFailure(throwable);
        }
    }

    protected abstract HttpOperation createOperation()
        throws IOException;

    protected RESTDispatcher$RESTOperationImpl(RESTDispatcher restDispatcher,
            RESTCallback restCallback)
    {
        super();
        dispatcher = restDispatcher;
        callback = restCallback;
    }
}
