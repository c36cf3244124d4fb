/*
 * Copies SMS, MMS and call log rows between the platform's content providers and JSON files.
 * Export queries a provider oldest first, keeps only the listed columns as strings, and writes the
 * array once every row has been read. Restore parses that array and inserts each entry in turn. An
 * MMS entry also carries its address and part rows, and the data of each non-text part goes into
 * an attachments folder; restore inserts the message first, then its addresses, its thread and its
 * parts. Progress goes to an IOProgress callback, and a shared volatile cancel flag stops a
 * restore between entries.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.Telephony;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.messaging.Result;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exports SMS, MMS and call logs from the platform's providers into the JSON files of a Result
 * (with the MMS attachments in a folder beside them) on the source device, and writes them back
 * into the providers on the target device. Each file is a JSON array with one object per entry,
 * keyed by the provider's column names.
 */
@Singleton
public class MctMessagesUtil {

    private static final String TAG = MctMessagesUtil.class.getSimpleName();

    /**
     * Only these columns are read on export and written on restore. A column that a row lacks, or
     * that holds null, is left out on both sides.
     */
    static final String[] SMS_COLUMNS = {Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE,
            Telephony.Sms.DATE_SENT, Telephony.Sms.TYPE, Telephony.Sms.READ, Telephony.Sms.SEEN,
            Telephony.Sms.STATUS, Telephony.Sms.SUBJECT, Telephony.Sms.LOCKED, Telephony.Sms.SERVICE_CENTER};

    static final String[] MMS_COLUMNS = {Telephony.Mms.DATE, Telephony.Mms.DATE_SENT, Telephony.Mms.MESSAGE_BOX,
            Telephony.Mms.READ, Telephony.Mms.SEEN, Telephony.Mms.SUBJECT, Telephony.Mms.SUBJECT_CHARSET,
            Telephony.Mms.CONTENT_TYPE, Telephony.Mms.MESSAGE_TYPE, Telephony.Mms.MMS_VERSION,
            Telephony.Mms.PRIORITY, Telephony.Mms.LOCKED};

    static final String[] MMS_ADDRESS_COLUMNS = {Telephony.Mms.Addr.ADDRESS, Telephony.Mms.Addr.TYPE,
            Telephony.Mms.Addr.CHARSET};

    static final String[] MMS_PART_COLUMNS = {Telephony.Mms.Part.SEQ, Telephony.Mms.Part.CONTENT_TYPE,
            Telephony.Mms.Part.NAME, Telephony.Mms.Part.CHARSET, Telephony.Mms.Part.CONTENT_DISPOSITION,
            Telephony.Mms.Part.FILENAME, Telephony.Mms.Part.CONTENT_ID, Telephony.Mms.Part.CONTENT_LOCATION,
            Telephony.Mms.Part.TEXT};

    static final String[] CALL_COLUMNS = {CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION,
            CallLog.Calls.TYPE, CallLog.Calls.NEW, CallLog.Calls.CACHED_NAME, CallLog.Calls.CACHED_NUMBER_TYPE,
            CallLog.Calls.CACHED_NUMBER_LABEL, CallLog.Calls.IS_READ};

    /**
     * These are extra keys beside the columns: an MMS entry's address rows, its part rows, and,
     * inside a part, the name of its copied data file.
     */
    static final String KEY_ADDRESSES = "addresses";
    static final String KEY_PARTS = "parts";
    static final String KEY_FILE = "file";

    /**
     * Export queries this URI by msg_id, and each part's data stream is opened by appending the
     * part id to it.
     */
    static final Uri MMS_PART_URI = Uri.parse("content://mms/part");

    /**
     * Progress of one export or restore: the entry count first, then one onProgress or onError
     * per entry; onCancelled when a restore stops on the cancel flag.
     */
    public interface IOProgress {
        void onError(Exception exception);

        void reportCount(int count);

        void onProgress(int index, int count);

        void onCancelled();
    }

    private final Context context;
    private final Log log;
    /**
     * The field is volatile, so a setCancelled call from another thread is seen by a running
     * restore loop. Nothing in this class resets it, so it stays set until setCancelled(false) is
     * called.
     */
    private volatile boolean cancelled;

    @Inject
    public MctMessagesUtil(Context context, Log log) {
        this.context = context;
        this.log = log;
    }

