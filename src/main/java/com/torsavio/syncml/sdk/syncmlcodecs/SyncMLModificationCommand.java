/*
 * Gives typed names to the inherited child list: addItem and getItems go straight to addChild and
 * getChildren, so items share that single ordered list.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import java.util.Vector;

/**
 * Add, Replace, Delete or Move inside a Sync; its children are the SyncMLItems it changes.
 */
public abstract class SyncMLModificationCommand extends SyncMLCommand {
    protected SyncMLModificationCommand() {
    }

    public final void addItem(SyncMLItem item) {
        addChild(item);
    }

    public final Vector getItems() {
        return getChildren();
    }
}
