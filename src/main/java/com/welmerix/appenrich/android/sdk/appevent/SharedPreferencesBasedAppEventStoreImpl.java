/*
 * Persists event counts in a private SharedPreferences file, one int per event name, and each
 * added event bumps its name's count by one whatever its weight. Every method reopens the
 * preferences through the application context and writes through an editor whose commit runs
 * synchronously.
 */
package com.welmerix.appenrich.android.sdk.appevent;

import android.content.Context;
import android.content.SharedPreferences;

import com.welmerix.appenrich.android.sdk.utils.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Easy to use KV store based on Shared preferences.
 *
 */
public class SharedPreferencesBasedAppEventStoreImpl implements AppEventStore {

    private static final String PREF_NAME = "prefAppEventsStore";

    private final Context context;

    public SharedPreferencesBasedAppEventStoreImpl(Context context) {
        // Holding the application context rather than the caller's keeps an Activity from being
        // retained by the store.
        this.context = context.getApplicationContext();
    }

    @Override
    public void registerEvents(String... eventNames) {
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs.edit();

        for(String eventName : eventNames) {
            // Writes back the existing count, or 0 when absent, so registering creates missing
            // keys without resetting known ones. initEvents, by contrast, forces 0.
            editor.putInt(eventName, prefs.getInt(eventName, 0));
        }

        editor.commit();
    }

    @Override
    public void initEvents(String... eventNames) {
        SharedPreferences.Editor editor = getPrefs().edit();

        for(String eventName : eventNames) {
            editor.putInt(eventName, 0);
        }

        editor.commit();
    }

    @Override
    public void add(final AppEvent... appEvents) {
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs.edit();

        for(AppEvent appEvent : appEvents) {
            int count = prefs.getInt(appEvent.getName(), 0);
            editor.putInt(appEvent.getName(), ++count);
        }

        editor.commit();
    }

    @Override
    public void clear() {
        Log.debug("Clearing EventQueue.");
        // Removes every entry in this preferences file, registered names included.
        getPrefs().edit().clear().commit();
    }

    @Override
    public int getCountForEvent(String eventName) {
        return getPrefs().getInt(eventName, 0);
    }

    @Override
    public Map<String, Integer> getAppEventsWithCount() {
        Map<String, Integer> map = new HashMap<String, Integer>();
        Map<String, ?> all = getPrefs().getAll();

        for(Map.Entry<String, ?> e : all.entrySet()) {
            // The cast holds only while every value in this file was written with putInt, as the
            // methods here do.
            map.put(e.getKey(), (Integer)e.getValue());
        }

        return map;
    }

    private SharedPreferences getPrefs() {
        return this.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

}
