/*
 * F1Exception with a message and an optional cause that reports ConfigurationException through
 * getName; SyncDatabase throws it when the database cannot be opened, and SyncResult maps it to
 * code 14.
 */
package com.torsavio.syncml.sdk.configurator;

import com.torsavio.syncml.sdk.F1Exception;

/**
 * Raised when the stack is missing a part it needs (codec, database, settings).
 */
public class ConfigurationException extends F1Exception {
    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    protected String getName() {
        return "ConfigurationException";
    }
}
