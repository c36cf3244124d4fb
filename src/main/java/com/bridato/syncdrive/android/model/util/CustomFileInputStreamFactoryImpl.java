/*
 * Opens files as CustomFileInputStream objects, all tied to the one injected
 * StreamInputCollection, so that collection sees every stream this factory opens.
 */
package com.bridato.syncdrive.android.model.util;

import java.io.File;
import java.io.FileNotFoundException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Every stream opened here is registered with the one injected collection.
 */
@Singleton
public class CustomFileInputStreamFactoryImpl implements CustomFileInputStreamFactory {

    private final StreamInputCollection collection;

    @Inject
    public CustomFileInputStreamFactoryImpl(StreamInputCollection collection) {
        this.collection = collection;
    }

    @Override
    public final CustomFileInputStream create(File file) throws FileNotFoundException {
        return new CustomFileInputStream(collection, file);
    }
}
