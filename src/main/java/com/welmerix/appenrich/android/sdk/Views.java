/*
 * Looks up Android resources by name at run time through Resources.getIdentifier, using the
 * calling activity's package. Each answer is kept in static maps for the rest of the process.
 * Layout ids and view ids share one map and are told apart by a "layout_" or "id_" key prefix, so
 * the same name can be cached for both. String values have their own map, keyed by the bare name.
 */
package com.welmerix.appenrich.android.sdk;

import android.app.Activity;
import android.content.res.Resources;

import com.welmerix.appenrich.android.sdk.utils.Log;

import java.util.HashMap;
import java.util.Map;

public class Views {
    private static final Map<String, Integer> cache = new HashMap<>();
    private static final Map<String, String> stringCache = new HashMap<>();

    public static int findLayoutIdByName(Activity activity, String layoutName) {
        String cacheKey = "layout_" + layoutName;
        int id;
        if (cache.containsKey(cacheKey)) {
            id = cache.get(cacheKey);
        } else {
            String packageName = activity.getPackageName();
            Resources resources = activity.getResources();
            // getIdentifier returns 0 for an unknown name, and that 0 is cached like any other id.
            id = resources.getIdentifier(layoutName, "layout", packageName);
            Log.debug("findLayoutIdByName: name = " + layoutName + ", id = " + id);
            cache.put(cacheKey, id);
        }
        return id;
    }

    public static int findViewIdByName(Activity activity, String viewName) {
        String cacheKey = "id_" + viewName;
        int id;
        if (cache.containsKey(cacheKey)) {
            id = cache.get(cacheKey);
        } else {
            String packageName = activity.getPackageName();
            Resources resources = activity.getResources();
            id = resources.getIdentifier(viewName, "id", packageName);
            Log.debug("findLayoutIdByName: name = " + viewName + ", id = " + id);
            cache.put(cacheKey, id);
        }
        return id;
    }

    public static String findStringByName(Activity activity, String stringName) {
        String value;
        if (stringCache.containsKey(stringName)) {
            value = stringCache.get(stringName);
        } else {
            String packageName = activity.getPackageName();
            Resources resources = activity.getResources();
            // For an unknown name the id is 0, and getString then throws, so nothing is cached for
            // that name.
            value = activity.getString(resources.getIdentifier(stringName, "string", packageName));
            stringCache.put(stringName, value);
        }
        return value;
    }

}
