package com.torsavio.syncml.sdk.syncmlcodecs;

import java.io.IOException;

/**
 * Map command; accept passes this to Visitor.visit(SyncMLMap), which may throw IOException.
 */
public class SyncMLMap extends SyncMLCommand implements VisitableElement {
    public SyncMLMap() {
        super();
    }

    @Override
    public final String getCommandName() {
        return "Map";
    }

    @Override
    public final void accept(Visitor visitor) throws IOException {
        visitor.visit(this);
    }
}
