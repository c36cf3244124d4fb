/*
 * Turns one WAP push into an MMS provider row. Indication.parse reads the push PDU from the
 * intent's data extra, and only a notification indication that has a content location is kept. The
 * row goes into the multimedia inbox with the location, transaction id, size and subject. The
 * sender, when present, is then added as an address row under the new message, and
 * MessagingNotification shows a notification for it. The message content itself is never fetched
 * here.
 */
package com.bridato.syncdrive.android.ui.messaging;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;

import com.bridato.syncdrive.android.model.application.InjectedIntentService;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.ByteArrayOutputStream;

import javax.inject.Inject;

/**
 * Keeps the notifications of incoming multimedia messages that arrive while the app is the
 * default SMS app: the notification indication (where the message waits on the network) goes
 * into the multimedia inbox as a message still to be downloaded, and the user is told. The default
 * messaging app, once back, downloads it from there.
 */
@SuppressLint("NewApi")
public class TransactionService extends InjectedIntentService {

    private static final String TAG = "messaging.TransactionService";

    // m-notification-ind, the message type the push carries
    static final int MESSAGE_TYPE_NOTIFICATION_IND = 0x82;

    // header fields of the indication (WAP-209 MMS encapsulation)
    private static final int FIELD_CONTENT_LOCATION = 0x83;
    private static final int FIELD_FROM = 0x89;
    private static final int FIELD_MESSAGE_TYPE = 0x8C;
    private static final int FIELD_MESSAGE_SIZE = 0x8E;
    private static final int FIELD_SUBJECT = 0x96;
    private static final int FIELD_TRANSACTION_ID = 0x98;

    @Inject
    Log mLog;
    @Inject
    MessagingNotification mMessagingNotification;

