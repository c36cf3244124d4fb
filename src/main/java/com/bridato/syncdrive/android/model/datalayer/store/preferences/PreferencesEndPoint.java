/*
 * Typed read, write and remove operations on a string-keyed preference store, with direct access
 * to the underlying SharedPreferences for anything the typed methods do not cover. Reads come in
 * two forms: with a caller-chosen default, or with the implementation's own default.
 */
package com.bridato.syncdrive.android.model.datalayer.store.preferences;

import android.content.SharedPreferences;

public interface PreferencesEndPoint {

    void putBoolean(String key, boolean value);

    void putInt(String key, int value);

    void setString(String key, String value);

    void putLong(String key, long value);

    void putString(String key, String value);

    SharedPreferences getSharedPreferences();

    boolean getBoolean(String key);

    int getInt(String key);

    int getInt(String key, int defaultVal);

    long getLong(String key, long defaultVal);

    String getString(String key);

    String getString(String key, String defaultVal);

    /**
     * Whether a value is stored under the key, whatever its type.
     */
    boolean hasPreference(String key);

    void remove(String key);

    void clear();
}
