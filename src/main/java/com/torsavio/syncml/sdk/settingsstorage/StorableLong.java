/*
 * Nullable boxed long that is written as eight big-endian bytes. readFrom always produces a
 * non-null value, so a null that was stored comes back as 0L.
 */
package com.torsavio.syncml.sdk.settingsstorage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A long kept in a SettingsStorage; a new instance without value reads as null until filled.
 */
public class StorableLong implements Storable {
    /**
     * Null until it is set by the value constructor, by setValue or by readFrom.
     */
    private Long value;

    public StorableLong() {
    }

    public StorableLong(Long value) {
        this.value = value;
    }

    public Long getValue() {
        return value;
    }

    public void setValue(Long value) {
        this.value = value;
    }

    @Override
    public Storable copy() {
        // Shares the same Long reference; Long is immutable, so the copy and the original cannot
        // change each other through it.
        return new StorableLong(value);
    }

    @Override
    public void readFrom(DataInputStream in) throws SettingsStorageException {
        try {
            value = Long.valueOf(in.readLong());
        } catch (IOException e) {
            throw new SettingsStorageException("failed to read long", e);
        }
    }

    /**
     * A null value is stored as 0.
     */
    @Override
    public void writeTo(DataOutputStream out) throws SettingsStorageException {
        try {
            out.writeLong(value != null ? value.longValue() : 0L);
            // Flushing pushes all eight bytes on to the underlying stream before the method
            // returns.
            out.flush();
        } catch (IOException e) {
            throw new SettingsStorageException("failed to write long", e);
        }
    }
}
