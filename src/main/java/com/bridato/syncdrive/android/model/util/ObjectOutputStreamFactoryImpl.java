/*
 * Gives every stream it creates the same injected StreamOutputCollection. SneakyThrows lets the
 * IOException from the stream constructor, which writes the serialization header, propagate
 * without being declared.
 */
package com.bridato.syncdrive.android.model.util;

import java.io.OutputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import lombok.SneakyThrows;

@Singleton
public class ObjectOutputStreamFactoryImpl implements ObjectOutputStreamFactory {

    private final StreamOutputCollection collection;

    @Inject
    public ObjectOutputStreamFactoryImpl(StreamOutputCollection collection) {
        this.collection = collection;
    }
    @Override
    @SneakyThrows
    public final ObjectOutputStream create(OutputStream os) {
        return new ObjectOutputStream(collection, os);
    }
}
