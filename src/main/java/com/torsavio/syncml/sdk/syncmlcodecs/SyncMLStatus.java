/*
 * Status command that answers an earlier command: status code, message and command refs, target
 * and source refs, the name of the answered command, free-form data and an optional challenge.
 * equals and hashCode build on SyncMLCommand's and cover chal, targetRef, msgRef, statusCode, data
 * and sourceRef in that order. cmdRef and command are not compared, so two statuses that differ
 * only in these are equal.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import java.io.IOException;

public class SyncMLStatus extends SyncMLCommand implements VisitableElement {
    private String data;
    private String sourceRef;
    private int statusCode;
    private SyncMLChal chal;
    private int msgRef;
    private String targetRef;
    private int cmdRef;
    private String command;

    public SyncMLStatus() {
        super();
    }

    @Override
    public final String getCommandName() {
        return "Status";
    }

    public final String getData() {
        return this.data;
    }

    public final void setData(String data) {
        this.data = data;
    }

    public final String getSourceRef() {
        return this.sourceRef;
    }

    public final void setSourceRef(String sourceRef) {
        this.sourceRef = sourceRef;
    }

    public final int getStatusCode() {
        return this.statusCode;
    }

    public final void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public final int getMsgRef() {
        return this.msgRef;
    }

    public final void setMsgRef(int msgRef) {
        this.msgRef = msgRef;
    }

    public final String getTargetRef() {
        return this.targetRef;
    }

    public final void setTargetRef(String targetRef) {
        this.targetRef = targetRef;
    }

    /**
     * Id of the command this status answers; 0 answers the header.
     */
    public final int getCmdRef() {
        return this.cmdRef;
    }

    public final void setCmdRef(int cmdRef) {
        this.cmdRef = cmdRef;
    }

    /**
     * Name of the command this status answers, such as "Add".
     */
    public final String getCommand() {
        return this.command;
    }

    public final void setCommand(String command) {
        this.command = command;
    }

    public final SyncMLChal getChal() {
        return this.chal;
    }

    public final void setChal(SyncMLChal chal) {
        this.chal = chal;
    }

    /**
     * visit(SyncMLStatus) is the overload chosen here, also for a SyncMLStatusAlert, because this
     * final method is inherited and the static type of this is SyncMLStatus.
     */
    @Override
    public final void accept(Visitor visitor) throws IOException {
        visitor.visit(this);
    }

    /**
     * Uses a times-31 chain and reuses the local hash for each nullable string. Example: a super
     * hash of 0, msgRef 1, statusCode 200 and everything else null give ((1*31 + 200)*31)*31 =
     * 221991.
     */
    @Override
    public int hashCode() {
        int hash = super.hashCode();
        int prime = 31;
        int lastHash = 0;
        hash *= prime;
        int result = this.chal == null ? 0 : this.chal.hashCode();
        result = (hash + result) * prime;
        if(this.targetRef == null) {
            hash = 0;
        }
        else {
            hash = this.targetRef.hashCode();
        }

        // Adds the hash of targetRef, then msgRef, then statusCode, and multiplies by 31 after
        // each.
        result = (((result + hash) * prime + this.msgRef) * prime + this.statusCode) * prime;
        if(this.data == null) {
            hash = 0;
        }
        else {
            hash = this.data.hashCode();
        }

        hash = (result + hash) * prime;
        if(this.sourceRef != null) {
            lastHash = this.sourceRef.hashCode();
        }

        return hash + lastHash;
    }

    /**
     * The same object returns true. Otherwise SyncMLCommand's equals must pass and the classes
     * must match exactly, so a SyncMLStatusAlert never equals a plain SyncMLStatus. A null string
     * or a null chal equals only null.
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
                SyncMLStatus other = (SyncMLStatus) obj;
                if(this.chal == null) {
                    if(other.chal != null) {
                        return false;
                    }
                }
                else if(!this.chal.equals(other.chal)) {
                    return false;
                }

                if(this.targetRef == null) {
                    if(other.targetRef != null) {
                        return false;
                    }
                }
                else if(!this.targetRef.equals(other.targetRef)) {
                    return false;
                }

                // A mismatch in msgRef or statusCode only clears result and skips the data check;
                // control then falls through to sourceRef, after which false is returned.
                if(this.msgRef != other.msgRef) {
                    result = false;
                }
                else if(this.statusCode != other.statusCode) {
                    result = false;
                }
                else if(this.data == null) {
                    if(other.data != null) {
                        return false;
                    }
                }
                else if(!this.data.equals(other.data)) {
                    return false;
                }

                if(this.sourceRef == null) {
                    if(other.sourceRef == null) {
                        // When both sourceRefs are null, result is returned as it stands, which is
                        // false if msgRef or statusCode differed.
                        return result;
                    }

                    result = false;
                }
                else if(!this.sourceRef.equals(other.sourceRef)) {
                    result = false;
                }
            }
        }

        return result;
    }
}
