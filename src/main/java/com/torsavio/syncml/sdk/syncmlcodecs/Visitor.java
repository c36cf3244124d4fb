/*
 * Declares one visit overload for each visitable command. Each accept calls visit(this), so the
 * overload is picked by the static type of the caller. Only the Sync overload may throw
 * OperationCancelledException, and the Get overload throws no checked exception.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import com.torsavio.syncml.sdk.OperationCancelledException;

import java.io.IOException;

public interface Visitor {
    void visit(SyncMLAdd add) throws IOException;

    void visit(SyncMLAlert alert) throws IOException;

    void visit(SyncMLDelete delete) throws IOException;

    void visit(SyncMLGet get);

    void visit(SyncMLMap map) throws IOException;

    void visit(SyncMLMove move) throws IOException;

    void visit(SyncMLReplace replace) throws IOException;

    void visit(SyncMLResult result) throws IOException;

    void visit(SyncMLStatus status) throws IOException;

    void visit(SyncMLSync sync) throws OperationCancelledException, IOException;
}
