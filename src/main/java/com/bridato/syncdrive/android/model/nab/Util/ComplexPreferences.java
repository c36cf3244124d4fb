/*
 * Stores objects as JSON strings in a named SharedPreferences file and reads them back into a
 * class the caller chooses. Every write goes into one Editor created in the constructor, so
 * several putObject calls are saved together by a single commit(). getObject reads the
 * preferences, not the pending edits, so a value put but not yet committed is not returned.
 */
package com.bridato.syncdrive.android.model.nab.Util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Stores whole objects in a SharedPreferences file as JSON. Changes are kept until commit().
 */
public class ComplexPreferences {

    /**
     * Gson instances are thread-safe, so one shared instance serves every ComplexPreferences.
     */
    private static final Gson GSON = new Gson();

    private final SharedPreferences preferences;

    private final SharedPreferences.Editor editor;

    private ComplexPreferences(Context context, String name, int mode) {
        preferences = context.getSharedPreferences(name, mode);
        // This Editor is kept for the object's whole life, so changes from separate putObject
        // calls pile up until commit().
        editor = preferences.edit();
    }

    public static ComplexPreferences getComplexPreferences(Context context, String name, int mode) {
        return new ComplexPreferences(context, name, mode);
    }

    /**
     * A null object removes the key.
     */
    public void putObject(String key, Object object) {
        if (object == null) {
            editor.remove(key);
        } else {
            editor.putString(key, GSON.toJson(object));
        }
    }

    public boolean commit() {
        // commit() writes synchronously and returns false when the write fails; the same Editor
        // can keep collecting changes after it.
        return editor.commit();
    }

    /**
     * Returns null when nothing is stored under the key or the stored JSON does not fit the type.
     * Numbers inside untyped maps come back as Double.
     */
    public <T> T getObject(String key, Class<T> type) {
        String json = preferences.getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
