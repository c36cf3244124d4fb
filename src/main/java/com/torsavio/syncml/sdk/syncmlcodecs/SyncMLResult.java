/*
 * Results command that keeps everything from SyncMLDevInfo and adds the message and command refs
 * it answers; both refs are added to the inherited equality and hash.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import java.io.IOException;

public class SyncMLResult extends SyncMLDevInfo implements VisitableElement {
    private int msgRef;
    private int cmdRef;

    public SyncMLResult() {
        super();
    }

    public final int getMsgRef() {
        return this.msgRef;
    }

    public final void setMsgRef(int msgRef) {
        this.msgRef = msgRef;
    }

    public final int getCmdRef() {
        return this.cmdRef;
    }

    public final void setCmdRef(int cmdRef) {
        this.cmdRef = cmdRef;
    }

    @Override
    public final String getCommandName() {
        return "Results";
    }

    @Override
    public final void accept(Visitor visitor) throws IOException {
        visitor.visit(this);
    }

    @Override
    public int hashCode() {
        // Example: a super hash of 1, cmdRef 2 and msgRef 3 give (1*31 + 2)*31 + 3 = 1026.
        return (super.hashCode() * 31 + this.cmdRef) * 31 + this.msgRef;
    }

    /**
     * Equal only if the inherited equals passes, the runtime classes match and both refs are the
     * same; if either ref differs, false is returned at once.
     */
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
                SyncMLResult other = (SyncMLResult) obj;
                if(this.cmdRef != other.cmdRef) {
                    return false;
                }

                if(this.msgRef != other.msgRef) {
                    return false;
                }
            }
        }

        return result;
    }
}
