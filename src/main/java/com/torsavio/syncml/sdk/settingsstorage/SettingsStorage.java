/*
 * Interface for a named key/value settings store. A caller opens a store by name, reads and writes
 * entries either as raw bytes or as Storable values, and closes it so the changes are kept. A
 * Storable is turned into bytes with its writeTo method and read back through readFrom on a copy
 * of the default value.
 */
package com.torsavio.syncml.sdk.settingsstorage;

import java.util.Enumeration;

/**
 * A named key/value store: open(name) selects the store, values are byte arrays or Storables,
 * and close persists the changes.
 */
public interface SettingsStorage {
    void open(String name) throws SettingsStorageException;

    void close() throws SettingsStorageException;

    void save() throws SettingsStorageException;

    void clear() throws SettingsStorageException;

    void delete(String name) throws SettingsStorageException;

    /**
     * Returns a copy of defaultValue filled from the stored bytes, or the plain copy when the name
     * is not stored.
     */
    Storable get(String name, Storable defaultValue) throws SettingsStorageException;

    byte[] get(String name) throws SettingsStorageException;

    /**
     * Stores the bytes of value under name; get(name, defaultValue) with a default of the same
     * type reads them back.
     */
    void set(String name, Storable value) throws SettingsStorageException;

    void set(String name, byte[] value) throws SettingsStorageException;

    Enumeration names() throws SettingsStorageException;
}
