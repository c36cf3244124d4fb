/*
 * A file stream that keeps the StreamInputCollection aware of which streams are open. The
 * constructor registers the stream once the file is open, close unregisters it, and closeQuietly
 * only closes the file.
 */
package com.bridato.syncdrive.android.model.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Extends the {@link java.io.FileInputStream}. It registers itself with the
 * {@link StreamInputCollection} on creation and unregisters itself on close.
 */
public class CustomFileInputStream extends java.io.FileInputStream {

    private final StreamInputCollection collection;

    public CustomFileInputStream(StreamInputCollection collection, File file) throws FileNotFoundException {
        // super opens the file first, so a missing file throws before anything is registered with
        // the collection.
        super(file);
        this.collection = collection;
        this.collection.register(this);
    }

    @Override
    public void close() throws IOException {
        // Unregister first, so the collection drops this stream even if the underlying close throws.
        collection.unregister(this);
        super.close();
    }

    /**
     * Closes without unregistering, leaving the entry in the collection.
     */
    public final void closeQuietly() {
        try {
            super.close();
        } catch (IOException ignore) {
        }
    }
}
