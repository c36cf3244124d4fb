/*
 * Java serialization stream that adds itself to a shared StreamOutputCollection once the
 * superclass constructor has written the stream header, and removes itself when closed. close()
 * throws IOException undeclared through SneakyThrows, and finalize() calls close() when the object
 * is collected. closeQuietly() closes the stream but leaves it registered.
 */
package com.bridato.syncdrive.android.model.util;

import java.io.IOException;
import java.io.OutputStream;

import lombok.SneakyThrows;

public class ObjectOutputStream extends java.io.ObjectOutputStream {

    private final StreamOutputCollection collection;

    public ObjectOutputStream(StreamOutputCollection collection, OutputStream os) throws IOException {
        super(os);
        this.collection = collection;
        this.collection.register(this);
    }

    @Override
    @SneakyThrows
    public void close() {
        // If super.close() throws, the unregister call is skipped.
        super.close();
        collection.unregister(this);
    }

    @SuppressWarnings("EmptyCatchBlock")
    @Override
    protected void finalize() throws Throwable {
        try {
            close();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception ignore) {
            // close() rethrows IOException unchecked
        }
        super.finalize();
    }

    public final void closeQuietly() {
        try {
            super.close();
        } catch (IOException ignore) {
        }
    }
}
