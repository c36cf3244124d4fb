/*
 * Stores objects as JSON strings in one private Android SharedPreferences file, converting them
 * with a single shared Gson. getInstance builds the store on its first call, and every later call
 * returns that same object. putObject and removeObject write through one editor that is kept for
 * the store's lifetime and committed after each change. getObject reads the string back and parses
 * it into the requested class.
 */
package com.torsavio.android.SimpleDb;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public class SharedPreferenceDocumentStore implements DocumentStore {
  private SharedPreferences prefs;
  private SharedPreferences.Editor editor;
  public static SharedPreferenceDocumentStore instance = null;
  private static Gson gson = new Gson();

  @SuppressLint("CommitPrefEdits")
  private SharedPreferenceDocumentStore(Context context, String name) {
    // A null or empty name falls back to the file name "DocumentStore".
    if (name == null || name.equals("")) {
      name = "DocumentStore";
    }
    prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    editor = prefs.edit();
  }

  /**
   * The context and name matter only on the first call; afterwards the stored instance is returned
   * whatever is passed.
   */
  public static SharedPreferenceDocumentStore getInstance (Context context, String name) {
    if (instance == null) {
      instance = new SharedPreferenceDocumentStore(context, name);
    }

    return instance;
  }

  public final void putObject (String key, Object object) {
    if (object == null) {
      throw new IllegalArgumentException("The value cannot be null. Please check the data.");
    }

    if (key == null || key.equals("")) {
      throw new IllegalArgumentException("Key cannot be empty or null. Please check the data");
    }

    editor.putString(key, gson.toJson(object));
    // commit writes the change synchronously before returning, so a following getObject sees the
    // new value.
    editor.commit();
  }

  public final void removeObject (String key) {
    if (key == null || key.equals("")) {
      throw new IllegalArgumentException("Key cannot be empty or null. Please check the data");
    }
    editor.remove(key);
    editor.commit();
  }

  public final <T> T getObject (String key, Class<T> classOfT) {
    T ret = null;

    String temp;
    // A key that was never stored, or was removed, gives null rather than an exception.
    temp = prefs.getString(key, null);
    if(temp != null) {
      try {
        ret = gson.fromJson(temp, classOfT);
      } catch (Exception e) {
        throw new IllegalArgumentException("Object storaged with key "+ key + " is instanceof other class");
      }
    }
    return ret;
  }
}
