/*
 * Get command node; accept passes it to visit(SyncMLGet), the one Visitor overload that declares
 * no checked exception.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

public class SyncMLGet extends SyncMLCommand implements VisitableElement {
    public SyncMLGet() {
        super();
    }

    @Override
    public final String getCommandName() {
        return "Get";
    }

    @Override
    public final void accept(Visitor visitor) {
        visitor.visit(this);
    }
}
