/*
 * Reads and writes the params in one private SharedPreferences file, all values as strings: incr
 * reads, adds and writes back, and get copies everything into a Params snapshot. Every public
 * method is synchronized on the manager, so the read-add-write of incr can't interleave with
 * another call on the same instance.
 */
package com.welmerix.appenrich.android.sdk.param;

import android.content.Context;
import android.content.SharedPreferences;

import com.welmerix.appenrich.android.sdk.utils.Log;

import java.util.Map;

/**
 * Keeps the params in SharedPreferences, every value stored as a string. Counters are numbers in
 * text form and grow through incr.
 */
public class ParamsManager {

    private static final String PREF_NAME = "prefAppParams";

    private final Context context;

    public ParamsManager(Context context) {
        // Keeping the application context instead of the one passed in avoids retaining a
        // short-lived context such as an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * A key set without a value is registered at "0", so a rule can name it before its first
     * event.
     */
    public synchronized void set(String key, String value) {
        // commit writes synchronously, so the value is stored before the method returns.
        getPrefs().edit().putString(key, value == null ? "0" : value).commit();
    }

    public synchronized void set(String key, int value) {
        set(key, String.valueOf(value));
    }

    /**
     * Adds by to the stored number; a missing key counts as 0. For example "count[SESSION]" at "2"
     * incremented by 1 becomes "3".
     */
    public synchronized void incr(String key, int by) {
        String current = getPrefs().getString(key, null);
        // A stored value that is not a whole number makes parseLong throw NumberFormatException,
        // and nothing is written.
        long value = current == null ? 0 : Long.parseLong(current);
        value += by;
        getPrefs().edit().putString(key, String.valueOf(value)).commit();
        Log.debug("ParamsManager: incr: " + key + " = " + value);
    }

    /**
     * A new copy on each call; changing it does not change the stored params.
     */
    public synchronized Params get() {
        Params params = new Params();
        for (Map.Entry<String, ?> e : getPrefs().getAll().entrySet()) {
            // String.valueOf turns any non-string preference into text, so a stored int 3 becomes
            // "3".
            params.put(e.getKey(), String.valueOf(e.getValue()));
        }
        return params;
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
