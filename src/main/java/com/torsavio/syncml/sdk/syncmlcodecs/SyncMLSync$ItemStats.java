/*
 * Item counters kept by a SyncMLSync, one object per sync, read and written only through plain
 * getters and setters.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

/**
 * Counters for added, replaced, deleted, moved and failed items, all starting at 0. The setters
 * overwrite values rather than add to them.
 */
public class SyncMLSync$ItemStats {
    /**
     * The SyncMLSync passed to the constructor; SyncMLSync passes itself when it creates its
     * stats, and this reference never changes.
     */
    final SyncMLSync owner;
    private int failed;
    private int deleted;
    private int replaced;
    private int added;
    private int moved;

    public SyncMLSync$ItemStats(SyncMLSync sync) {
        super();
        this.owner = sync;
        // The explicit zeroing repeats the int default. The setters can later store any value,
        // including negative ones, because nothing here checks ranges.
        this.added = 0;
        this.deleted = 0;
        this.replaced = 0;
        this.failed = 0;
        this.moved = 0;
    }

    public final int getAdded() {
        return this.added;
    }

    public final int getDeleted() {
        return this.deleted;
    }

    public final int getReplaced() {
        return this.replaced;
    }

    public final int getMoved() {
        return this.moved;
    }

    public final void setMoved(int moved) {
        this.moved = moved;
    }

    public final int getFailed() {
        return this.failed;
    }

    public final void setAdded(int added) {
        this.added = added;
    }

    public final void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public final void setReplaced(int replaced) {
        this.replaced = replaced;
    }

    public final void setFailed(int failed) {
        this.failed = failed;
    }
}
