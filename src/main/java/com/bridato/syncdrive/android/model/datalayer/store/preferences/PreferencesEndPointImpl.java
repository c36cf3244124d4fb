/*
 * Implements the preference store on one private SharedPreferences file named by the injected
 * application label. Every method looks the file up again through getSharedPreferences. Each write
 * opens its own editor and calls commit, so the change is written before the method returns and
 * nothing is batched across calls. Single-argument getters fall back to false, 0 or an empty
 * string when the key is missing.
 */
package com.bridato.syncdrive.android.model.datalayer.store.preferences;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Singleton
public class PreferencesEndPointImpl implements PreferencesEndPoint {

    private final Context context;

    /**
     * Used as the preferences file name, so every instance built with the same label reads and
     * writes the same store.
     */
    private final String applicationLabel;

    @Inject
    public PreferencesEndPointImpl(Context context,
            @Named("applicationLabel") String applicationLabel) {
        this.context = context;
        this.applicationLabel = applicationLabel;
    }

    @Override
    @SuppressLint("CommitPrefEdits")
    public final void putBoolean(String key, boolean value) {
        SharedPreferences preferences = getSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        // commit runs synchronously on the calling thread, unlike apply, so the value is already
        // persisted when this returns.
        editor.commit();
    }

    @Override
    @SuppressLint("CommitPrefEdits")
    public final void putInt(String key, int value) {
        SharedPreferences preferences = getSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Behaves exactly like putString, down to the synchronous commit.
     */
    @Override
    public final void setString(String key, String value) {
        SharedPreferences preferences = getSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    @Override
    @SuppressLint("CommitPrefEdits")
    public final void putLong(String key, long value) {
        SharedPreferences preferences = getSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    @Override
    @SuppressLint("CommitPrefEdits")
    public final void putString(String key, String value) {
        SharedPreferences preferences = getSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    @Override
    public final SharedPreferences getSharedPreferences() {
        // MODE_PRIVATE limits the file to this app; the same label always yields the same file.
        return context.getSharedPreferences(applicationLabel, Context.MODE_PRIVATE);
    }

    @Override
    public final boolean getBoolean(String key) {
        // Returns false both for a stored false and for a missing key; use hasPreference to tell
        // them apart.
        return getSharedPreferences().getBoolean(key, false);
    }

    @Override
    public final int getInt(String key) {
        // As with SharedPreferences, reading a key that was stored as another type throws
        // ClassCastException.
        return getSharedPreferences().getInt(key, 0);
    }

    @Override
    public final int getInt(String key, int defaultVal) {
        return getSharedPreferences().getInt(key, defaultVal);
    }

    @Override
    public final long getLong(String key, long defaultVal) {
        return getSharedPreferences().getLong(key, defaultVal);
    }

    @Override
    public final String getString(String key) {
        // A missing key gives an empty string rather than null.
        return getSharedPreferences().getString(key, "");
    }

    @Override
    public final String getString(String key, String defaultVal) {
        return getSharedPreferences().getString(key, defaultVal);
    }

    @Override
    public final boolean hasPreference(String key) {
        return getSharedPreferences().contains(key);
    }

    @Override
    @SuppressLint("CommitPrefEdits")
    public final void remove(String key) {
        SharedPreferences preferences = getSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.commit();
    }

    @Override
    public final void clear() {
        SharedPreferences preferences = getSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        // Removes every key in this file, including ones written directly through
        // getSharedPreferences.
        editor.clear();
        editor.commit();
    }
}
