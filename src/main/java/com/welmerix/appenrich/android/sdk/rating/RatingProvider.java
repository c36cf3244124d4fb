package com.welmerix.appenrich.android.sdk.rating;

import android.app.Activity;
import android.content.ActivityNotFoundException;

import java.util.Map;

/**
 * Takes the user to a place where the app can be rated.
 */
public interface RatingProvider {

    /**
     * @param params what the provider needs, such as "package"
     * @throws IllegalArgumentException if no app on the device can take the user there
     * @throws ActivityNotFoundException if starting the screen fails
     */
    void startRating(Activity activity, Map<String, String> params);

    /**
     * Message for the user when no app can take them to the rating place.
     */
    String activityNotFoundMessage(Activity activity);
}
