/*
 * Delete command: the items it removes are its children, inherited from SyncMLModificationCommand,
 * and the final accept sends every delete to Visitor.visit(SyncMLDelete).
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import java.io.IOException;

/**
 * Delete command; accept passes this to Visitor.visit(SyncMLDelete).
 */
public class SyncMLDelete extends SyncMLModificationCommand implements VisitableElement {
    public SyncMLDelete() {
        super();
    }

    @Override
    public final String getCommandName() {
        return "Delete";
    }

    @Override
    public final void accept(Visitor visitor) throws IOException {
        visitor.visit(this);
    }
}
