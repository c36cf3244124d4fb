/*
 * Value object for a server challenge, compared by its three strings: two challenges with the same
 * type, format and nonce are equal.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

/**
 * Authentication challenge of a Status: the type the server asks for, the format, and the nonce
 * for the next MD5 credentials.
 */
public class SyncMLChal {
    private String type;
    private String format;
    private String nextNonce;

    public SyncMLChal() {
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

    public final String getNextNonce() {
        return nextNonce;
    }

    public final void setNextNonce(String nextNonce) {
        this.nextNonce = nextNonce;
    }

    /**
     * Folds the three strings in with factor 31, with null counting as 0; since equals compares
     * the same fields, equal challenges always get the same hash. Example: with all fields null,
     * 31 becomes 31*31 = 961, and then 961*31 = 29791.
     */
    @Override
    public int hashCode() {
        int result = 31 + (type == null ? 0 : type.hashCode());
        result = result * 31 + (format == null ? 0 : format.hashCode());
        return result * 31 + (nextNonce == null ? 0 : nextNonce.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Uses instanceof rather than getClass, so it returns false for null, and a subclass
        // instance with the same strings counts as equal.
        if (!(obj instanceof SyncMLChal)) {
            return false;
        }
        SyncMLChal other = (SyncMLChal) obj;
        return (type == null ? other.type == null : type.equals(other.type))
                && (format == null ? other.format == null : format.equals(other.format))
                && (nextNonce == null ? other.nextNonce == null : nextNonce.equals(other.nextNonce));
    }
}