    public TransactionService() {
        super("TransactionService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Repeats PushReceiver's action filter, so only intents forwarded from there are handled.
        if (intent == null || !PushReceiver.ACTION_WAP_PUSH_DELIVER.equals(intent.getAction())) {
            return;
        }
        // The raw PDU of the push arrives under the data extra.
        byte[] pdu = intent.getByteArrayExtra("data");
        if (pdu == null) {
            mLog.debug(TAG, "push without data");
            return;
        }
        Indication ind = Indication.parse(pdu);
        // Without a content location there is nothing to download the message from later, so the
        // indication is not stored.
        if (ind == null || ind.contentLocation == null) {
            mLog.debug(TAG, "push is no notification indication");
            return;
        }
        ContentValues values = new ContentValues();
        values.put(Telephony.Mms.MESSAGE_TYPE, MESSAGE_TYPE_NOTIFICATION_IND);
        values.put(Telephony.Mms.CONTENT_LOCATION, ind.contentLocation);
        // transactionId may be null when the header is missing, and messageSize is 0 in that case.
        values.put(Telephony.Mms.TRANSACTION_ID, ind.transactionId);
        values.put(Telephony.Mms.MESSAGE_SIZE, ind.messageSize);
        if (ind.subject != null) {
            values.put(Telephony.Mms.SUBJECT, ind.subject);
        }
        // Dates in the MMS table are in seconds, so the millisecond clock is divided by 1000, e.g.
        // 1234567 ms gives 1234.
        values.put(Telephony.Mms.DATE, System.currentTimeMillis() / 1000L);
        values.put(Telephony.Mms.READ, 0);
        values.put(Telephony.Mms.SEEN, 0);
        values.put(Telephony.Mms.MESSAGE_BOX, Telephony.Mms.MESSAGE_BOX_INBOX);
        Uri uri = getContentResolver().insert(Telephony.Mms.Inbox.CONTENT_URI, values);
        mLog.debug(TAG, "notification indication stored as %s (from %s)", uri, ind.from);
        // Without the new row there is nothing to attach an address or a notification to.
        if (uri == null) {
            return;
        }
        if (ind.from != null) {
            ContentValues addr = new ContentValues();
            addr.put(Telephony.Mms.Addr.ADDRESS, ind.from);
            // 137: the sender
            addr.put(Telephony.Mms.Addr.TYPE, 137);
            addr.put(Telephony.Mms.Addr.CHARSET, 106);
            // Address rows sit under the message's id, which is the last path segment of the inbox
            // URI just returned.
            getContentResolver().insert(Uri.parse("content://mms/" + uri.getLastPathSegment() + "/addr"), addr);
        }
        mMessagingNotification.showMmsNotification(uri);
    }

    /**
     * The header fields of a notification indication that the inbox keeps. Every field value is
     * either a short integer (one byte from 0x80), a text up to its NUL byte (from 0x20), or a
     * length-prefixed value (below 0x20), so fields this reader does not keep can be skipped.
     */
    static final class Indication {
        /**
         * Each text field is null when its header is missing or its value holds no printable text;
         * messageSize stays 0 when absent.
         */
        String contentLocation;
        String transactionId;
        String from;
        String subject;
        long messageSize;

        static Indication parse(byte[] pdu) {
            Indication ind = new Indication();
            // A one-element array lets skipValue move the shared read position forward for the
            // caller.
            int[] pos = { 0 };
            // Set only by a message type header naming a notification indication, wherever that
            // header appears among the others.
            boolean isIndication = false;
            while (pos[0] < pdu.length) {
                // Each header is one field byte with the high bit set, followed by its value.
                int field = pdu[pos[0]++] & 0xFF;
                if (field < 0x80) {
                    // Not a well-known header field: the headers end here.
                    break;
                }
                // start marks the value's first byte and end is the index just past it, so every
                // reader sees exactly start up to end.
                int start = pos[0];
                int end = skipValue(pdu, pos);
                if (end < 0) {
                    // A value that overruns the data rejects the whole push, including fields
                    // already read.
                    return null;
                }
                switch (field) {
                    case FIELD_MESSAGE_TYPE:
                        // The message type is one short-integer byte, compared with its high bit
                        // kept.
                        isIndication = (pdu[start] & 0xFF) == MESSAGE_TYPE_NOTIFICATION_IND;
                        break;
                    case FIELD_CONTENT_LOCATION:
                        ind.contentLocation = readText(pdu, start, end);
                        break;
                    case FIELD_TRANSACTION_ID:
                        ind.transactionId = readText(pdu, start, end);
                        break;
                    case FIELD_SUBJECT:
                        ind.subject = readText(pdu, start, end);
                        break;
                    case FIELD_FROM:
                        ind.from = readText(pdu, start, end);
                        break;
                    case FIELD_MESSAGE_SIZE:
                        ind.messageSize = readLong(pdu, start, end);
                        break;
                    // Other fields are passed over; skipValue has already moved past their values.
                    default:
                        break;
                }
            }
            return isIndication ? ind : null;
        }

        /**
         * Moves past the value at pos; returns its end, or -1 past the data.
         */
        private static int skipValue(byte[] pdu, int[] pos) {
            if (pos[0] >= pdu.length) {
                return -1;
            }
            // The first byte decides the value's form, as listed on Indication.
            int first = pdu[pos[0]] & 0xFF;
            if (first >= 0x80) {
                // Short integer: this one byte is the whole value.
                pos[0]++;
            } else if (first >= 0x20) {
                // Text runs to its NUL, which is consumed too. A text without NUL runs to the end
                // and leaves pos one past the data, which the final check turns into -1.
                while (pos[0] < pdu.length && pdu[pos[0]] != 0) {
                    pos[0]++;
                }
                pos[0]++;
            } else {
                long length;
                pos[0]++;
                // 0x1F is followed by a count in seven-bit groups, a set high bit meaning another
                // byte follows, e.g. 0x81 0x05 gives (1 << 7) | 5 = 133.
                if (first == 0x1F) {
                    length = 0;
                    int b;
                    do {
                        if (pos[0] >= pdu.length) {
                            return -1;
                        }
                        b = pdu[pos[0]++] & 0xFF;
                        length = (length << 7) | (b & 0x7F);
                    } while ((b & 0x80) != 0);
                } else {
                    // Below 0x1F the byte itself is the length, e.g. 0x03 skips the next three
                    // bytes.
                    length = first;
                }
                // Rejects a length beyond the remaining data; the negative check catches a count
                // shifted past the range of a long.
                if (length < 0 || length > pdu.length - pos[0]) {
                    return -1;
                }
                pos[0] += (int) length;
            }
            return pos[0] <= pdu.length ? pos[0] : -1;
        }

        /**
         * The printable text in the value (a plain text, or the text after the length, charset
         * and token bytes of an encoded one).
         */
        private static String readText(byte[] pdu, int start, int end) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            for (int i = start; i < end && i < pdu.length; i++) {
                int b = pdu[i] & 0xFF;
                // A NUL ends the text only once some text was kept; NULs before that are passed
                // over.
                if (b == 0) {
                    if (text.size() > 0) {
                        break;
                    }
                } else if (b >= 0x20 && b != 0x7F && b < 0x80) {
                    text.write(b);
                } else if (text.size() > 0 && b >= 0x80) {
                    // Bytes from 0x80 are kept only after text began, so a leading short-integer
                    // byte is dropped while multi-byte UTF-8 sequences inside the text stay.
                    text.write(b);
                }
            }
            // A value with no kept byte gives null.
            return text.size() > 0 ? new String(text.toByteArray(), java.nio.charset.StandardCharsets.UTF_8) : null;
        }

        /**
         * A long integer: a length byte then the big-endian value.
         */
        private static long readLong(byte[] pdu, int start, int end) {
            long value = 0;
            // A short integer holds its value in the low seven bits, e.g. 0x85 gives 5.
            int first = pdu[start] & 0xFF;
            if (first >= 0x80) {
                return first & 0x7F;
            }
            // Otherwise the bytes after the first are joined big-endian, e.g. 0x02 0x01 0x00 gives
            // 256.
            for (int i = start + 1; i < end; i++) {
                value = (value << 8) | (pdu[i] & 0xFF);
            }
            return value;
        }
    }
}
