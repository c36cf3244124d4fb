/*
 * Boxed int that is written as four big-endian bytes through DataOutputStream.writeInt and read
 * back from the same four bytes.
 */
package com.torsavio.syncml.sdk.settingsstorage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An int kept in a SettingsStorage.
 */
public class StorableInt implements Storable {
    /**
     * Never null: only the constructor and readFrom assign it, and both build it from an int.
     */
    private Integer value;

    public StorableInt(int value) {
        this.value = Integer.valueOf(value);
    }

    public Integer getValue() {
        return value;
    }

    @Override
    public Storable copy() {
        // Returns a new instance, so calling readFrom on the copy leaves this one unchanged.
        return new StorableInt(value.intValue());
    }

    @Override
    public void readFrom(DataInputStream in) throws SettingsStorageException {
        try {
            value = Integer.valueOf(in.readInt());
        } catch (IOException e) {
            throw new SettingsStorageException("failed to read int", e);
        }
    }

    @Override
    public void writeTo(DataOutputStream out) throws SettingsStorageException {
        try {
            out.writeInt(value.intValue());
            // Flushing pushes the bytes on to the stream under the DataOutputStream, even when the
            // caller never flushes.
            out.flush();
        } catch (IOException e) {
            throw new SettingsStorageException("failed to write int", e);
        }
    }
}
