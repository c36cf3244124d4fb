package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.database.DatabaseException;

/**
 * Implements the templates for asynchronous operations.
 */
abstract class ClientCoreImpl$AsynchronousCallback implements Runnable {
    /**
     * Base for work that runs on its own thread; the caller polls done and then reads failure.
     */
    final ClientCoreImpl owner;
    boolean done;
    Exception failure;

    ClientCoreImpl$AsynchronousCallback(ClientCoreImpl impl) {
        owner = impl;
        done = false;

        failure = null;
    }

    /**
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        // Any exception from execute is kept in failure, and done is always set, so the waiting
        // loop ends.
        done = false;
        try {
            execute();
        } catch(Exception ex){
            failure = ex;
        }finally{
            done = true;
        }
    }

    /**
     * Actually performs the operation.  The run() method will set the failure
     * message to the exception that this method throws, and will set done to
     * true.
     */
    public abstract void execute() throws OperationCancelledException, SynchronizationException, DatabaseException;
}
