package com.bridato.syncdrive.android.model.datalayer.api.dv.user.req;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.apache.http.entity.mime.content.AbstractContentBody;

/**
 * Multipart body that streams one byte range of a file channel, so a large file can be uploaded in
 * chunks.
 */
public class ChunkContentBody extends AbstractContentBody {

    private FileChannel channel;

    private String mimeType;

    private String charset;

    private int contentLength;

    private long offset;

    private ChunkContentBody(FileChannel file, long off, final int len, final String mimeType,
            final String charset, final String transferEncoding) {
        super(mimeType);

        this.channel = file;
        this.mimeType = null;
        this.charset = null;
        this.contentLength = len;
        this.offset = off;
    }

    public ChunkContentBody(FileChannel file, long offset, final int length) {
        this(file, offset, length, "application/octet-stream", null, null);
    }

    public final void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * The type given through setMimeType, else the one the body was built with
     * (application/octet-stream).
     */
    @Override
    public final String getMimeType() {
        return this.mimeType != null ? this.mimeType : super.getMimeType();
    }

    @Override
    public final String getCharset() {
        return this.charset;
    }

    @Override
    public final long getContentLength() {
        return this.contentLength;
    }

    @Override
    public final String getTransferEncoding() {
        return "binary";
    }

    /**
     * A chunk has no file name of its own.
     */
    @Override
    public final String getFilename() {
        return null;
    }

    @Override
    public final void writeTo(final OutputStream out) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }

        int totalRead = 0;
        int read = 0;

        // Reads start at the chunk's offset, so each call re-sends the same byte range from the
        // start of the chunk.
        channel.position(offset);
        ByteBuffer in = ByteBuffer.allocate(4096);
        // Limit the buffer so that no more than the chunk length is read.
        if (contentLength < 4096) {
            in.limit(contentLength);
        }

        // A limit of at most 4096 (one buffer) keeps the loop from reading past the chunk, so the
        // last read is trimmed to what remains. For example, with length 10000 the reads are 4096,
        // 4096, then 1808.
        while ((read = channel.read(in)) > 0) {
            totalRead += read;
            out.write(in.array(), 0, read);
            in.clear();

            // Stops once exactly the chunk length is written. A read of zero or less (end of file)
            // also ends the loop, so fewer bytes than getContentLength() may be written.
            if (contentLength == totalRead) {
                break;
            }

            if (contentLength - totalRead <= 4096) {
                in.limit(contentLength - totalRead);
            }
        }

        out.flush();
    }

}
