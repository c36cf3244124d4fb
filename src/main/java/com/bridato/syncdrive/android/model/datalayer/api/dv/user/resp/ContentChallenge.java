/*
 * Mutable holder of one server challenge: a token, a checksum and a byte range of the file given
 * as offset and length.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp;

/**
 * The server's request to prove possession of content: hash the given byte range of the file
 * together with the token.
 */
public class ContentChallenge {

    private String token;
    private String checksum;
    /**
     * Length and offset are longs and stay 0 until set, so an unset challenge names an empty range
     * at the start of the file.
     */
    private long length;
    private long offset;

    public final String getToken() {
        return token;
    }

    public final void setToken(String token) {
        this.token = token;
    }

    public final String getChecksum() {
        return checksum;
    }

    public final void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public final long getLength() {
        return length;
    }

    public final void setLength(long length) {
        this.length = length;
    }

    public final long getOffset() {
        return offset;
    }

    public final void setOffset(long offset) {
        this.offset = offset;
    }
}
