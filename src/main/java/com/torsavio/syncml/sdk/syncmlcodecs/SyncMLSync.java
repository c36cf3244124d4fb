/*
 * Sync command for one datastore: it holds child commands, a change count, free memory, an item
 * count, a reference id and an ItemStats object created together with the command. Children must
 * implement VisitableElement. Only itemCount and numberOfChanges are added to the inherited
 * equality and hash.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import com.torsavio.syncml.sdk.OperationCancelledException;

import java.io.IOException;

public class SyncMLSync extends SyncMLCommand implements VisitableElement {
    private SyncMLSync$ItemStats itemStats;
    private int itemCount;
    private int numberOfChanges;
    private int freeMemory;
    private String referenceId;

    public SyncMLSync() {
        super();
        // Created once here with this as its owner. No setter replaces it, so getItemStats returns
        // the same object for the life of the command and counters set through it are kept.
        this.itemStats = new SyncMLSync$ItemStats(this);
    }

    @Override
    public final String getCommandName() {
        return "Sync";
    }

    /**
     * This is the only accept that declares OperationCancelledException, matching
     * visit(SyncMLSync), the one Visitor overload that throws it.
     */
    @Override
    public final void accept(Visitor visitor) throws OperationCancelledException, IOException {
        visitor.visit(this);
    }

    public final int getNumberOfChanges() {
        return this.numberOfChanges;
    }

    public final void setNumberOfChanges(int numberOfChanges) {
        this.numberOfChanges = numberOfChanges;
    }

    /**
     * Rejects any child that is not a VisitableElement with IllegalArgumentException before
     * anything is added: a SyncMLReplace or SyncMLMove passes, and a SyncMLItem or SyncMLMapItem
     * is refused.
     */
    @Override
    public final void addChild(SyncMLCommand command) {
        if(!(command instanceof VisitableElement)) {
            throw new IllegalArgumentException("element should implement VisitableElement interface");
        }

        super.addChild(command);
    }

    /**
     * Free memory of the datastore, 0 when unknown.
     */
    public final int getFreeMemory() {
        return this.freeMemory;
    }

    public final void setFreeMemory(int freeMemory) {
        this.freeMemory = freeMemory;
    }

    /**
     * Reference of the server-alerted sync this command belongs to, or null.
     */
    public final String getReferenceId() {
        return this.referenceId;
    }

    public final void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public final int getItemCount() {
        return this.itemCount;
    }

    public final void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    @Override
    public int hashCode() {
        // freeMemory, referenceId and itemStats are left out here and in equals. Example: a super
        // hash of 0, itemCount 2 and numberOfChanges 5 give 2*31 + 5 = 67.
        return (super.hashCode() * 31 + this.itemCount) * 31 + this.numberOfChanges;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = true;
        if(this != obj) {
            if(!super.equals(obj)) {
                result = false;
            }
            else if(this.getClass() != obj.getClass()) {
                result = false;
            }
            else {
                SyncMLSync other = (SyncMLSync) obj;
                if(this.itemCount != other.itemCount) {
                    return false;
                }

                if(this.numberOfChanges != other.numberOfChanges) {
                    return false;
                }
            }
        }

        return result;
    }

    public final SyncMLSync$ItemStats getItemStats() {
        return this.itemStats;
    }
}
