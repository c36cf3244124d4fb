/*
 * Runs each start command as a message on its own background HandlerThread, so deliveries are
 * handled one at a time in arrival order. For an SMS_DELIVER intent it joins the message parts,
 * writes one inbox row with the sender, text and timestamps, and then asks MessagingNotification
 * to notify about the new row. Each handled message releases the wake lock that SmsReceiver keyed
 * by the start id.
 */
package com.bridato.syncdrive.android.ui.messaging;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.bridato.syncdrive.android.model.application.InjectedService;
import com.bridato.syncdrive.android.model.util.Log;

import javax.inject.Inject;

/**
 * Receives the text messages delivered to the app while it is the default SMS app (during a
 * messages restore): each message goes into the inbox of the SMS provider and shows a
 * notification. Works off the main thread, one intent after the other; the wake lock taken by
 * SmsReceiver is released after the last one.
 */
@SuppressLint("NewApi")
public class SmsReceiverService extends InjectedService {

    private static final String TAG = "messaging.SmsReceiverService";

    @Inject
    Log mLog;
    @Inject
    MessagingNotification mMessagingNotification;

    private Looper serviceLooper;
    private Handler serviceHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        // Background priority keeps the provider writes from competing with the UI thread.
        HandlerThread thread = new HandlerThread(TAG, android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        serviceLooper = thread.getLooper();
        serviceHandler = new Handler(serviceLooper) {
            @Override
            public void handleMessage(Message msg) {
                Intent intent = (Intent) msg.obj;
                try {
                    // Intents with any other action are ignored but still release their wake lock.
                    if (intent != null && Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(intent.getAction())) {
                        handleSmsDelivered(intent);
                    }
                } finally {
                    // In finally, so the lock is released even when storing the message throws;
                    // arg1 holds the start id that identifies the lock.
                    SmsReceiver.releaseWakeLockFor(SmsReceiverService.this, msg.arg1);
                }
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Message msg = serviceHandler.obtainMessage();
        // The start id travels with the intent so handleMessage can release the wake lock taken
        // for this delivery.
        msg.arg1 = startId;
        msg.obj = intent;
        serviceHandler.sendMessage(msg);
        // Not sticky: a killed process does not bring the service back with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Ends the worker thread's loop so the thread can finish with the service.
        serviceLooper.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void handleSmsDelivered(Intent intent) {
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        // An intent without a decodable message stores nothing and shows no notification.
        if (messages == null || messages.length == 0 || messages[0] == null) {
            mLog.debug(TAG, "handleSmsDelivered: no message in the intent");
            return;
        }
        // The parts of a long message arrive together and make one message.
        StringBuilder body = new StringBuilder();
        // Null parts or parts without text are skipped, e.g. parts of 153, 153 and 40 characters
        // become one body of 346 characters.
        for (SmsMessage part : messages) {
            if (part != null && part.getDisplayMessageBody() != null) {
                body.append(part.getDisplayMessageBody());
            }
        }
        // Sender, timestamps, protocol, subject, reply path and service centre come from the first
        // part alone; the other parts add only their text.
        SmsMessage first = messages[0];
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, first.getDisplayOriginatingAddress());
        values.put(Telephony.Sms.BODY, body.toString());
        // DATE is when the message arrived on this device, DATE_SENT the service centre timestamp
        // carried in the message.
        values.put(Telephony.Sms.DATE, System.currentTimeMillis());
        values.put(Telephony.Sms.DATE_SENT, first.getTimestampMillis());
        values.put(Telephony.Sms.PROTOCOL, first.getProtocolIdentifier());
        // Unread and unseen, so the message counts as new in the inbox.
        values.put(Telephony.Sms.READ, 0);
        values.put(Telephony.Sms.SEEN, 0);
        // An empty pseudo subject leaves the subject column unset.
        if (first.getPseudoSubject().length() > 0) {
            values.put(Telephony.Sms.SUBJECT, first.getPseudoSubject());
        }
        values.put(Telephony.Sms.REPLY_PATH_PRESENT, first.isReplyPathPresent() ? 1 : 0);
        values.put(Telephony.Sms.SERVICE_CENTER, first.getServiceCenterAddress());
        Uri uri = getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);
        mLog.debug(TAG, "handleSmsDelivered: stored as %s", uri);
        // The notification points at the new row, so it is shown only when the insert returned a
        // URI.
        if (uri != null) {
            mMessagingNotification.showNotification(uri, first.getDisplayOriginatingAddress(), body.toString(),
                    "NEW_SMS_NOTIFICATION");
        }
    }
}
