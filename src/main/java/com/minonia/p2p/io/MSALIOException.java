/*
 * Storage layer exception that keeps an underlying IOException as its cause.
 */
package com.minonia.p2p.io;

import java.io.IOException;

public class MSALIOException extends MSALException {
    public MSALIOException(IOException e) {
        super(e);
    }
}
