/*
 * Screens incoming SMS bodies and routes the ones that match. getSasSms picks the first body that
 * fits one of the marker tests, or falls back to a parameters extra. onReceive then either
 * re-broadcasts PIN messages untouched, or consumes the rest and hands them to the sync service as
 * an SAS payload. Consumed messages reach the service only when contacts sync is enabled and the
 * app is provisioned; otherwise they are dropped.
 */
package com.torsavio.android.sync.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.torsavio.android.dsp.log.Log;
import com.torsavio.android.dsp.log.LogImpl;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.android.wsg.Params;

/**
 * SMS broadcast receiver, processes SMS message selectively.
 * <p>
 * Filters incoming messages by the content of the message body. PIN messages
 * are re-broadcast, other matching messages are forwarded to the sync
 * service when contacts sync is enabled and the app is provisioned.
 * </P>
 */
public class SmsBroadcastReceiver extends BroadcastReceiver implements Params {
    private static final String LOG_TAG = SmsBroadcastReceiver.class
            .getSimpleName();
    private static final String MSG_PARAMETERS = "parameters";
    private static final String SMS_TEMPLATE_PREFIX = "//F1";
    private static final String SMS_TEMPLATE_PREFIX2 = "CL=";
    private static final String SMS_PREFIX_VZWCH = "//VZWCH-ADS";
    private static final String SMS_TYPE_PIN = "CL=PIN";
    private static final String SMS_TYPE_SAS = "TYPE=SAS";
    private static final String CUSTOM_INTENT = "sncr.intent.action.DIRECTED_SMS_RECEIVED";
    protected Log log;

    /**
     * Method invoked on the reception of an SMS broadcast.
     *
     * @param context The context in which the receiver is running.
     * @param intent  The intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        log = LogImpl.getInstance();

        Bundle bundle = intent.getExtras();
        String smsMessage = getSasSms(bundle);
        if (smsMessage != null) {
            log.debug(LOG_TAG,
                    "SmsBroadcastReceiver , SSO sms received");
        }
        // A null result covers a missing bundle, no matching body and any parse failure alike.
        if (smsMessage == null) {
            log.debug(
                    LOG_TAG,
                    "sms",
                    "received SMS is not ' %s ' sms!", SMS_TEMPLATE_PREFIX);
        } else if (smsMessage.contains(SMS_TYPE_PIN)) { // PIN messages are re-broadcast to other receivers
            // The body travels under the same parameters key that getSasSms falls back to, and
            // this branch does not abort, so later receivers still get the original SMS.
            Bundle b = new Bundle();
            b.putString(MSG_PARAMETERS, smsMessage);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(CUSTOM_INTENT);
            broadcastIntent.putExtras(b);
            context.sendBroadcast(broadcastIntent);
        } else {
            // Aborting happens before the sync checks, so a matching non-PIN SMS is withheld from
            // later receivers even when it is then dropped; abortBroadcast only stops ordered
            // broadcasts.
            abortBroadcast();
            // check if user has enabled contact sync - only then take action on this SMS
            if ((!ContentProviderUtils.isContactsSyncEnabled(context))
                    || !ContentProviderUtils.isCloudAppProvisioned(context)) {
                return;
            }

            Intent serviceIntent = new Intent(
                    context.getPackageName() + ".sync.rpc.ISyncManager");
            serviceIntent.putExtra("smsPayload", smsMessage);
            serviceIntent.putExtra("smsOriginator",
                    "SAS");
            serviceIntent.putExtra("action",
                    "sp/broadcast/sms");
            context.startService(serviceIntent.setPackage(context.getPackageName()));
        }
    }

    /**
     * Helper method for processing the intent containing an SMS message and
     * extracting the contents of an SMS that is prefixed as defined.
     *
     * @param bundle The bundle of the intent being targeted.
     * @return The body of the first matching message, otherwise the
     * "parameters" extra if present, or null.
     */
    private String getSasSms(Bundle bundle) {

        // Any exception, such as a failed cast of the pdus extra or a null message body, ends the
        // scan and falls through to return null, skipping the parameters fallback.
        try {

            if (bundle != null) {
                if (bundle.containsKey("pdus")) {
                    final Object[] pdusObjs = (Object[]) bundle.get("pdus");
                    // Only the first matching PDU is returned and later ones are not examined, so
                    // a message split over several PDUs matches only if one part carries a marker.
                    for (Object pdusObj : pdusObjs) {
                        SmsMessage sms = SmsMessage
                                .createFromPdu((byte[]) pdusObj);

                        String msgBody = sms.getMessageBody();
                        // && binds tighter than ||, so this reads (starts with //VZWCH-ADS and
                        // contains TYPE=SAS) or contains //F1 or contains CL=. For example, a body
                        // of CL=PIN matches through the CL= test, and onReceive then takes the PIN
                        // branch.
                        if (msgBody.startsWith(SMS_PREFIX_VZWCH) && msgBody.contains(SMS_TYPE_SAS)
                                || msgBody.contains(SMS_TEMPLATE_PREFIX)
                                || msgBody.contains(SMS_TEMPLATE_PREFIX2)) {
                            return msgBody;
                        }
                    }

                }
                // This is reached only when no PDU matched or when the bundle has no pdus key.
                if (bundle.containsKey(MSG_PARAMETERS)) {
                    return bundle.getString(MSG_PARAMETERS);
                }
            }

        } catch (Exception ex) {
            // ignore
        }
        return null;
    }
}
