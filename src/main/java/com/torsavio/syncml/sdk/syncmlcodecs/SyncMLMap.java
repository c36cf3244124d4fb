/*
 * Map command whose entries live in the inherited child list: addItem passes each SyncMLMapItem to
 * addChild, and getItems returns the untyped Vector from getChildren.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import java.io.IOException;
import java.util.Vector;

public class SyncMLMap extends SyncMLCommand implements VisitableElement {
    public SyncMLMap() {
        super();
    }

    @Override
    public final String getCommandName() {
        return "Map";
    }

    public final void addItem(SyncMLMapItem item) {
        addChild(item);
    }

    public final Vector getItems() {
        return getChildren();
    }

    @Override
    public final void accept(Visitor visitor) throws IOException {
        visitor.visit(this);
    }
}
