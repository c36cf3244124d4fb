/*
 * Buffered stream whose 16 KB buffer can serve a new source. setInput swaps the wrapped stream,
 * and resetBuffer empties the buffer and clears any mark without reallocating the array.
 */
package com.bridato.syncdrive.android.model.util;

import java.io.BufferedInputStream;
import java.io.InputStream;

public class BufferedBitmapInputStream extends BufferedInputStream {

    public BufferedBitmapInputStream(InputStream inputStream, int initSize) {
        // fixed buffer size, initSize is not used
        super(inputStream, 16 * 1024);
    }

    public final void setInput(InputStream inputStream) {
        in = inputStream;
    }

    public final void resetBuffer() {
        // reset to defaults
        count = 0;
        marklimit = 0;
        markpos = -1;
        pos = 0;
    }
}
