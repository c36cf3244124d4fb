package com.welmerix.appenrich.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.welmerix.appenrich.android.sdk.appevent.AppEvent;
import com.welmerix.appenrich.android.sdk.appevent.AppEventManager;
import com.welmerix.appenrich.android.sdk.appevent.EventSyncTask;
import com.welmerix.appenrich.android.sdk.config.ConfigManager;
import com.welmerix.appenrich.android.sdk.config.ConfigSyncTask;
import com.welmerix.appenrich.android.sdk.info.DeviceInfo;
import com.welmerix.appenrich.android.sdk.param.ParamsManager;
import com.welmerix.appenrich.android.sdk.rating.RatingManager;
import com.welmerix.appenrich.android.sdk.rating.RatingOnChoiceMadeListener;
import com.welmerix.appenrich.android.sdk.sync.SyncTaskQueue;
import com.welmerix.appenrich.android.sdk.utils.DateUtils;
import com.welmerix.appenrich.android.sdk.utils.Log;

import java.util.Map;

/**
 * Static facade over the SDK managers; every public call except init, the emitAppEvent overloads,
 * setAppenrichEnabled, syncDeviceDetails, isReAuthRequired and the getters goes through
 * ensureInitialized first.
 */
public class Appenrich {

    private static AppenrichActivityLifecycleManager activityLifecycleManager = null;
    private static AppEventManager appEventManager = null;
    private static ConfigManager configManager = null;
    private static ParamsManager paramsManager = null;
    private static RatingManager ratingManager = null;

    private Appenrich() {
    }

    /**
     * Safe to call more than once: each manager is created only while its field is still null, so
     * later calls keep the first instances and the first context.
     */
    public static void init(Context context, String APIKey) {
        if (!GlobalInfo.getInstance().isInitialized()) {
            GlobalInfo.getInstance().init(context);
            // The API key is only applied on the first call that initializes GlobalInfo; a key
            // passed to a later init is ignored.
            if (APIKey != null) {
                GlobalInfo.getInstance().setAPI_KEY(APIKey);
            }
        }

        if (Appenrich.activityLifecycleManager == null) {
            Appenrich.activityLifecycleManager = new AppenrichActivityLifecycleManager(context);
        }

        if (Appenrich.configManager == null) {
            Appenrich.configManager = new ConfigManager(context);
        }

        if (Appenrich.paramsManager == null) {
            Appenrich.paramsManager = new ParamsManager(context);
        }

        // Must come after paramsManager is created, because the event manager is built with it.
        if (Appenrich.appEventManager == null) {
            Appenrich.appEventManager = new AppEventManager(context, Appenrich.paramsManager);
        }

        // Must come after configManager and paramsManager exist, since the rating manager takes
        // both.
        if (Appenrich.ratingManager == null) {
            Appenrich.ratingManager = new RatingManager(configManager, paramsManager);
        }

        if (SyncTaskQueue.getInstance() == null) {
            SyncTaskQueue.init(context);
        }
    }

    /**
     * paramsManager is not part of this check.
     */
    private static boolean isInitialized() {
        return (Appenrich.activityLifecycleManager != null
                && Appenrich.configManager != null && Appenrich.appEventManager != null
                && Appenrich.ratingManager != null);
    }

    private static boolean ensureInitialized() {
        // Either condition rejects the call: before init, or while Appenrich is disabled.
        if (!isInitialized() || !GlobalInfo.getInstance().isAppenrichEnabled()) {
            Log.error("Appenrich is not yet initialized or not enabled, please call Appenrich.init() first");
            return false;
        }
        return true;
    }

    /**
     * To be called from {@link Activity Activity's} onCreate lifecycle method.
     *
     * @param activity the {@link Activity}
     * @param savedInstanceState the saved Instance State
     *
     */
    @SuppressWarnings("UnusedParameters")
    public static void onCreate(Activity activity, Bundle savedInstanceState) {
    }

