/*
 * Alert command whose code, anchors and maximum object size are kept as strings, exactly as they
 * were set, with no parsing or checking. All four fields stay null until they are set.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import java.io.IOException;

/**
 * Alert command: the alert code in data (such as 200 for a two-way sync or 224 to cancel), and
 * for a sync alert the anchors and the maximum object size of its item.
 */
public class SyncMLAlert extends SyncMLCommand implements VisitableElement {
    /**
     * Alert code as text, for example "200"; it is not checked against any list of known codes.
     */
    private String data;
    /**
     * Under the SyncML protocol, the last anchor names the previous sync and the next anchor names
     * the current one, so both sides can tell whether their records still match.
     */
    private String lastAnchor;
    private String nextAnchor;
    /**
     * Kept as a string, so it is not range-checked here.
     */
    private String maxObjSize;

    public SyncMLAlert() {
        super();
    }

    @Override
    public final String getCommandName() {
        return "Alert";
    }

    public final String getData() {
        return data;
    }

    public final void setData(String data) {
        this.data = data;
    }

    public final String getLastAnchor() {
        return lastAnchor;
    }

    public final void setLastAnchor(String lastAnchor) {
        this.lastAnchor = lastAnchor;
    }

    public final String getNextAnchor() {
        return nextAnchor;
    }

    public final void setNextAnchor(String nextAnchor) {
        this.nextAnchor = nextAnchor;
    }

    public final String getMaxObjSize() {
        return maxObjSize;
    }

    public final void setMaxObjSize(String maxObjSize) {
        this.maxObjSize = maxObjSize;
    }

    @Override
    public final void accept(Visitor visitor) throws IOException {
        // Final, so every alert reaches the SyncMLAlert overload of the visitor, whatever its
        // runtime type.
        visitor.visit(this);
    }
}
