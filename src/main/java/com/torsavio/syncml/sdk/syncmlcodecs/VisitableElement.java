/*
 * Lets a command hand itself to a Visitor; accept may throw cancellation or I/O exceptions.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import com.torsavio.syncml.sdk.OperationCancelledException;

import java.io.IOException;

public interface VisitableElement {
    void accept(Visitor visitor) throws OperationCancelledException, IOException;
}