    /**
     * To be called from {@link Activity Activity's} onStart lifecycle method.
     *
     * @param activity the {@link Activity}
     *
     */
    public static void onStart(final Activity activity) {
        if (!ensureInitialized()) {
            return;
        }
        try {
            Appenrich.activityLifecycleManager.activityStarted(activity);
        } catch (Exception e) {
            Log.error("Error in starting Appenrich Activity", e);
        }
    }

    /**
     * To be called from {@link Activity Activity's} onStop lifecycle method.
     *
     * @param activity the {@link Activity}
     *
     */
    public static void onStop(Activity activity) {
        if (!ensureInitialized()) {
            return;
        }
        try {
            Appenrich.activityLifecycleManager.activityStopped(activity);
        } catch (Exception e) {
            Log.error("Error in stopping Appenrich Activity", e);
        }
    }

    public static void syncConfig() {
        if (!ensureInitialized()) {
            return;
        }
        try {
            SyncTaskQueue.getInstance().add(new ConfigSyncTask());
        } catch (Exception e) {
            Log.error("Error in creating Appenrich Activity", e);
        }
    }

    /**
     * Starts an event sync with the current config and params.
     *
     * usage: Appenrich.syncEventDetails
     *
     */
    public static void syncEventDetails() {
        if (!ensureInitialized()) {
            return;
        }
        try {
            // Runs the sync directly with the current params snapshot instead of adding it to
            // SyncTaskQueue.
            EventSyncTask.syncStart(Appenrich.configManager, Appenrich.paramsManager.get());
        } catch (Exception e) {
            Log.error("Error in creating Appenrich Activity", e);
        }
    }


    // ****** RATING FLOW API START ******

    /**
     * Shows the rating flow if the rating conditions are met.
     *
     * @param activity
     * @return true if the rating flow was shown
     */
    public static boolean showRatingFlowIfConditionsMeet(Activity activity) {
        if (!ensureInitialized()) {
            return false;
        }
        // Returns true only when the flow was actually shown.
        boolean conditionsMeet = Appenrich.ratingManager.doConditionsMeet();
        Log.debug("showRatingFlowIfConditionsAreMet: conditionsMeet: " + conditionsMeet);
        if (conditionsMeet) {
            Appenrich.ratingManager.show(activity);
            return true;
        }
        return false;
    }

    /**
     *
     * @param activity
     *
     * call this to popup a debug dialog with current status of conditions w.r.t. rate us
     */
    public static void showDebugDialog(Activity activity) {
        if (!ensureInitialized()) {
            return;
        }
        Appenrich.ratingManager.displayDebugDialog(activity);
    }

    // ****** RATING FLOW API END ******


    // ****** CONFIG RELATED API START ******

    /**
     * This method sets the server endpoint base URL.
     *
     * @param url
     */
    public static void setServerEndpointBase(String url) {
        if (!ensureInitialized()) {
            return;
        }
        GlobalInfo.getInstance().setServerUrl(url);
    }

    /**
     * Enables or disables Appenrich.
     *
     * @param enabled
     */
    public static void setAppenrichEnabled(boolean enabled) {
        if (!isInitialized()) {
            Log.error("Appenrich is not yet initialized, please call Appenrich.init() first");
            return;
        }
        GlobalInfo.getInstance().setAppenrichEnabled(enabled);
    }


    /**
     * Enables or disables logging to LogCat.
     *
     * @param enabled
     */
    public static void setLogToLogCatEnabled(boolean enabled) {
        if (!ensureInitialized()) {
            return;
        }
        GlobalInfo.getInstance().setLogToLogCatEnabled(enabled);
    }


    /**
     * Marks whether the app has been rated.
     *
     * @param rated
     */
    public static void setHasRated(boolean rated) {
        if (!ensureInitialized()) {
            return;
        }
        Appenrich.configManager.setHasRated(rated);
    }


