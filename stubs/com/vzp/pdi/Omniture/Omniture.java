/*
 * Stand-in for the carrier's analytics SDK (com.vzp.pdi.Omniture, not served by any registry here; its
 * collection server can't be had): it reads the analytics settings it is given and logs each tracked
 * account, state and event instead of sending them.
 */
package com.vzp.pdi.Omniture;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

public final class Omniture {

    private static final String TAG = "Omniture";
    private static Properties sSettings;
    private static boolean sPaused;

    private Omniture() {
    }

    public static void initialize(Context context, InputStream env) throws IOException {
        Properties settings = new Properties();
        if (env != null) {
            settings.load(env);
        }
        sSettings = settings;
        sPaused = false;
    }

    public static void pause() {
        sPaused = true;
    }

    public static void resume() {
        sPaused = false;
    }

    public static void trackAccount(String account) {
        track("account", account, null);
    }

    public static void trackState(String pageName) {
        track("state", pageName, null);
    }

    public static void trackEvent(String eventName, HashMap<String, String> variables) {
        track("event", eventName, variables);
    }

    private static void track(String kind, String name, HashMap<String, String> variables) {
        if (sSettings == null || sPaused) {
            return;
        }
        Log.i(TAG, kind + ": " + name + (variables != null ? " " + variables : ""));
    }
}
