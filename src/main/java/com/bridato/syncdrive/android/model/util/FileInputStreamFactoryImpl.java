/*
 * Opens a file for reading by path, handing back a CustomFileInputStream built with the injected
 * StreamInputCollection; as a singleton, every stream it makes shares that one collection.
 */
package com.bridato.syncdrive.android.model.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The streams are registered with the injected collection, like those of the other factories.
 */
@Singleton
public class FileInputStreamFactoryImpl implements FileInputStreamFactory {

    private final StreamInputCollection collection;

    @Inject
    public FileInputStreamFactoryImpl(StreamInputCollection collection) {
        this.collection = collection;
    }

    @Override
    public final FileInputStream create(String path) throws FileNotFoundException {
        // Nothing is caught here, so any FileNotFoundException from opening the file reaches the
        // caller.
        return new CustomFileInputStream(collection, new File(path));
    }
}
