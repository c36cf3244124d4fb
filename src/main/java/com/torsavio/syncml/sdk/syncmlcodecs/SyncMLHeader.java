/*
 * Holds the header values of one SyncML message: DTD version, session and message ids, credential,
 * source and target addresses, response address, location name, maximum message size and report
 * tags. The message id is stored as a string, and the int accessors convert it on every call.
 * equals and hashCode build on SyncMLCommand's own and cover the same fields in the same order,
 * from cred first to sessionId last. infoTags takes part in neither.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

public class SyncMLHeader extends SyncMLCommand {
    private int verDtd;
    private String sourceRef;
    private String sessionId;
    private String msgId;
    private int maxMsgSize;
    private SyncMLCred cred;
    private String targetUri;
    private String sourceUri;
    private String respUri;
    private String locName;
    private String infoTags;

    public SyncMLHeader() {
        super();
    }

    @Override
    public final String getCommandName() {
        return "SyncHdr";
    }

    public final int getVerDtd() {
        return this.verDtd;
    }

    public final void setVerDtd(int verDtd) {
        this.verDtd = verDtd;
    }

    /**
     * getMsgId and getMessageId read the same field; the string form keeps the exact text that was
     * set, such as "007", which getMessageId turns into 7.
     */
    public final String getMsgId() {
        return this.msgId;
    }

    public final void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public final String getSessionId() {
        return this.sessionId;
    }

    public final void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Parses on every call, so a null or non-numeric msgId such as "abc" makes Integer.parseInt
     * throw NumberFormatException instead of returning.
     */
    public final int getMessageId() {
        return Integer.parseInt(this.msgId);
    }

    /**
     * Overwrites msgId with the decimal text, so setMessageId(12) followed by getMsgId() gives
     * "12".
     */
    public final void setMessageId(int messageId) {
        this.msgId = Integer.toString(messageId);
    }

    /**
     * Report tags (SIRP, ERP) sent as extended meta information of the header.
     */
    public final String getInfoTags() {
        return this.infoTags;
    }

    public final void setInfoTags(String infoTags) {
        this.infoTags = infoTags;
    }

    public final int getMaxMsgSize() {
        return this.maxMsgSize;
    }

    public final void setMaxMsgSize(int maxMsgSize) {
        this.maxMsgSize = maxMsgSize;
    }

    public final SyncMLCred getCred() {
        return this.cred;
    }

    public final void setCred(SyncMLCred cred) {
        this.cred = cred;
    }

    public final String getSourceUri() {
        return this.sourceUri;
    }

    public final void setSourceUri(String sourceUri) {
        this.sourceUri = sourceUri;
    }

    public final void setTargetUri(String targetUri) {
        this.targetUri = targetUri;
    }

    public final String getRespUri() {
        return this.respUri;
    }

    public final void setRespUri(String respUri) {
        this.respUri = respUri;
    }

    public final String getLocName() {
        return this.locName;
    }

    public final void setLocName(String locName) {
        this.locName = locName;
    }

    public final String getSourceRef() {
        return this.sourceRef;
    }

    public final void setSourceRef(String sourceRef) {
        this.sourceRef = sourceRef;
    }

    /**
     * Uses the usual times-31 chain in the same field order as equals, with null fields counting
     * as 0, ints added as they are, and overflow wrapping. Example: with every field null or 0 and
     * a super hash h, the result is h multiplied by 31 ten times.
     */
    @Override
    public int hashCode() {
        int hash = super.hashCode();
        int prime = 31;
        int lastHash = 0;
        hash *= prime;
        int fieldHash = this.cred == null ? 0 : this.cred.hashCode();
        int result = (hash + fieldHash) * prime;
        fieldHash = this.locName == null ? 0 : this.locName.hashCode();
        result = (result + fieldHash) * prime;
        fieldHash = this.sourceUri == null ? 0 : this.sourceUri.hashCode();
        // Three steps in one: adds the hash of sourceUri, then maxMsgSize, then verDtd, and
        // multiplies by 31 after each.
        result = (((result + fieldHash) * prime + this.maxMsgSize) * prime + this.verDtd) * prime;
        fieldHash = this.sourceRef == null ? 0 : this.sourceRef.hashCode();
        result = (result + fieldHash) * prime;
        fieldHash = this.targetUri == null ? 0 : this.targetUri.hashCode();
        result = (result + fieldHash) * prime;
        fieldHash = this.respUri == null ? 0 : this.respUri.hashCode();
        result = (result + fieldHash) * prime;
        fieldHash = this.msgId == null ? 0 : this.msgId.hashCode();
        // Here fieldHash, not result, carries the running total; the hash of sessionId is then
        // added without another multiply.
        fieldHash = (fieldHash + result) * prime;
        if(this.sessionId != null) {
            lastHash = this.sessionId.hashCode();
        }

        return fieldHash + lastHash;
    }

    /**
     * The same object is equal at once. Otherwise SyncMLCommand's equals must pass and the runtime
     * classes must match exactly, so a subclass instance never equals a plain header. A null field
     * equals only null. Each difference is either returned at once or recorded in result, which is
     * never set back to true.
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
                SyncMLHeader other = (SyncMLHeader) obj;
                if(this.cred == null) {
                    if(other.cred != null) {
                        return false;
                    }
                }
                else if(!this.cred.equals(other.cred)) {
                    return false;
                }

                if(this.locName == null) {
                    if(other.locName != null) {
                        return false;
                    }
                }
                else if(!this.locName.equals(other.locName)) {
                    return false;
                }

                if(this.sourceUri == null) {
                    if(other.sourceUri != null) {
                        return false;
                    }
                }
                else if(!this.sourceUri.equals(other.sourceUri)) {
                    return false;
                }

                // An int mismatch only clears result and skips the rest of this else-if chain,
                // including sourceRef; the later comparisons still run, but the method can then
                // only return false.
                if(this.maxMsgSize != other.maxMsgSize) {
                    result = false;
                }
                else if(this.verDtd != other.verDtd) {
                    result = false;
                }
                else if(this.sourceRef == null) {
                    if(other.sourceRef != null) {
                        return false;
                    }
                }
                else if(!this.sourceRef.equals(other.sourceRef)) {
                    return false;
                }

                if(this.targetUri == null) {
                    if(other.targetUri != null) {
                        return false;
                    }
                }
                else if(!this.targetUri.equals(other.targetUri)) {
                    return false;
                }

                if(this.respUri == null) {
                    if(other.respUri != null) {
                        return false;
                    }
                }
                else if(!this.respUri.equals(other.respUri)) {
                    return false;
                }

                if(this.msgId == null) {
                    if(other.msgId != null) {
                        return false;
                    }
                }
                else if(!this.msgId.equals(other.msgId)) {
                    return false;
                }

                if(this.sessionId == null) {
                    if(other.sessionId == null) {
                        // When both sessionIds are null, result is returned as it stands, which is
                        // false if maxMsgSize or verDtd differed.
                        return result;
                    }

                    result = false;
                }
                else if(!this.sessionId.equals(other.sessionId)) {
                    result = false;
                }
            }
        }

        return result;
    }
}
