/*
 * A java.io.FileOutputStream subclass that keeps the StreamOutputCollection informed of its open
 * streams. The three-argument constructor opens the file and then registers the stream, and the
 * other two constructors delegate to it. close unregisters and then closes. closeQuietly closes
 * without touching the collection, so that entry stays until something else removes it.
 */
package com.bridato.syncdrive.android.model.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Extends the {@link java.io.FileOutputStream}. It registers itself with the
 * {@link StreamOutputCollection} on creation and unregisters itself on close.
 */
public class FileOutputStream extends java.io.FileOutputStream {

    private final StreamOutputCollection collection;

    public FileOutputStream(StreamOutputCollection collection, File file) throws FileNotFoundException {
        // Opens with append false, which truncates any existing file.
        this(collection, file, false);
    }

    public FileOutputStream(StreamOutputCollection collection, File file, boolean append) throws FileNotFoundException {
        // The file is opened before registering, so a FileNotFoundException leaves nothing
        // registered.
        super(file, append);
        this.collection = collection;
        this.collection.register(this);
    }

    public FileOutputStream(StreamOutputCollection collection, String name) throws FileNotFoundException {
        this(collection, new File(name), false);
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
