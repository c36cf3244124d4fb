/*
 * Plain holder of one message body. The order of the commands in children is the order in which
 * they appear in the message.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import java.util.Vector;

/**
 * SyncBody: the commands of a message in order, the status for the header, and the Final flag,
 * which the core calls moreData (true means the message carries Final).
 */
public class SyncMLBody {
    /**
     * getChildren returns this live Vector itself, so anything added to it becomes part of the
     * body.
     */
    private final Vector children = new Vector();
    private SyncMLStatus status;
    /**
     * False by default, so a body never carries Final unless setMoreData(true) is called.
     */
    private boolean moreData;

    public SyncMLBody() {
    }

    public final void addChild(SyncMLCommand command) {
        children.addElement(command);
    }

    public final Vector getChildren() {
        return children;
    }

    /** The Status answering the header of the previous message (CmdRef 0). */
    public final SyncMLStatus getStatus() {
        return status;
    }

    public final void setStatus(SyncMLStatus status) {
        this.status = status;
    }

    public final boolean isMoreData() {
        return moreData;
    }

    public final void setMoreData(boolean moreData) {
        this.moreData = moreData;
    }
}
