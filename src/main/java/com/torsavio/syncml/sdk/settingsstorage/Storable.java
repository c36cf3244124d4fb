/*
 * Contract for values kept as bytes: writeTo and readFrom must use the same byte layout, so that a
 * value that is written reads back unchanged.
 */
package com.torsavio.syncml.sdk.settingsstorage;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * A value that a SettingsStorage keeps as bytes.
 */
public interface Storable {
    /** A new instance of the same type holding the same value. */
    Storable copy();

    void readFrom(DataInputStream in) throws SettingsStorageException;

    void writeTo(DataOutputStream out) throws SettingsStorageException;
}
