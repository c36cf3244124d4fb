/*
 * Move command built on SyncMLModificationCommand; accept sends it to visit(SyncMLMove), which may
 * throw IOException.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import java.io.IOException;

public class SyncMLMove extends SyncMLModificationCommand implements VisitableElement {
    public SyncMLMove() {
        super();
    }

    @Override
    public final String getCommandName() {
        return "Move";
    }

    @Override
    public final void accept(Visitor visitor) throws IOException {
        visitor.visit(this);
    }
}
