/*
 * Immutable, serializable record of one uploaded chunk: its index, content token and size, all set
 * once in the constructor.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.callback;

import java.io.Serializable;

/**
 * One uploaded chunk: its index in the file, the content token the server gave it and its size.
 * Persisted so that an interrupted upload resumes after the last stored chunk.
 */
public class TransportCallback$ChunkRef implements Serializable {

    /**
     * Fixed serial version, so stored chunk records stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    private final int index;
    private final String token;
    private final int size;

    public TransportCallback$ChunkRef(int index, String token, int size) {
        this.index = index;
        this.token = token;
        this.size = size;
    }

    public final int getIndex() {
        return index;
    }

    public final String getToken() {
        return token;
    }

    public final int getSize() {
        return size;
    }

    @Override
    public String toString() {
        // Debug form, for example ChunkRef{3, token, 1048576}.
        return "ChunkRef{" + index + ", " + token + ", " + size + "}";
    }
}
