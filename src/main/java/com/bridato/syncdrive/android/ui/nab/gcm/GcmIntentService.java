package com.bridato.syncdrive.android.ui.nab.gcm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.torsavio.android.wsgModel.AccountEligibility;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.bridato.syncdrive.android.model.application.InjectedIntentService;
import com.bridato.syncdrive.android.model.nab.Util.ComplexPreferences;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.nab.deviceEligibility.EligibilityCheckService;

import javax.inject.Inject;

/**
 * Handles messages delivered through GcmBroadcastReceiver; every intent must reach
 * completeWakefulIntent at the end so the receiver's wake lock is released, whichever message type
 * arrived.
 */
public class GcmIntentService extends InjectedIntentService {

    @Inject
    Log mLog;
    public static final int NOTIFICATION_ID = 1;

    private static final String TAG = GcmIntentService.class.getSimpleName();

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
        // getExtras can return null, so extras is checked before it is used.
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        if (extras != null && !extras.isEmpty()) { // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type. Since it is likely that GCM will be extended in the future with new message
             * types, just ignore any message types you're not interested in, or that you don't recognize.
             **/
            if ("send_error".equals(messageType)) {
                // Send errors are ignored.
            } else if ("deleted_messages".equals(messageType)) {
                // Deleted messages on the server are ignored.
            } else if ("gcm".equals(messageType)) {
                // If it's a regular GCM message, do some work.
                String featureName = extras.getString("feature");
                // Enquire the device eligibility for copy to phone by starting the EligibilityCheckService and will update the status
                if ("vzwselects".equals(featureName)) {
                    // Boolean.parseBoolean returns false for a missing or null "eligible" extra,
                    // so only an explicit "true" (in any letter case) triggers the check.
                    boolean isVzwSelectsUser = Boolean.parseBoolean(extras.getString("eligible"));
                    if (isVzwSelectsUser) {
                        wakeServiceForDeviceEligibilityCheck();
                    }
                }
                // Logs every regular GCM message, whether or not the feature was handled.
                mLog.d(TAG, "Received: " + extras.toString());
            }
        }
        } finally {
            // Release the wake lock provided by the WakefulBroadcastReceiver.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * Marks the stored account eligibility and then asks EligibilityCheckService to run the check;
     * the preference commit comes first so the service reads the updated object.
     */
    private void wakeServiceForDeviceEligibilityCheck() {
        ComplexPreferences complexPreferences = ComplexPreferences.getComplexPreferences(this.getApplicationContext(),
                "ch_prefs",
                Activity.MODE_PRIVATE);
        // getObject gives back null when nothing was stored yet; the check service then stores its
        // default, which is already marked.
        AccountEligibility accountEligibility = complexPreferences.getObject("account_eligibility",
                AccountEligibility.class);
        if (accountEligibility != null) {
            accountEligibility.setName(String.valueOf(1));
            complexPreferences.putObject("account_eligibility", accountEligibility);
            complexPreferences.commit();
        }
        Intent intent = new Intent(this.getApplicationContext(), EligibilityCheckService.class);
        intent.setAction("check_eligibility");
        // Sent as wakeful work so the device stays awake until EligibilityCheckService finishes.
        EligibilityCheckService.sendWakefulWork(getApplicationContext(), intent);
    }
}
