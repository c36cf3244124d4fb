/*
 * Posts a status-bar notification for a newly received SMS or MMS, then marks that message as seen
 * in its content provider. showMmsNotification looks up the MMS sender and supplies a fixed body.
 * showNotification does the shared work: it plays the default notification sound, resolves a
 * contact name or a formatted number for the sender, builds an intent that opens the message, and
 * posts the notification keyed by the message's row id. A reflective handle to a two-argument
 * PhoneNumberUtils.formatNumber, looked up once at class load, is preferred for number formatting
 * when present.
 */
package com.bridato.syncdrive.android.ui.messaging;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.bridato.syncdrive.android.model.util.sync.mm.mms.MmsClientMessageStore;
import com.bridato.syncdrive.android.model.util.sync.mm.sms.SmsClientMessageStore;

import java.lang.reflect.Method;

import javax.inject.Inject;
import javax.inject.Singleton;
import com.bridato.syncdrive.android.ui.R;

/**
 * Singleton that helps display a notification when an SMS or an MMS is received
 *
 */
@Singleton
public class MessagingNotification {

    private final Converter converter;
    private final Context context;
    private final Log log;

    /**
     * Null when the platform lacks formatNumber(String, String); formatPhoneNumber then uses the
     * one-argument form.
     */
    private static Method formatNumberMethod = null;

    static {
        try {
            formatNumberMethod = PhoneNumberUtils.class.getMethod("formatNumber", new Class<?>[] {String.class, String.class});
        } catch (NoSuchMethodException ignored) { }
    }

    @Inject
    public MessagingNotification(Converter converter, Context context, Log log) {
        this.converter = converter;
        this.context = context;
        this.log = log;
    }

    /**
     * Shows a notification for a new MMS with a generic body text and the
     * sender's address.
     */
    public final void showMmsNotification(Uri uri) {
        String body = context.getString(R.string.message_notification_mms_content);

        // Get the sender's address.
        String selection = MmsClientMessageStore.addressType.columnName + "=137";
        // Reads the addr rows of this MMS, identified by the last path segment of its uri, keeping
        // only rows whose type column equals 137; the first match is taken as the sender.
        Cursor cursor = context.getContentResolver().query(Uri.parse("content://mms/"+uri.getLastPathSegment()+"/addr"), new String[]{"address"}, selection, null, null);
        // Stays empty when the query returns null or no row matches.
        String address = "";
        if (cursor != null && cursor.moveToFirst()) {
            address = cursor.getString(0);
        }

        showNotification(uri, address, body, "NEW_MMS_NOTIFICATION");
    }

    public final void showNotification(Uri uri, String address, String body, String type) {
        try {
            // Any failure here, including a null Ringtone, is swallowed so the notification is
            // still posted.
            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ringtone = RingtoneManager.getRingtone(context, notificationSound);
            ringtone.play();
        } catch (Exception e) {
            // Ignore, notification sound could not be played
        }

        String displayName = getDisplayName(context, address, log);

        // Build the Notification
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.icon_notification)
                .setContentTitle(context.getString(R.string.message_notification_sender, displayName))
                .setContentText(body);

        // Sets an ID for the notification
        int notificationId = Integer.valueOf(uri.getLastPathSegment());

        // Intent that displays the new message
        Intent notificationIntent = new Intent("com.bridato.syncdrive.intent.action.DISPLAY_NEW_MESSAGE");
        // The notification id comes from parsing the uri's last path segment as an integer, so the
        // uri must end in a numeric row id; the flags open the display activity in a fresh task.
        notificationIntent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationIntent.putExtra("MESSAGE_URI", uri);
        notificationIntent.putExtra("MESSAGE_ADDRESS", address);
        notificationIntent.putExtra("MESSAGE_BODY", body);
        notificationIntent.putExtra("MESSAGE_DISPLAY_NAME", displayName);
        notificationIntent.putExtra("MESSAGE_TYPE", type);

        // Using the row id and the type as request code gives each message its own PendingIntent,
        // so one notification never reuses another's extras; ONE_SHOT lets it fire only once.
        int requestCode = "NEW_SMS_NOTIFICATION".equals(type) ? notificationId * 2 : notificationId * 2 + 1;
        // For row id 7, an SMS gets request code 14 and an MMS gets 15, so the two types never
        // share a request code.
        PendingIntent notifyPendingIntent = PendingIntent.getActivity(context, requestCode, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        notificationBuilder.setContentIntent(notifyPendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        log.debug("MessagingNotification", "notificationId: "+notificationId);
        // The type string and the row id are both passed along to identify this notification.
        NotificationUtils.notifyTaggedWithVisibility(notificationManager, type, notificationId, notificationBuilder.getNotification());

        ContentValues values = new ContentValues();
        // SMS and MMS keep the seen flag in differently named columns, so the type decides which
        // column is set on the message row.
        if ("NEW_SMS_NOTIFICATION".equals(type)) {
            values.put(SmsClientMessageStore.seenDescription.columnName, true);
        } else {
            values.put(MmsClientMessageStore.seen.columnName, true);
        }
        context.getContentResolver().update(uri, values, null, null);
    }

    /**
     * Returns the contact name for the address when the contacts lookup finds a non-empty one;
     * otherwise, including when the lookup throws, returns the address formatted as a phone
     * number.
     */
    private static String getDisplayName(Context context, String address, Log log) {
        String displayName = address;
        boolean gotName = false;
        try {
            Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address));
            Cursor cursor = context.getContentResolver().query(contactUri, new String[]{"display_name"}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                if (!TextUtils.isEmpty(name)) {
                    displayName = name;
                    gotName = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!gotName) {
            displayName = formatPhoneNumber(displayName);
        }
        log.debug("MessagingNotification", "Display name: "+displayName);
        return displayName;
    }

    private static String formatPhoneNumber(String phone) {
        if (formatNumberMethod != null) {
            try {
                // Formats with US as the default country; if the reflective call throws, falls
                // through to the one-argument formatNumber.
                return (String)formatNumberMethod.invoke(null, phone, "US");
            } catch (Exception ignored) { }

        }
        return PhoneNumberUtils.formatNumber(phone);
    }
}