    /**
     * Set by the restore engine; a running restore loop stops at the next entry.
     */
    public final void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * Number of SMS in the received SMS file, 0 when there is none.
     */
    public final int getSmsCount() {
        File smsFile = new Result(context).getFileForType("sms");
        if (!smsFile.exists()) {
            return 0;
        }
        // The whole file is parsed just to count its entries. Any read or parse failure is logged
        // and counted as 0, the same as a missing file.
        try {
            return readEntries(smsFile).length();
        } catch (Exception e) {
            log.errorWithThrowable(TAG, "Cannot read the SMS file", e);
            return 0;
        }
    }

    public final void exportSms(Result result, String type, IOProgress progress) {
        exportRows(Telephony.Sms.CONTENT_URI, SMS_COLUMNS, Telephony.Sms.DATE, result.getFileForType(type), progress,
                null);
    }

    public final void exportCalls(Result result, String type, IOProgress progress) {
        exportRows(CallLog.Calls.CONTENT_URI, CALL_COLUMNS, CallLog.Calls.DATE, result.getFileForType(type), progress,
                null);
    }

    /**
     * Writes the MMS file and copies every non-text part into a fresh attachments folder, which
     * becomes the result's selected file.
     */
    public final void exportMms(Result result, String type, IOProgress progress) {
        // Every export reuses this cache folder, so earlier attachments are removed first. A
        // failed clean is only logged, and the export goes on with whatever files remain.
        File attachments = new File(context.getCacheDir(), "mms_export");
        try {
            if (attachments.exists()) {
                FileUtils.cleanDirectory(attachments);
            }
        } catch (IOException e) {
            log.errorWithThrowable(TAG, "Cannot clear the attachments folder", e);
        }
        attachments.mkdirs();
        // The folder is set before any rows are read, so the result points at it even when the
        // export fails part way.
        result.setSelectedFile(attachments);
        // Passing a non-null attachments folder is what makes exportRows add addresses and parts
        // to each entry.
        exportRows(Telephony.Mms.CONTENT_URI, MMS_COLUMNS, Telephony.Mms.DATE, result.getFileForType(type), progress,
                attachments);
    }

    public final void restoreSms(Result result, IOProgress progress) {
        restoreSmsFrom(result, progress, 0);
    }

    public final void restoreSmsFrom(Result result, IOProgress progress, int startIndex) {
        restoreRows(Telephony.Sms.CONTENT_URI, SMS_COLUMNS, result.getFileForType("sms"), progress, startIndex, null);
    }

    public final void restoreMms(Result result, IOProgress progress) {
        restoreMmsFrom(result, progress, 0);
    }

    /**
     * The attachments are read from the result's selected file, where the received archive was
     * unpacked.
     */
    public final void restoreMmsFrom(Result result, IOProgress progress, int startIndex) {
        File attachments = result.getSelectedFile();
        // Without a selected file, attachments are looked for in the mms_attachments cache folder.
        // A part whose file is not found is inserted without data.
        restoreRows(Telephony.Mms.CONTENT_URI, MMS_COLUMNS, result.getFileForType("mms"), progress, startIndex,
                attachments == null ? new File(context.getCacheDir(), "mms_attachments") : attachments);
    }

    public final void restoreCalls(Result result, IOProgress progress) {
        // Call logs have no resume index, so this restore always starts at the first entry.
        restoreRows(CallLog.Calls.CONTENT_URI, CALL_COLUMNS, result.getFileForType("call"), progress, 0, null);
    }

