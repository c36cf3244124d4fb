/*
 * Wraps any input stream as the library's file-stream type, passing every read through unchanged.
 */
package com.bridato.lcc.platform;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * A local file opened for reading by the platform's FileStreamFactory.
 */
public class FileInputStream extends FilterInputStream {

    public FileInputStream(InputStream in) {
        super(in);
    }
}
