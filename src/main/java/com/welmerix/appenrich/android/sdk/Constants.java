package com.welmerix.appenrich.android.sdk;

import java.util.HashMap;

/**
 * This class defines the various contants used in Appenrich.
 */
public class Constants {

    /**
     * Key, in the app's "system.properties" asset, of the default server endpoint base that
     * applies until Appenrich.setServerEndpointBase is called.
     */
    public static final String APPENRICH_SERVER_DEFAULT_ENDPOINT_BASE_KEY = "appenrich.server.url";

    /**
     * The asset that holds the default server endpoint base.
     */
    public static final String SYSTEM_PROPERTIES_ASSET = "system.properties";

    /**
     * event sync interval in seconds
     */
    public static final long DEFAULT_EVENT_SYNC_INTERVAL = 604800; // 604800 secs = 7 days

    /**
     * One Minutes in milli seconds
     */
    public static final long ONE_MINUTE_IN_MILLIS = 60000;

    /**
     * Rate Us screen name
     */
    public static final String RATE_US_SCREEN = "RateUsScreen";

    /**
     * Rate Us No screen name
     */
    public static final String RATE_US_NO_SCREEN = "RateUsNoScreen";

    /**
     * Rate Us Yes screen name
     */
    public static final String RATE_US_YES_SCREEN = "RateUsYesScreen";

    /**
     * Rate Us state name
     */
    public static final String RATE_US_STATE = "buttonclicked";

    /**
     * Rate Us Yes screen, Remind Later button name
     */
    public static final String RATE_US_YES_LATER = "later";

    /**
     * Rate Us Yes screen, Rate Us button name
     */
    public static final String RATE_US_YES_RATE_US = "rateus";

    /**
     * Rate Us No screen, Send button name
     */
    public static final String RATE_US_NO_SEND = "send";

    /**
     * Rate Us No screen, Cancel button name
     */
    public static final String RATE_US_NO_CANCEL = "cancel";

    /**
     * Rate Us Yes screen completed name
     */
    public static final String RATE_US_YES_COMPLETED = "RateUsYesCompleted";

    /**
     * Rate Us No screen completed name
     */
    public static final String RATE_US_NO_COMPLETED = "RateUsNoCompleted";


    /**
     * Feedback Rated name
     * No Parameters
     */
    public static final String FEEDBACK_RATED = "rated";

    /**
     * Feedback Like name
     * No Parameters
     */
    public static final String FEEDBACK_LIKE = "like";

    /**
     * Feedback Dislike name
     * Parameters:
     *  message
     */
    public static final String FEEDBACK_DISLIKE = "dislike";

    /**
     * Feedback Later name
     * Parameters:
     *  reMindLaterCount
     */
    public static final String FEEDBACK_LATER = "later";

    /**
     * Feedback Cancel name
     * No Parameters
     */
    public static final String FEEDBACK_CANCEL = "feedback_cancel";

    /**
     * Feedback Provided name
     * No Parameters
     */
    public static final String FEEDBACK_PROVIDED = "feedback_provided";


    /**
     * When Rate Us screen has a user choice as Remind me Later,
     * the next rate us dialog will be popup after XX mins.
     *
     * XX is this constant DEFAULT_REMIND_INTERVAL_IN_MINS.
     */
    public final static long DEFAULT_REMIND_INTERVAL_IN_MINS = 60;

    /**
     * Upper bound on how many times the user can choose remind later.
     */
    public final static int DEFAULT_MAX_REMIND_LATER_COUNT = 3;

    /**
     * Emitted by the lifecycle manager when a start arrives with no matching stop.
     */
    public final static String EVENT_NAME_CRASH = "CRASH";
    /**
     * Emitted once at the start of each detected session.
     */
    public final static String EVENT_NAME_SESSION = "SESSION";

    /**
     *
     * The value is a static HashMap defining the weight of some known actions.
     */
    private static HashMap<String, Integer> weightMap = new HashMap<String, Integer>() {{
        put("MULTI_FILE_DOWNLOAD", 100);
        put("SETTINGS_CHANGED", 5);
        put("HOMESCREEN_LAUNCH", 5);
        put("VIEW_PICTURE", 10);
        put("NEW_ALBUM", 20);
        put("ADD_PICTURE_TO_ALBUM", 5);
        put("VIDEO_PLAYBACK", 10);
        put("MUSIC_PLAYBACK", 10);
        put("MANUAL_SYNC_COMPLETED", 10);
        put("MANUAL_UPLOAD_MEDIA", 15);
        put("UPGRADE", 100);
        put("CLOUD_APP_INTERACTIONS", 10);
        put("SCHEDULED_BACKUP", 10);
        put("SETTINGS_OFF_TO_ON", 5);
        put("DELETE_CONTENT_FROM_CLOUD", 5);
        put("RESTORE", 100);
        put("MCT_COMPLETED", 50);
    }};

    private Constants() {       // If Private, cannot be extended.
    }

    /**
     * Returns the weight of given eventName.
     * @param eventName
     * @return - weight of the event
     */
    public static int getWeight(String eventName) {
        // Unknown names weigh 0; a null name also gives 0, because HashMap accepts null keys.
        if (weightMap.containsKey(eventName)) {
            return weightMap.get(eventName);
        } else {
            return 0;
        }
    }
}
