/*
 * Wraps one byte range of a file channel as a ChunkContentBody; the content length reported here
 * is the body's, i.e. the chunk length passed to the constructor.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.req;

import java.nio.channels.FileChannel;

import org.apache.http.entity.mime.content.ContentBody;

public class ContentCreateRequest extends ContentRequest {

    private String mimeType;

    private ContentBody body;

    public ContentCreateRequest(FileChannel channel, long offset, final int length) {
        body = new ChunkContentBody(channel, offset, length);
    }

    public final ContentBody getBody() {
        return this.body;
    }

    public final String getMimeType() {
        return this.mimeType;
    }

    /**
     * Also pushes the type into the body; the cast holds since the constructor is the only place
     * body is assigned.
     */
    public final void setMimeType(String mimeType) {
        this.mimeType = mimeType;
        ((ChunkContentBody)this.body).setMimeType(mimeType);
    }

    public final long getContentLength() {
        return this.body.getContentLength();
    }

}
