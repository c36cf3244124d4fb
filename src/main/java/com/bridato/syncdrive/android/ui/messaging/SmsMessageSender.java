/*
 * Holds the recipients, text and thread of one send, all given at construction. sendMessage does
 * the work in one pass per recipient: it hands the text's parts to SmsManager, then inserts a row
 * into the provider's sent box.
 */
package com.bridato.syncdrive.android.ui.messaging;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;

import java.util.ArrayList;

/**
 * Sends a text message to one or more recipients, each as its own message (split into parts when
 * long), and keeps a copy of each in the sent box of the SMS provider, as the default SMS app
 * must.
 */
@SuppressLint("NewApi")
public class SmsMessageSender {

    private final Context context;
    private final String[] dests;
    private final String message;
    private final long threadId;

    public SmsMessageSender(Context context, String[] dests, String message, long threadId) {
        this.context = context;
        this.dests = dests;
        this.message = message;
        this.threadId = threadId;
    }

    /**
     * Sends the message to every recipient.
     *
     * @param token not used by the sender; it tells the caller's sends apart
     * @return true when the message went out to at least one recipient
     */
    public final boolean sendMessage(long token) throws Exception {
        // A null body or an empty recipient list is an error, while blank entries in a non-empty
        // list are only skipped; a list of blanks alone returns false.
        if (message == null || dests == null || dests.length == 0) {
            throw new Exception("Null message body or no recipients");
        }
        SmsManager smsManager = SmsManager.getDefault();
        boolean sent = false;
        for (String dest : dests) {
            if (dest == null || dest.trim().length() == 0) {
                continue;
            }
            String address = dest.trim();
            // divideMessage splits the text into parts that each fit one SMS, and a short text
            // gives a single part. With no sent or delivery intents passed, the outcome of sending
            // is not reported back.
            ArrayList<String> parts = smsManager.divideMessage(message);
            smsManager.sendMultipartTextMessage(address, null, parts, null, null);
            ContentValues values = new ContentValues();
            values.put(Telephony.Sms.ADDRESS, address);
            values.put(Telephony.Sms.BODY, message);
            // The row is written right after the hand-off, so it records the time of sending. It
            // is marked read and seen because the user wrote it.
            values.put(Telephony.Sms.DATE, System.currentTimeMillis());
            values.put(Telephony.Sms.READ, 1);
            values.put(Telephony.Sms.SEEN, 1);
            // A thread id of 0 or less leaves the thread column unset.
            if (threadId > 0) {
                values.put(Telephony.Sms.THREAD_ID, threadId);
            }
            Uri uri = context.getContentResolver().insert(Telephony.Sms.Sent.CONTENT_URI, values);
            android.util.Log.d("SmsMessageSender", "sent to " + address + ", stored as " + uri);
            // Counts as sent once the parts were handed to SmsManager, whatever the insert
            // returned.
            sent = true;
        }
        return sent;
    }
}
