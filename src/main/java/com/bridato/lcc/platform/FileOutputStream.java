/*
 * Wraps an output stream as the library's file-stream type.
 */
package com.bridato.lcc.platform;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A local file opened for writing by the platform's FileStreamFactory.
 */
public class FileOutputStream extends FilterOutputStream {

    public FileOutputStream(OutputStream out) {
        super(out);
    }

    /**
     * Writes the whole slice in one call. FilterOutputStream's own version would write it one byte
     * at a time.
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }
}
