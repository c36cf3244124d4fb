/*
 * Front end for reading and persisting the SDK's Config through a cached store. Each setter loads
 * the current Config, changes it and saves the whole map back. Most setters also stamp
 * lastUpdateTime, and several skip the save when the value is unchanged. Because load returns the
 * cached instance, edits are visible to other readers before save runs.
 */
package com.welmerix.appenrich.android.sdk.config;

import android.content.Context;

import com.welmerix.appenrich.android.sdk.GlobalInfo;
import com.welmerix.appenrich.android.sdk.utils.DateUtils;
import com.welmerix.appenrich.android.sdk.utils.Log;

import java.util.Map;

/**
 * Manage config related stuff.
 */
public class ConfigManager {

    private final ConfigStore configStore;

    public ConfigManager(Context context) {
        configStore = new CachedConfigStoreImpl(context);
    }

    public void setHasRated(boolean hasRated) {
        Config config = get();
        if(hasRated) {
            config.setHasRated(true);
            // Rating stores the app version current at that moment; un-rating resets it to the
            // empty string.
            config.setAppVersionWhenLastRated(GlobalInfo.getInstance().getCurrentAppVersion());
        } else {
            config.setHasRated(false);
            config.setAppVersionWhenLastRated("");
        }
        save(config.setLastUpdateTime(DateUtils.now()));
    }

    public void setRatingLogic(String ratingLogic) {
        save(get().setRatingLogic(ratingLogic).setLastUpdateTime(DateUtils.now()));
    }

    public void setRatingRemindAt(long ratingRemindAt) {
        save(get().setRatingRemindAt(ratingRemindAt).setLastUpdateTime(DateUtils.now()));
    }

    public void setRatingRemindInterval(long ratingRemindInterval) {
        save(get().setRatingRemindInterval(ratingRemindInterval).setLastUpdateTime(DateUtils.now()));
    }

    public void setRatingScreenState(Config.RatingScreenState ratingScreenState) {
        Config config = get();
        // Saves and stamps lastUpdateTime only when the state actually changes, so repeating the
        // same state writes nothing.
        if(config.getRatingScreenState() != ratingScreenState) {
            save(config.setRatingScreenState(ratingScreenState).setLastUpdateTime(DateUtils.now()));
        }
    }

    public void setDeviceInfoSent(boolean hasDeviceInfoSent) {
        Config config = get();
        if(config.hasDeviceInfoSent() != hasDeviceInfoSent) {
            save(config.setDeviceInfoSent(hasDeviceInfoSent).setLastUpdateTime(DateUtils.now()));
        }
    }

    public void setReAuthRequired(boolean reAuthRequired) {
        Config config = get();
        if(config.isReAuthRequired() != reAuthRequired) {
            save(config.setReAuthRequired(reAuthRequired).setLastUpdateTime(DateUtils.now()));
        }
    }

    public void setEventSyncInterval(long eventSyncInterval) {
        // This setter and setLastEventSyncDate save without touching lastUpdateTime.
        save(get().setEventSyncInterval(eventSyncInterval));
    }

    public void setLastEventSyncDate(long lastSyncDate) {
        save(get().setLastEventSyncDate(lastSyncDate));
    }

    public void setRatingPointsSyncEnabled(boolean ratingPointsSyncEnabled) {
        save(get().setRatingPointsSyncEnabled(ratingPointsSyncEnabled).setLastUpdateTime(DateUtils.now()));
    }

    public boolean isEventSyncEnabled() {
        // Event sync follows the ratingPointsSyncEnabled flag, which is on by default when unset.
        return get().isRatingPointsSyncEnabled();
    }

    public int getWeight(String event) {
        return get().getWeight(event);
    }

    public boolean isReAuthRequired() {
        return get().isReAuthRequired();
    }

    public void setValue(String key, String value) {
        Config config = get();
        // Lets a caller write any raw key, weights included, outside the typed setters.
        config.put(key, value);
        config.setLastUpdateTime(DateUtils.now());
        save(config);
    }

    public void save(Config config) {
        configStore.store(config);
    }

    public Config get() {
        return configStore.load();
    }

    public void addOrUpdate(Map<String, String> map) {
        // Merges the map into stored config without stamping lastUpdateTime. Keys not in the map
        // are kept.
        configStore.store(map);
    }

    public void addRemindLaterCount() {
        // Within one thread both get() calls return the same cached Config, since no store happens
        // between them, so the incremented count is set on that instance.
        int count = get().getRemindLaterCount();
        count++;
        save(get().setRemindLaterCount(count));
        Log.debug("addRemindLaterCount: count = " + count);
    }

}
