/*
 * ByteArrayOutputStream that exposes its internal array and a fixed 16 KB read buffer, so callers
 * can decode in place without copying, and that can drop an oversized array before reuse.
 */
package com.bridato.syncdrive.android.model.thumbnails;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ReusableByteArrayOutputStream extends ByteArrayOutputStream {

    private byte[] readBuffer;

    public ReusableByteArrayOutputStream() {
        super();
        readBuffer = new byte[16 * 1024];
    }

    /**
     * Returns the live array; only the first size() bytes are valid.
     */
    public final byte[] getBuffer() {
        return buf;
    }

    final void shrinkAndReset() {
        // Arrays over 256 KB are replaced by a 32-byte one so a pooled instance doesn't keep a
        // large allocation.
        if (null != buf && buf.length > 256 * 1024)
            buf = new byte[32];

        reset();
    }

    /**
     * Reads in 16 KB chunks until end of stream and returns the total byte count; it does not
     * close src.
     */
    public final int copyFrom(InputStream src) throws IOException {
        int copied = 0;
        while (true) {
            int copyCount = src.read(readBuffer);
            if (-1 != copyCount) {
                write(readBuffer, 0, copyCount);
                copied += copyCount;
            } else
                break;

        }
        return copied;
    }

    public final byte[] getReadBuffer() {
        return readBuffer;
    }

}
