/*
 * Shared base of every SyncML element: it keeps the id, LocURIs, NoResp flag, meta string and an
 * ordered list of children, and subclasses add only their own fields. equals and hashCode cover
 * all of these fields, including the children, so two trees compare equal only when their children
 * match element by element and in order. Because the class is compared with getClass, two elements
 * of different kinds never match.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import java.util.Vector;

/**
 * Base of every SyncML element: command id, source and target LocURIs, the NoResp flag, the
 * extended meta information (EMI) and the child elements in document order.
 */
public abstract class SyncMLCommand {
    /**
     * Zero until it is set; nothing here checks that ids are unique.
     */
    private int commandId;
    private String source;
    private String target;
    private boolean noResponse;
    private String meta;
    /**
     * Final, so the list is never replaced; getChildren hands out this live Vector.
     */
    private final Vector children = new Vector();

    protected SyncMLCommand() {
    }

    /** Element name of this command, such as "Add" or "Status". */
    public abstract String getCommandName();

    public final int getCommandId() {
        return commandId;
    }

    public final void setCommandId(int commandId) {
        this.commandId = commandId;
    }

    public final String getSource() {
        return source;
    }

    public final void setSource(String source) {
        this.source = source;
    }

    public final String getTarget() {
        return target;
    }

    public final void setTarget(String target) {
        this.target = target;
    }

    public final boolean isNoResponse() {
        return noResponse;
    }

    public final void setNoResponse(boolean noResponse) {
        this.noResponse = noResponse;
    }

    public String getMeta() {
        return meta;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

    public void addChild(SyncMLCommand child) {
        children.addElement(child);
    }

    public final Vector getChildren() {
        return children;
    }

    @Override
    public int hashCode() {
        // Starts from 31 + commandId and folds in each field with factor 31, using 1231 or 1237
        // for the boolean. Example: with commandId 1, nulls, false and no children, the steps give
        // 32, 992, 30752, 954549 and 29591019, and then 29591019*31 + 1 (the hash of an empty
        // Vector) = 917321590.
        int result = 31 + commandId;
        result = result * 31 + (source == null ? 0 : source.hashCode());
        result = result * 31 + (target == null ? 0 : target.hashCode());
        result = result * 31 + (noResponse ? 1231 : 1237);
        result = result * 31 + (meta == null ? 0 : meta.hashCode());
        return result * 31 + children.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The getClass check means an Add never equals a Delete that has the same fields, and it
        // keeps equals symmetric across subclasses.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        SyncMLCommand other = (SyncMLCommand) obj;
        // children.equals goes through the Vector in order and calls each child's own equals, so
        // the comparison recurses down the whole element tree.
        return commandId == other.commandId && noResponse == other.noResponse
                && equal(source, other.source) && equal(target, other.target)
                && equal(meta, other.meta) && children.equals(other.children);
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
