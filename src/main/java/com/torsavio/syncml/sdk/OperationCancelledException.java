/*
 * Exception with the fixed message "operation cancelled" that reports OperationCancelledException
 * as its name through getName.
 */
package com.torsavio.syncml.sdk;

/**
 * Thrown by a progress listener or an interrupt requestor to stop the running operation.
 */
public class OperationCancelledException extends F1Exception {
    public OperationCancelledException() {
        super("operation cancelled");
    }

    @Override
    protected String getName() {
        return "OperationCancelledException";
    }
}
