/*
 * Creates each RandomAccessFile with the single injected StreamRandomAccessCollection, so each
 * file opened here registers with that collection on creation and unregisters on close.
 */
package com.bridato.syncdrive.android.model.util;

import java.io.File;
import java.io.FileNotFoundException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RandomAccessFileFactoryImpl implements RandomAccessFileFactory {

    private final StreamRandomAccessCollection streamCollection;

    @Inject
    public RandomAccessFileFactoryImpl(StreamRandomAccessCollection streamCollection) {
        this.streamCollection = streamCollection;
    }

    @Override
    public final RandomAccessFile open(File file, String mode) throws FileNotFoundException {
        // If opening fails, FileNotFoundException is thrown before registration runs.
        return new RandomAccessFile(streamCollection, file, mode);
    }
}
