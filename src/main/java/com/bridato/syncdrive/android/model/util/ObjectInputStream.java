/*
 * Java deserialization stream that adds itself to a shared StreamInputCollection once the
 * superclass constructor has read the stream header, and removes itself when closed. close()
 * throws IOException undeclared through SneakyThrows, and finalize() calls close() when the object
 * is collected. closeQuietly() closes the stream but leaves it registered.
 */
package com.bridato.syncdrive.android.model.util;

import java.io.IOException;
import java.io.InputStream;

import lombok.SneakyThrows;

public class ObjectInputStream extends java.io.ObjectInputStream {

    private final StreamInputCollection collection;

    public ObjectInputStream(StreamInputCollection collection, InputStream is) throws IOException {
        super(is);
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
