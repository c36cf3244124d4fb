/*
 * Converts queue entries with Java serialization: toStream writes one object graph into the given
 * stream, and from reads it back from a record's bytes, so a stored class must still be loadable
 * and compatible when the queue is read.
 */
package com.welmerix.appenrich.android.sdk.queue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Stores queue entries with Java serialization.
 *
 * @param <T> the type of the entries
 */
public class SerializedConverter<T extends Serializable> implements FileObjectQueue.Converter<T> {

    @Override
    @SuppressWarnings("unchecked")
    public T from(byte[] bytes) throws IOException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
        try {
            return (T) in.readObject();
        } catch (ClassNotFoundException e) {
            // ClassNotFoundException is wrapped so callers deal only with IOException.
            throw new IOException("Unknown class in queue entry", e);
        } finally {
            in.close();
        }
    }

    @Override
    public void toStream(T entry, OutputStream bytes) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(entry);
        // ObjectOutputStream buffers its block data, so without flush the record could come out
        // short.
        out.flush();
    }
}
