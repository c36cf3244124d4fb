/*
 * The item list comes from SyncMLModificationCommand; this class adds only the element name and
 * the visitor hook, and both are final so that subclasses cannot change them.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import java.io.IOException;

/**
 * Add command; accept passes this to Visitor.visit(SyncMLAdd).
 */
public class SyncMLAdd extends SyncMLModificationCommand implements VisitableElement {
    public SyncMLAdd() {
        super();
    }

    @Override
    public final String getCommandName() {
        return "Add";
    }

    @Override
    public final void accept(Visitor visitor) throws IOException {
        visitor.visit(this);
    }
}
