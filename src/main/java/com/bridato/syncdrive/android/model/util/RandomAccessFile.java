package com.bridato.syncdrive.android.model.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Extends the {@link java.io.RandomAccessFile}. It registers itself with the
 * {@link StreamRandomAccessCollection} on creation and unregisters itself on close.
 */
public class RandomAccessFile extends java.io.RandomAccessFile {

    private final StreamRandomAccessCollection streamCollection;

    public RandomAccessFile(StreamRandomAccessCollection streamCollection, File file, String mode)
            throws FileNotFoundException {
        super(file, mode);
        this.streamCollection = streamCollection;
        this.streamCollection.register(this);
    }

    @Override
    public void close() throws IOException {
        // Unregister first, so the collection drops this file even if the underlying close throws.
        streamCollection.unregister(this);
        super.close();
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            close();
        } catch (IOException ignored) {
            // Ignored intentionally
        }
        super.finalize();
    }
}
