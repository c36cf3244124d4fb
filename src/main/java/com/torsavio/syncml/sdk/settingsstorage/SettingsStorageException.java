/*
 * Failure of a settings storage or of a Storable's byte conversion; StorableInt and StorableLong
 * wrap their IOExceptions in it through the two-argument constructor.
 */
package com.torsavio.syncml.sdk.settingsstorage;

import com.torsavio.syncml.sdk.F1Exception;

/**
 * A settings storage could not be opened, read or written.
 */
public class SettingsStorageException extends F1Exception {
    public SettingsStorageException(String message) {
        super(message);
    }

    public SettingsStorageException(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    protected String getName() {
        return "SettingsStorageException";
    }
}
