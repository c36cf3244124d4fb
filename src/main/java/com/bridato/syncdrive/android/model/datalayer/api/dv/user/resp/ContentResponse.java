/*
 * Holder, filled through setters, of one content item from a DV answer; the content token and
 * checksum stay null and the size stays 0 until set.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp;

/**
 * Content stored in DV: its token, checksum and size.
 */
public class ContentResponse {

    private String contentToken;
    private String checksum;
    private long size;

    public final String getContentToken() {
        return contentToken;
    }

    public final void setContentToken(String contentToken) {
        this.contentToken = contentToken;
    }

    public final String getChecksum() {
        return checksum;
    }

    public final void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public final long getSize() {
        return size;
    }

    public final void setSize(long size) {
        this.size = size;
    }
}