    /**
     * Reads every row of the provider, oldest first. attachments is set for MMS only.
     */
    private void exportRows(Uri uri, String[] columns, String sortColumn, File file, IOProgress progress,
            File attachments) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            JSONArray entries = new JSONArray();
            // A null projection returns every column. This keeps _ID available for the MMS
            // lookups, even though readRow copies only the listed columns.
            cursor = resolver.query(uri, null, null, null, sortColumn + " ASC");
            // A null cursor reports 0 and leads to an empty array being written, so the file still
            // exists after the export.
            int count = cursor == null ? 0 : cursor.getCount();
            progress.reportCount(count);
            int index = 0;
            while (cursor != null && cursor.moveToNext()) {
                JSONObject entry = readRow(cursor, columns);
                if (attachments != null) {
                    // _ID is not among the exported columns; it is read here only to fetch the
                    // message's address and part rows. getColumnIndexOrThrow fails the whole
                    // export if the column is missing.
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.Mms._ID));
                    entry.put(KEY_ADDRESSES, exportMmsAddresses(id));
                    entry.put(KEY_PARTS, exportMmsParts(id, attachments));
                }
                entries.put(entry);
                // The index counts from 1, so when every row is read the last call is
                // onProgress(count, count).
                progress.onProgress(++index, count);
            }
            // The file is written only after the loop. Any failure above leaves it unwritten and
            // gives a single onError, not one per row.
            writeEntries(file, entries);
            log.debug(TAG, "Exported %d entries of %s to %s", index, uri, file.getAbsolutePath());
        } catch (Exception e) {
            log.errorWithThrowable(TAG, "Cannot export " + uri, e);
            progress.onError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private JSONArray exportMmsAddresses(long mmsId) throws JSONException {
        JSONArray addresses = new JSONArray();
        Cursor cursor = context.getContentResolver().query(Uri.parse("content://mms/" + mmsId + "/addr"), null,
                null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    addresses.put(readRow(cursor, MMS_ADDRESS_COLUMNS));
                }
            } finally {
                cursor.close();
            }
        }
        return addresses;
    }

    /**
     * Text parts keep their text; every other part's data is copied to a file named after the
     * message and part ids.
     */
    private JSONArray exportMmsParts(long mmsId, File attachments) throws JSONException, IOException {
        JSONArray parts = new JSONArray();
        Cursor cursor = context.getContentResolver().query(MMS_PART_URI, null, Telephony.Mms.Part.MSG_ID + "=?",
                new String[] {String.valueOf(mmsId)}, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    JSONObject part = readRow(cursor, MMS_PART_COLUMNS);
                    // readRow leaves out null columns, so a part whose text is null also takes
                    // this branch and has its data copied.
                    if (!part.has(Telephony.Mms.Part.TEXT)) {
                        long partId = cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.Mms.Part._ID));
                        // For example, message 12 with part 40 gives the file name 12_40, which
                        // restore later looks up in the attachments folder.
                        String fileName = mmsId + "_" + partId;
                        InputStream input = context.getContentResolver().openInputStream(
                                ContentUris.withAppendedId(MMS_PART_URI, partId));
                        // When the provider returns no stream, the part is kept without a file
                        // key, and restore then inserts it without data.
                        if (input != null) {
                            OutputStream output = new FileOutputStream(new File(attachments, fileName));
                            try {
                                IOUtils.copy(input, output);
                            } finally {
                                IOUtils.closeQuietly(input);
                                // An IOException from the copy or the close passes up and fails
                                // the whole export in exportRows.
                                output.close();
                            }
                            part.put(KEY_FILE, fileName);
                        }
                    }
                    parts.put(part);
                }
            } finally {
                cursor.close();
            }
        }
        return parts;
    }

    /**
     * Inserts the file's entries from startIndex on. A failed entry is reported as a
     * MessageException and the next one is tried; an unreadable file is reported as it is.
     */
    private void restoreRows(Uri uri, String[] columns, File file, IOProgress progress, int startIndex,
            File attachments) {
        JSONArray entries;
        try {
            // The whole file is parsed before anything is inserted. An unreadable file therefore
            // inserts nothing and gives one onError, with no reportCount.
            entries = readEntries(file);
        } catch (Exception e) {
            log.errorWithThrowable(TAG, "Cannot read " + file.getAbsolutePath(), e);
            progress.onError(e);
            return;
        }
        int count = entries.length();
        // The reported count covers the whole file, not just the entries after startIndex.
        progress.reportCount(count);
        // A negative startIndex starts at 0. With startIndex 3 and 10 entries, the first call is
        // onProgress(4, 10), so indexes match a run that started at 0.
        for (int i = Math.max(0, startIndex); i < count; i++) {
            // The flag is checked before each entry, so a cancel never interrupts an entry
            // mid-insert, and entries already inserted stay.
            if (cancelled) {
                log.debug(TAG, "Restore of %s cancelled at %d of %d", uri, i, count);
                progress.onCancelled();
                return;
            }
            try {
                JSONObject entry = entries.getJSONObject(i);
                // Only the listed columns are inserted, so row ids and thread ids from the source
                // device are never copied.
                Uri inserted = context.getContentResolver().insert(uri, toValues(entry, columns));
                if (inserted == null) {
                    throw new MessageException("Insert refused by " + uri);
                }
                if (attachments != null) {
                    // parseId takes the new row id from the end of the returned URI. Addresses and
                    // parts must attach to this id, so the message row has to be inserted first.
                    restoreMmsContent(ContentUris.parseId(inserted), entry, attachments);
                }
                // If the MMS content fails, the message row stays inserted, but the entry is
                // reported through onError instead of onProgress.
                progress.onProgress(i + 1, count);
            } catch (MessageException e) {
                progress.onError(e);
            } catch (Exception e) {
                // Other failures, such as a malformed entry or an attachment I/O error, are
                // wrapped so the callback always receives a MessageException. The loop then goes
                // on with the next entry.
                progress.onError(new MessageException(e));
            }
        }
    }

    private void restoreMmsContent(long mmsId, JSONObject entry, File attachments) throws JSONException, IOException {
        ContentResolver resolver = context.getContentResolver();
        JSONArray addresses = entry.optJSONArray(KEY_ADDRESSES);
        Set<String> recipients = new HashSet<String>();
        if (addresses != null) {
            Uri addressUri = Uri.parse("content://mms/" + mmsId + "/addr");
            for (int i = 0; i < addresses.length(); i++) {
                JSONObject address = addresses.getJSONObject(i);
                ContentValues values = toValues(address, MMS_ADDRESS_COLUMNS);
                // msg_id is set to the new message id, because the exported address rows carry no
                // id of their own.
                values.put(Telephony.Mms.Addr.MSG_ID, mmsId);
                resolver.insert(addressUri, values);
                String number = address.optString(Telephony.Mms.Addr.ADDRESS, null);
                // The insert-address-token literal is still stored as an address row, but it is
                // kept out of the recipient set used for the thread.
                if (number != null && !"insert-address-token".equals(number)) {
                    recipients.add(number);
                }
            }
        }
        // With no recipients the message's thread is left as it is. Otherwise the set, with
        // duplicates already merged by the HashSet, finds or creates a thread id and the message
        // row is updated to it.
        if (!recipients.isEmpty()) {
            ContentValues thread = new ContentValues();
            thread.put(Telephony.Mms.THREAD_ID, Telephony.Threads.getOrCreateThreadId(context, recipients));
            resolver.update(ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, mmsId), thread, null, null);
        }
        JSONArray parts = entry.optJSONArray(KEY_PARTS);
        if (parts != null) {
            Uri partUri = Uri.parse("content://mms/" + mmsId + "/part");
            for (int i = 0; i < parts.length(); i++) {
                JSONObject part = parts.getJSONObject(i);
                ContentValues values = toValues(part, MMS_PART_COLUMNS);
                values.put(Telephony.Mms.Part.MSG_ID, mmsId);
                // Every part is inserted even without a data file, so text parts keep their text
                // column.
                Uri inserted = resolver.insert(partUri, values);
                String fileName = part.optString(KEY_FILE, null);
                if (inserted != null && fileName != null) {
                    File data = new File(attachments, fileName);
                    // Data is copied only when the file exists and its canonical path lies inside
                    // the attachments folder. A name such as ../x, or an absolute path in the
                    // JSON, is skipped and the part is left without data.
                    if (data.exists() && data.getCanonicalPath().startsWith(
                            attachments.getCanonicalPath() + File.separator)) {
                        OutputStream output = resolver.openOutputStream(inserted);
                        InputStream input = new FileInputStream(data);
                        try {
                            IOUtils.copy(input, output);
                        } finally {
                            input.close();
                            IOUtils.closeQuietly(output);
                        }
                    }
                }
            }
        }
    }

    /**
     * The named columns the cursor has, each as text; null values are left out.
     */
    private static JSONObject readRow(Cursor cursor, String[] columns) throws JSONException {
        JSONObject row = new JSONObject();
        for (String column : columns) {
            int index = cursor.getColumnIndex(column);
            // getColumnIndex returns -1 for a column the cursor lacks, so absent and null columns
            // are both left out rather than stored as null.
            if (index >= 0 && !cursor.isNull(index)) {
                // Every value is stored as text, whatever its column type, and restore hands these
                // same strings back to the provider.
                row.put(column, cursor.getString(index));
            }
        }
        return row;
    }

    private static ContentValues toValues(JSONObject entry, String[] columns) throws JSONException {
        ContentValues values = new ContentValues();
        for (String column : columns) {
            if (entry.has(column)) {
                // Only keys present in the entry are set, so a column left out on export is also
                // left out of the insert.
                values.put(column, entry.getString(column));
            }
        }
        return values;
    }

    private static JSONArray readEntries(File file) throws IOException, JSONException {
        // The whole file is read into memory as UTF-8. It must hold a single JSON array, or a
        // JSONException is thrown.
        return new JSONArray(FileUtils.readFileToString(file, "UTF-8"));
    }

    private static void writeEntries(File file, JSONArray entries) throws IOException {
        // Any earlier file is overwritten with the whole array in UTF-8.
        FileUtils.writeStringToFile(file, entries.toString(), "UTF-8");
    }
}
