/*
 * Value object for header credentials, compared by its type, format and data strings; none of them
 * are checked or decoded here.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

/**
 * Credentials of a header: authentication type (such as syncml:auth-basic), format of the data
 * (b64) and the credential data.
 */
public class SyncMLCred {
    private String type;
    private String format;
    private String data;

    public SyncMLCred() {
    }

    public final String getType() {
        return type;
    }

    public final void setType(String type) {
        this.type = type;
    }

    public final String getFormat() {
        return format;
    }

    public final void setFormat(String format) {
        this.format = format;
    }

    public final String getData() {
        return data;
    }

    public final void setData(String data) {
        this.data = data;
    }

    /**
     * Uses the same 31-based mix as SyncMLChal, over type, format and data; equal credentials
     * always share a hash because equals reads the same three fields.
     */
    @Override
    public int hashCode() {
        int result = 31 + (type == null ? 0 : type.hashCode());
        result = result * 31 + (format == null ? 0 : format.hashCode());
        return result * 31 + (data == null ? 0 : data.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof also rejects null; an instance of a subclass with the same three strings
        // counts as equal.
        if (!(obj instanceof SyncMLCred)) {
            return false;
        }
        SyncMLCred other = (SyncMLCred) obj;
        // A null field equals only null, so a credential with format b64 differs from the same
        // credential with a null format.
        return (type == null ? other.type == null : type.equals(other.type))
                && (format == null ? other.format == null : format.equals(other.format))
                && (data == null ? other.data == null : data.equals(other.data));
    }
}
