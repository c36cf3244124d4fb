/*
 * Rating and sync settings held as a sorted map of string keys to string values, with typed
 * getters and chainable setters over fixed keys. Booleans are stored as 1 or 0, numbers as decimal
 * text and the screen state as its enum name, and each getter supplies a default when its key is
 * absent. Event weights come from a JSON object under weights, parsed once per instance, with
 * Constants as the fallback.
 */
package com.welmerix.appenrich.android.sdk.config;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.welmerix.appenrich.android.sdk.Constants;
import com.welmerix.appenrich.android.sdk.utils.Log;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class Config extends TreeMap<String, String> {

    private static final long serialVersionUID = -6805434257483543300L;
    /**
     * Parsed weights, filled on the first getWeight call that finds a weights entry and reused
     * afterwards even if that entry changes.
     */
    private Map<String, Integer> map = null;

    public enum RatingScreenState {
        NONE,
        NOW_OR_LATER,
        CANCEL,
        RATED
    }

    public Config() {
        super();
        // Defaults written at construction. A loaded Config then overwrites them with stored
        // values through put.
        setHasRated(false);
        setRatingRemindAt(0);
    }

    public boolean hasRated() {
        // Only the exact text 1 reads as true; any other stored value is false.
        return containsKey("hasRated") ? get("hasRated").equals("1") : false;
    }

    public Config setHasRated(boolean hasRated) {
        put("hasRated", hasRated ? "1" : "0");
        return this;
    }

    public String getRatingLogic() {
        return get("ratingLogic");
    }

    public Config setRatingLogic(String ratingLogic) {
        put("ratingLogic", ratingLogic);
        return this;
    }

    public long getRatingRemindAt() {
        // A stored value that is not a decimal long makes Long.parseLong throw
        // NumberFormatException; the same holds for the other numeric getters.
        return containsKey("ratingRemindAt") ? Long.parseLong(get("ratingRemindAt")) : 0;
    }

    public Config setRatingRemindAt(long ratingRemindAt) {
        put("ratingRemindAt", "" + ratingRemindAt);
        return this;
    }

    public long getRatingRemindInterval() {
        return containsKey("ratingRemindInterval") ? Long.parseLong(get("ratingRemindInterval")) : 60;
    }

    public Config setRatingRemindInterval(long ratingRemindInterval) {
        put("ratingRemindInterval", "" + ratingRemindInterval);
        return this;
    }

    public long getLastUpdateTime() {
        return containsKey("lastUpdateTime") ? Long.parseLong(get("lastUpdateTime")) : 0;
    }

    public Config setLastUpdateTime(long time) {
        put("lastUpdateTime", "" + time);
        return this;
    }

    public String getAppVersionWhenLastRated() {
        // Returns an empty string rather than null when no version was recorded.
        return containsKey("appVersionWhenLastRated") ? get("appVersionWhenLastRated") : "";
    }

    public Config setAppVersionWhenLastRated(String appVersion) {
        put("appVersionWhenLastRated", appVersion);
        return this;
    }

    public RatingScreenState getRatingScreenState() {
        // valueOf throws IllegalArgumentException if the stored text is not one of the four
        // constant names.
        return containsKey("ratingScreenState") ? RatingScreenState.valueOf(get("ratingScreenState")) : RatingScreenState.NONE;
    }

    public Config setRatingScreenState(RatingScreenState ratingScreenState) {
        put("ratingScreenState", ratingScreenState.name());
        return this;
    }

    public boolean hasDeviceInfoSent() {
        return containsKey("hasDeviceInfoSent") ? get("hasDeviceInfoSent").equals("1") : false;
    }

    public Config setDeviceInfoSent(boolean hasDeviceInfoSent) {
        put("hasDeviceInfoSent", hasDeviceInfoSent ? "1" : "0");
        return this;
    }

    public boolean isReAuthRequired() {
        return containsKey("reAuthRequired") ? get("reAuthRequired").equals("1") : false;
    }

    public Config setReAuthRequired(boolean reAuthRequired) {
        put("reAuthRequired", reAuthRequired ? "1" : "0");
        return this;
    }

    public Config setLastEventSyncDate(long lastSyncDate) {
        put("lastEventSyncDate", Long.toString(lastSyncDate));
        return this;
    }

    public long getLastEventSyncDate() {
        // -1 marks that no event sync has been recorded, which EventSyncTask treats as sync due.
        return containsKey("lastEventSyncDate") ? Long.parseLong(get("lastEventSyncDate")) : -1;
    }

    public Config setEventSyncInterval(long seconds) {
        put("eventSyncInterval", Long.toString(seconds));
        return this;
    }

    public long getEventSyncInterval() {
        // The fallback works out to 604800 seconds.
        return containsKey("eventSyncInterval") ? Long.parseLong(get("eventSyncInterval")) : (60 * 60 * 24 * 7); // 1 week
    }

    public Config setRatingPointsSyncEnabled(boolean ratingPointsSyncEnabled) {
        put("ratingPointsSyncEnabled", ratingPointsSyncEnabled ? "1" : "0");
        return this;
    }

    public boolean isRatingPointsSyncEnabled() {
        // Unlike the other flags, a missing key counts as enabled, so sync stays on until it is
        // set to 0.
        return containsKey("ratingPointsSyncEnabled") == false || get("ratingPointsSyncEnabled").equals("1");
    }

    public int getWeight(String event) {
        String weightsJson = get("weights");

        if(weightsJson != null) {

            // Strips every backslash, so an escaped value such as {\"share\":5} becomes the
            // parseable JSON {"share":5}.
            weightsJson = weightsJson.replaceAll("\\\\", "");

            if(map == null) {
                // Starting with an empty map means a failed or null parse still leaves a usable
                // map, and every lookup then falls back to Constants.
                map = new LinkedHashMap<String, Integer>();

                Type type = new TypeToken<Map<String, Integer>>() {}.getType();
                try {
                    Map<String, Integer> parsed = new Gson().fromJson(weightsJson, type);
                    if(parsed != null) {
                        map = parsed;
                    }
                } catch(JsonSyntaxException e) {
                    Log.error("getWeight() => json syntax exception, " + e.getMessage());
                } catch(Exception e) {
                    Log.error("getWeight() => map deserialization failed, " + e.getMessage());
                }
            }
            Log.debug("getWeight() => map (gson): " + event + " | key ? " + map.containsKey(event) + " : " + map.get(event));
            // Example: with {"share":5}, getWeight("share") returns 5 while getWeight("open")
            // returns Constants.getWeight("open").
            if(map.containsKey(event) == false) {
                return Constants.getWeight(event);
            } else {
                return map.get(event).intValue();
            }
        } else {
            return Constants.getWeight(event);
        }
    }

    public int getRemindLaterCount() {
        // Integer.parseInt throws NumberFormatException on non-numeric text; unset counts default
        // to 0 here and 3 for the maximum.
        return containsKey("remindLaterCount") ? Integer.parseInt(get("remindLaterCount")) : 0;
    }

    public Config setRemindLaterCount(int remindLaterCount) {
        put("remindLaterCount", String.valueOf(remindLaterCount));
        return this;
    }

    public int getMaxRemindLaterCount() {
        return containsKey("maxRemindLaterCount") ? Integer.parseInt(get("maxRemindLaterCount")) : 3;
    }

    public Config setMaxRemindLaterCount(int maxRemindLaterCount) {
        put("maxRemindLaterCount", String.valueOf(maxRemindLaterCount));
        return this;
    }

}
