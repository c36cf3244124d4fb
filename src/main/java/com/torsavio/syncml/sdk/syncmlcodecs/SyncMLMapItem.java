/*
 * MapItem element with no fields of its own; only its command name differs.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

public class SyncMLMapItem extends SyncMLCommand {
    public SyncMLMapItem() {
        super();
    }

    @Override
    public final String getCommandName() {
        return "MapItem";
    }
}
