/*
 * Wraps a rating and app-event SDK in a singleton whose injected constructor initialises the SDK
 * with the application context and a named API key. Every static method passes its arguments
 * straight through to the matching SDK call. The static methods do no initialisation of their own;
 * initialisation happens only in the constructor, so it takes effect once the dependency graph
 * creates the instance.
 */
package com.bridato.syncdrive.android.model.appenrich;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Singleton
public class Appenrich {

    @Inject
    public Appenrich(Context context,
                     @Named("appenrichApiKey")
                     String appenrichApiKey) {
        com.welmerix.appenrich.android.sdk.Appenrich.init(context, appenrichApiKey);
    }

    public static void setRatingLogic(String ratingExpression) {
        com.welmerix.appenrich.android.sdk.Appenrich.setRatingLogic(ratingExpression);
    }

    public static void emitAppEvent(String eventName) {
        com.welmerix.appenrich.android.sdk.Appenrich.emitAppEvent(eventName);
    }

    /**
     * Returns the SDK's boolean result; this call takes an Activity rather than a plain Context
     * because the flow is shown over it.
     */
    public static boolean showRatingFlowIfConditionsMeet(Activity context) {
        return com.welmerix.appenrich.android.sdk.Appenrich.showRatingFlowIfConditionsMeet(context);
    }

    public static void registerAppEvents(String... events) {
        com.welmerix.appenrich.android.sdk.Appenrich.registerAppEvents(events);
    }

    public static void setRatingRemindInterval(long remindMillis) {
        com.welmerix.appenrich.android.sdk.Appenrich.setRatingRemindInterval(remindMillis);
    }

    /**
     * Hands the activity and its saved state bundle to the SDK's onCreate hook under a different
     * method name.
     */
    public static void onActivityCreate(Activity activity,
                                        Bundle savedInstanceState) {
        com.welmerix.appenrich.android.sdk.Appenrich.onCreate(activity, savedInstanceState);
    }

    public static void setAppenrichEnabled(boolean enabled) {
        com.welmerix.appenrich.android.sdk.Appenrich.setAppenrichEnabled(enabled);
    }

    public static void setLogToLogCatEnabled(boolean iLogToLogCat) {
        com.welmerix.appenrich.android.sdk.Appenrich.setLogToLogCatEnabled(iLogToLogCat);
    }

    public static void setServerEndpointBase(String endPoint) {
        com.welmerix.appenrich.android.sdk.Appenrich.setServerEndpointBase(endPoint);
    }

    public static void setAuthShortLivedToken(String token) {
        com.welmerix.appenrich.android.sdk.Appenrich.setAuthShortLivedToken(token);
    }

    public static void setAuthLcid(String lcid) {
        com.welmerix.appenrich.android.sdk.Appenrich.setAuthLcid(lcid);
    }

    public static void syncDeviceDetails(Context context) {
        com.welmerix.appenrich.android.sdk.Appenrich.syncDeviceDetails(context);
    }

    /**
     * Runs two SDK syncs one after the other, configuration first and then event details.
     */
    public static void syncConfigAndEvents() {
        com.welmerix.appenrich.android.sdk.Appenrich.syncConfig();
        com.welmerix.appenrich.android.sdk.Appenrich.syncEventDetails();
    }

    public static void setEventSyncInterval(long millisInterval) {
        com.welmerix.appenrich.android.sdk.Appenrich.setEventSyncInterval(millisInterval);
    }

    public static void setRatingPointSyncEnabled(boolean iSendRatingPoints) {
        com.welmerix.appenrich.android.sdk.Appenrich.setRatingPointSyncEnabled(iSendRatingPoints);
    }
}
