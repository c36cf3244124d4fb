/*
 * Stores every config entry as a string in a private SharedPreferences file and rebuilds a Config
 * from all of them on load. Both store methods only put the given keys and commit, so keys already
 * in the file but absent from the input are kept.
 */
package com.welmerix.appenrich.android.sdk.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.welmerix.appenrich.android.sdk.utils.Log;

import java.util.Map;

/**
 * Easy to use KV store based on Shared preferences.
 *
 */
public class SharedPreferencesBasedConfigStoreImpl implements ConfigStore {

    private static final String PREF_NAME = "prefAppConfig";

    private final Context context;

    public SharedPreferencesBasedConfigStoreImpl(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void store(final Config config) {

        Log.debug("SharedPreferencesBasedConfigStoreImpl: store: config = " + config);

        SharedPreferences.Editor editor = getPrefs().edit();
        for(Map.Entry<String, String> entry : config.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        // commit writes synchronously on the calling thread; its boolean result is not checked
        // here.
        editor.commit();
    }

    @Override
    public void store(Map<String, String> m) {

        Log.debug("SharedPreferencesBasedConfigStoreImpl: store: map = " + m);

        SharedPreferences.Editor editor = getPrefs().edit();
        for(Map.Entry<String, String> entry : m.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.commit();
    }

    @Override
    public Config load() {

        // Starting from new Config means hasRated and ratingRemindAt read as 0 unless the file
        // holds them.
        Config config = new Config();
        SharedPreferences prefs = getPrefs();
        Map<String, ?> all = prefs.getAll();

        for(Map.Entry<String, ?> e : all.entrySet()) {
            // The String cast relies on both store methods writing only with putString.
            config.put(e.getKey(), (String)e.getValue());
        }

        Log.debug("SharedPreferencesBasedConfigStoreImpl: load: config = " + config);
        return config;
    }

    private SharedPreferences getPrefs() {
        return this.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

}
