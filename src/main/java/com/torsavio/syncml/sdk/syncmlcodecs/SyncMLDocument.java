/*
 * Pairs one header with one body. Both start as null and are never created here, so a new document
 * has neither until setHeader and setBody are called.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

/**
 * One SyncML message: header and body.
 */
public class SyncMLDocument {
    private SyncMLHeader header;
    private SyncMLBody body;

    public SyncMLDocument() {
    }

    public final SyncMLHeader getHeader() {
        return header;
    }

    public final void setHeader(SyncMLHeader header) {
        this.header = header;
    }

    public final SyncMLBody getBody() {
        return body;
    }

    public final void setBody(SyncMLBody body) {
        this.body = body;
    }
}
