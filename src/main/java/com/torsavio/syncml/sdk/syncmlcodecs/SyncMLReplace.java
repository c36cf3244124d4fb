/*
 * Replace command built on SyncMLModificationCommand; accept sends it to visit(SyncMLReplace),
 * which may throw IOException.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import java.io.IOException;

public class SyncMLReplace extends SyncMLModificationCommand implements VisitableElement {
    public SyncMLReplace() {
        super();
    }

    @Override
    public final String getCommandName() {
        return "Replace";
    }

    @Override
    public final void accept(Visitor visitor) throws IOException {
        visitor.visit(this);
    }
}
