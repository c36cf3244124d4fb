/*
 * Gives every stream it creates the same injected StreamInputCollection. SneakyThrows lets the
 * IOException from the stream constructor, which reads the serialization header, propagate without
 * being declared.
 */
package com.bridato.syncdrive.android.model.util;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import lombok.SneakyThrows;

@Singleton
public class ObjectInputStreamFactoryImpl implements ObjectInputStreamFactory {

    private final StreamInputCollection collection;

    @Inject
    public ObjectInputStreamFactoryImpl(StreamInputCollection collection) {
        this.collection = collection;
    }
    @Override
    @SneakyThrows
    public final ObjectInputStream create(InputStream is) {
        return new ObjectInputStream(collection, is);
    }
}