    /**
     * Sets the rating logic script.
     *
     * @param ratingLogicGroovyScript
     */
    public static void setRatingLogic(String ratingLogicGroovyScript) {
        if (!ensureInitialized()) {
            return;
        }
        Appenrich.configManager.setRatingLogic(ratingLogicGroovyScript);
    }


    /**
     * Sets the time of the next rating reminder.
     *
     * @param nextReminderTimestamp
     */
    public static void _setRatingRemindAt(long nextReminderTimestamp) {
        if (!ensureInitialized()) {
            return;
        }
        Appenrich.configManager.setRatingRemindAt(nextReminderTimestamp);
    }


    /**
     * Sets the rating remind later interval.
     *
     * @param remindLaterIntevalInMins
     */
    @SuppressWarnings("UnusedDeclaration")
    public static void setRatingRemindInterval(long remindLaterIntevalInMins) {
        if (!ensureInitialized()) {
            return;
        }
        Appenrich.configManager.setRatingRemindInterval(remindLaterIntevalInMins);
    }

    /**
     * Marks the device info as not sent, so that it gets sent again.
     */
    public static void markDeviceInfoTobeResent() {
        if (!ensureInitialized()) {
            return;
        }
        Appenrich.configManager.setDeviceInfoSent(false);
    }

    /**
     * Adds or updates identities.
     * @param identityValueMap
     */
    public static void addIdentity(Map<String, String> identityValueMap) {
        if (!ensureInitialized()) {
            return;
        }
        Appenrich.configManager.addOrUpdate(identityValueMap);
    }


    /**
     * Schedules a configuration sync.
     */
    public static void scheduleConfigSync() {
        if (!ensureInitialized()) {
            return;
        }
        SyncTaskQueue.getInstance().add(new ConfigSyncTask());
    }

    /**
     * Sets the short lived auth token; when the token changes, the re-auth flag is cleared.
     * @param token
     */
    public static void setAuthShortLivedToken(String token) {
        if (!ensureInitialized()) {
            return;
        }

        // A token equal to the stored one changes nothing; only a different token clears the
        // re-auth flag and replaces it. The token is dereferenced here, so null throws.
        String tokenCurr = GlobalInfo.getInstance().getAuthToken();

        if (!token.equals(tokenCurr)) {

            setReAuthRequired(false);

            GlobalInfo.getInstance().setAuthToken(token);
        }
    }

    /**
     * Set the current language used by the user.
     *
     * @param lcid the language code
     */
    public static void setAuthLcid(String lcid) {
        if (!ensureInitialized()) {
            return;
        }
        GlobalInfo.getInstance().setAuthLCID(lcid);
    }

    /**
     * Set the flag indicating if the SDK should authenticate again.
     *
     * @param recAuth
     */
    public static void setReAuthRequired(boolean recAuth) {
        if (!ensureInitialized()) {
            return;
        }
        Appenrich.configManager.setReAuthRequired(recAuth);
    }

    public static boolean isReAuthRequired() {
        // Reports false before init instead of logging an error.
        return isInitialized() ? Appenrich.configManager.isReAuthRequired() : false;
    }

    /**
     * Sets a single config value.
     *
     * @param key
     * @param value
     */
    public static void setConfig(String key, String value) {
        if (!ensureInitialized()) {
            return;
        }
        Appenrich.configManager.setValue(key, value);
    }


    /**
     * Sets the listener notified when a rating choice is made.
     *
     * @param ratingOnChoiceMadeListener
     */
    public static void setRatingOnChoiceMadeListener(RatingOnChoiceMadeListener ratingOnChoiceMadeListener) {
        if (!ensureInitialized()) {
            return;
        }
        Appenrich.ratingManager.setRatingOnChoiceMadeListener(ratingOnChoiceMadeListener);
    }


