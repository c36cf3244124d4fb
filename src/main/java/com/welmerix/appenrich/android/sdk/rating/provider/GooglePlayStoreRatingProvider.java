package com.welmerix.appenrich.android.sdk.rating.provider;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.welmerix.appenrich.android.sdk.Views;
import com.welmerix.appenrich.android.sdk.rating.RatingProvider;
import com.welmerix.appenrich.android.sdk.utils.Log;

import java.util.Map;

/**
 * Opens the app's page in the Play Store app.
 */
public class GooglePlayStoreRatingProvider implements RatingProvider {

    private static final String MARKET_DETAILS_URI = "market://details?id=";

    /**
     * @param params "package" names the app to rate
     */
    @Override
    public void startRating(Activity activity, Map<String, String> params) {
        // A missing "package" param appends "null" to the link, since string concatenation prints
        // null.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_DETAILS_URI + params.get("package")));
        Log.debug("GooglePlayStoreRatingProvider: startRating: intent = " + intent);
        // Checking first turns the case of no handler into IllegalArgumentException before
        // startActivity could throw ActivityNotFoundException.
        if (activity.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
            throw new IllegalArgumentException("No activity handles " + intent.getData());
        }
        activity.startActivity(intent);
    }

    @Override
    public String activityNotFoundMessage(Activity activity) {
        return Views.findStringByName(activity, "appenrich_rating_provider_no_google_play");
    }
}
