/*
 * Persistence contract for Config: save a whole Config or merge raw key-value pairs, and load it
 * back.
 */
package com.welmerix.appenrich.android.sdk.config;

import java.util.Map;

public interface ConfigStore {
    void store(Config config);

    void store(Map<String, String> m);

    Config load();
}