    /**
     * Adds or updates several config values.
     *
     * @param keyValue
     */
    public static void setConfig(Map<String, String> keyValue) {
        if (!ensureInitialized()) {
            return;
        }
        Appenrich.configManager.addOrUpdate(keyValue);
    }


    /**
     * Sets the event sync interval.
     *
     * @param durationInSeconds
     */
    @SuppressWarnings("UnusedDeclaration")
    public static void setEventSyncInterval(long durationInSeconds) {
        if (!ensureInitialized()) {
            return;
        }
        Appenrich.configManager.setEventSyncInterval(durationInSeconds);
    }

    /**
     * Enables or disables the rating points sync.
     *
     * @param ratingPointSyncEnabled - should be true or false as per requirement
     */
    @SuppressWarnings("UnusedDeclaration")
    public static void setRatingPointSyncEnabled(boolean ratingPointSyncEnabled) {
        if (!ensureInitialized()) {
            return;
        }
        Appenrich.configManager.setRatingPointsSyncEnabled(ratingPointSyncEnabled);
    }

    // ****** CONFIG RELATED API END ******


    // ****** EVENT RELATED API START ******

    /**
     * Registers the given app events.
     *
     * @param eventNames
     */
    public static void registerAppEvents(String ... eventNames) {
        if (!ensureInitialized()) {
            return;
        }
        Appenrich.appEventManager.registerEvents(eventNames);
    }

    public static void initAppEvents(String ... eventNames) {
        if (!ensureInitialized()) {
            return;
        }

        // Concatenating the varargs array logs its identity string, not the event names.
        Log.debug("Appenrich: initAppEvents: " + eventNames);
        Appenrich.appEventManager.registerEvents(eventNames);

    }

    public static void emitAppEvent(String eventName) {
        // Checks initialization first, because configManager is read to look up the weight.
        if (!ensureInitialized()) {
            return;
        }
        emitAppEvent(new AppEvent(eventName, DateUtils.now(),
                Appenrich.configManager.getWeight(eventName)));
    }

    public static void emitAppEvent(String eventName, int eventWeight) {
        emitAppEvent(new AppEvent(eventName, DateUtils.now(), eventWeight));
    }


    /**
     * Records the given app event.
     *
     * @param appEvent AppEvent instance basically containing event details i.e. event name and weight
     */
    public static void emitAppEvent(AppEvent appEvent) {
        if (!ensureInitialized()) {
            return;
        }
        Appenrich.appEventManager.emitAppEvent(appEvent);
    }

    /**
     * Called by the lifecycle manager when a new session starts.
     */
    protected static void addAppLaunchEvent() {
        emitAppEvent(Constants.EVENT_NAME_SESSION);
    }

    protected static void addAppCrashEvent() {
        emitAppEvent(Constants.EVENT_NAME_CRASH);
    }

    // ****** EVENT RELATED API END ******


    /**
     *
     * @param ctx
     *
     * usage: Appenrich.syncDeviceDetails
     * */
    public static void syncDeviceDetails(Context ctx) {
        // Not guarded; passes null as the config manager before init.
        DeviceInfo.init(ctx, Appenrich.configManager);
    }


    // ****** PARAMS RELATED API START ******
    /**
     * Sets a param value.
     *
     * @param paramKey
     * @param paramValue
     */
    public static void setParam(String paramKey, String paramValue) {
        if (!ensureInitialized()) {
            return;
        }
        Appenrich.paramsManager.set(paramKey, paramValue);
    }
    // ****** PARAMS RELATED API END ******


    public static AppenrichActivityLifecycleManager getActivityLifecycleManager() {
        return Appenrich.activityLifecycleManager;
    }

    public static AppEventManager getAppEventManager() {
        return Appenrich.appEventManager;
    }

    public static ParamsManager getParamsManager() {
        return Appenrich.paramsManager;
    }

    public static RatingManager getRatingManager() { return Appenrich.ratingManager; }

    public static ConfigManager getConfigManager() {
        return Appenrich.configManager;
    }

}
