/*
 * Pulls a phone's content from a peer through the P2P Client and writes it onto this device:
 * vCards go into the contacts provider, pending media items go into a target folder, and call log,
 * SMS and MMS data are first saved to files and then replayed through MctMessagesUtil.
 * startRestore runs the categories in a fixed order and reports each stage through the Callback,
 * the shared RestoreDetails progress model and the RestoreResult tally. The transfer flags must be
 * set before startRestore is called, because it reads them once as it runs. Each network fetch is
 * tried up to three times. The anonymous network callbacks write their outcome into one-element
 * arrays, which the calling loop reads after the client call returns. Cancellation is cooperative:
 * setCancelled flips a flag, checkCancelled throws RestoreCancelException at many checkpoints, and
 * the two public entry points catch it and report the category that was in progress.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer.mct;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.ContactsContract;

import com.bridato.syncdrive.android.model.R;
import com.bridato.syncdrive.android.model.application.MctListener;
import com.bridato.syncdrive.android.model.nab.Util.DBMappingXmlParser;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.DbHandler;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.contacts.ContactOperations;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.contacts.ContactOperations$ContactsRestoreCallback;
import ezvcard.VCard;
import ezvcard.io.text.VCardReader;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.messaging.Result;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctContactsDebug;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctMessagesUtil;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctMessagesUtil.IOProgress;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.ZipDownloader;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.sync.DefaultSmsAppUtils;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageException;
import com.minonia.p2p.Client;
import com.minonia.p2p.callbacks.IGetContactsCardsCallback;
import com.minonia.p2p.callbacks.IGetItemCallback;
import com.minonia.p2p.callbacks.IGetMessageAttachmentsCallback;
import com.minonia.p2p.callbacks.IGetMessagesCallback;
import com.minonia.p2p.callbacks.IMessageCallback;
import com.minonia.p2p.callbacks.IRequestCallback;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.Status;
import com.minonia.p2p.utilities.WireStatistic;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;

/**
 * Holds per-run state, including the client, port, copy buffer, throughput statistic and cancel
 * flag, so one instance should drive only one restore at a time.
 */
public class RestoreEngine {
    static final String TAG = RestoreEngine.class.getSimpleName();

    /**
     * SharedPreferences key set to true after every contacts restore attempt that found a vCard
     * file.
     */
    private static final String CONTACTS_ALREADY_RESTORED = "contacts_already_restored";

    Callback callback;
    Context context;
    Client client;
    int port;
    RestoreDetails restoreDetails;
    WireStatistic statistic;
    /**
     * A 2 MiB read buffer allocated by startRestore and reused by every chunked download, so
     * downloads must not overlap.
     */
    private byte[] buffer;

    private File targetDir;
    private List<String> contactNames;

    File vcardFile;
    private MctContactsDebug contactsDebug;

    /**
     * Supplies the per-type files ("call", "sms", "mms") that downloadMessages writes and the
     * MctMessagesUtil restore methods read back.
     */
    Result resultFiles;

    private boolean transferContacts;
    private boolean transferCallLogs;
    private boolean transferMessages;

    private boolean cancelled;
    /**
     * Bytes of the current item already added to the completed total by saveStreamChunked. It is
     * reset to 0 for each item and used on failure to report partial progress.
     */
    private long reportedBytes;

    /**
     * Number of call log entries the restore reported through reportCount, recorded as the
     * transferred count for "calllogs.sync".
     */
    int callLogCount = 0;

    /**
     * pingIfDue pings at most once per 15000 ms. Because lastReportTime starts at 0, the first
     * call always pings.
     */
    long reportIntervalMs = 15000;
    long lastReportTime = 0;

    RestoreResult result = new RestoreResult();
    final MctListener listener;
    private final MctMessagesUtil messagesUtil;
    private final DbHandler dbHandler;
    MediaScannerConnection mediaScanner;
    final Log logger;

    private DBMappingXmlParser xmlParser;
    private final DefaultSmsAppUtils smsAppUtils;

    /**
     * Dependencies are injected. The constructor also opens a media scanner connection with no-op
     * callbacks, which downloadCategories later uses to register each file it saves.
     */
    @Inject
    public RestoreEngine(DbHandler dbHandler, Log logger, Context context, MctMessagesUtil messagesUtil,
            Result resultFiles, MctListener listener, DBMappingXmlParser xmlParser, MctContactsDebug contactsDebug,
            RestoreDetails restoreDetails, DefaultSmsAppUtils smsAppUtils) {
        this.dbHandler = dbHandler;
        this.logger = logger;
        this.context = context;
        this.messagesUtil = messagesUtil;
        this.resultFiles = resultFiles;
        this.listener = listener;
        this.xmlParser = xmlParser;
        this.contactsDebug = contactsDebug;
        this.restoreDetails = restoreDetails;
        this.smsAppUtils = smsAppUtils;
        mediaScanner = new MediaScannerConnection(this.context, new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onMediaScannerConnected() {
            }

            @Override
            public void onScanCompleted(String s, Uri uri) {
            }
        });
        // The connection is opened here, once per engine, so that scanFile calls made during later
        // downloads have a connection to use.
        mediaScanner.connect();
    }

    /**
     * Read by startRestore. If the flag is false, the contacts download and import are both
     * skipped.
     */
    public final void setContactsTransfer(boolean transferContacts) {
        this.transferContacts = transferContacts;
    }

    public final void setCallLogsTransfer(boolean transferCallLogs) {
        this.transferCallLogs = transferCallLogs;
    }

    public final void setMessagesTransfer(boolean transferMessages) {
        this.transferMessages = transferMessages;
    }

    /**
     * Progress events for the UI. Item events are keyed by category name and are fired between a
     * matching onCategoryStart and onCategoryEnd. onCancelled and onComplete are the terminal
     * results of startRestore.
     */
    public interface Callback {
        void onCountReady();

        void onItemStart(String contentCategory);

        void onProgress(String contentCategory);

        void onItemComplete(String contentCategory);

        void onItemFailed();

        void onItemEnd(String contentCategory);

        void onCategoryStart(String contentCategory);

        void onCategoryEnd(String contentCategory);

        void onRequestFailed();

        void onCancelled(RestoreResult result, String category);

        void onComplete(RestoreResult result);

        void onFinished();
    }

    /**
     * Runs one full restore: contacts, then photos, videos, music and documents, then the call
     * log, then the message download, then posts "complete" and calls onFinished, and only after
     * that imports SMS and MMS into the device. A RestoreCancelException from any checkpoint ends
     * the run with a "cancelled" status and onCancelled.
     */
    public final void startRestore(Client client, String targetDir, int connectTimeoutMs,
            int packetTimeoutMs, Callback callback) {
        // Tracks the category in progress so onCancelled can name it. It is reset to "" between
        // the categories that set it, so a cancel during the media downloads reports "".
        String currentCategory = "";
        logger.info(TAG, "Restoring content to" + targetDir);
        this.client = client;
        this.cancelled = false;
        this.targetDir = new File(targetDir);
        this.port = 40000;
        // The size of this buffer also sets the threshold for chunked saving in saveStream: items
        // of 2 MiB or more are streamed through it chunk by chunk.
        this.buffer = new byte[2 * 1024 * 1024];
        this.callback = callback;

        // The throughput statistic is seeded with the rate stored in restoreDetails, so a
        // restarted run begins from the last known speed.
        this.statistic = new WireStatistic(1000, restoreDetails.getBytesPerSecond());

        if (!this.targetDir.exists()) {
            this.targetDir.mkdirs();
        }
        logger.info(TAG, "Contacts will " + (transferContacts ? "be transferred" : " not be transferred"));
        logger.info(TAG, "CallLogs will " + (transferCallLogs ? "be transferred" : " not be transferred"));
        logger.info(TAG, "Messages will " + (transferMessages ? "be transferred" : " not be transferred"));
        // Tells the peer the restore has started and sends the remaining-time estimate.
        // postGlobalStatus makes up to three attempts and never throws.
        postGlobalStatus(client, port, "started", restoreDetails.getRemainingTimeMillis());
        try {
            if (transferContacts) {
                currentCategory = "contacts.sync";
                checkCancelled();
                callback.onCategoryStart("contacts.sync");
                downloadContacts();
                // vcardFile is null when the last download attempt failed while writing the
                // stream, and the debug copy is skipped in that case.
                if (vcardFile != null) {
                    contactsDebug.cloneVcfToExternalStorage(vcardFile.getAbsolutePath());
                }
                // The expected total from restoreDetails is used only to weight per-contact
                // progress. The value recorded as transferred is the number of cards read from the
                // file.
                int restoredContacts = restoreContacts(restoreDetails.getCategory("contacts.sync")
                        .getTotalFiles());
                callback.onCategoryEnd("contacts.sync");
                restoreDetails.addCompletedBytes("contacts.sync", 0);
                result.getOrCreateContent("contacts.sync").setTransferredItems(restoredContacts);
            } else {
                currentCategory = "";
            }
            currentCategory = "";

            // Media categories are not controlled by a flag. Each one restores whatever dbHandler
            // still lists as pending for it, and a category with nothing pending produces no
            // callbacks.
            downloadCategories(new String[] { "photos.sync", "videos.sync",
                    "music.sync", "document.sync" });

            if (transferCallLogs) {
                currentCategory = "calllogs.sync";
                // Reset before each run so a count left over from an earlier restore is not
                // reported when the call log file is missing or empty.
                callLogCount = 0;
                checkCancelled();
                callback.onCategoryStart("calllogs.sync");
                downloadMessages("call");
                logger.debug(TAG, "CallLogs Restoring messages...");
                // The call log import runs only if the download wrote the "call" file. If all
                // download attempts failed, onRequestFailed has already fired and the category
                // ends with whatever callLogCount holds.
                if (resultFiles.getFileForType("call").exists()) {
                    logger.debug(TAG, "CallLogs Restoring messages...file written to "
                            + resultFiles.getFileForType("call").getAbsolutePath());
                    messagesUtil.restoreCalls(resultFiles, new IOProgress() {

                        @Override
                        public void onProgress(int index, int count) {
                            // Each call log entry adds an equal share of a fixed 4 MiB weight. For
                            // example, 200 entries give 4194304 / 200 = 20971 bytes each. A count
                            // of 0 adds nothing and avoids dividing by zero.
                            long size = 0;
                            if (count > 0) {
                                size = 4 * 1024 * 1024 / count;
                            }
                            restoreDetails.updateProgress("calllogs.sync", true, size, 4 * 1024 * 1024);

                            callback.onProgress("calllogs.sync");
                            callback.onItemComplete("calllogs.sync");
                            pingIfDue();
                        }

                        @Override
                        public void onError(Exception e) {
                            // A MessageException counts as one failed item. Any other exception is
                            // reported as a failed request. Either way, one error with status 204
                            // is recorded.
                            if (e instanceof MessageException) {
                                restoreDetails.updateProgress("calllogs.sync", false, 0,
                                        4 * 1024 * 1024);
                                callback.onItemFailed();
                            } else {
                                callback.onRequestFailed();
                            }
                            result.recordError("calllogs.sync", 1, 0, 204);
                        }

                        @Override
                        public void onCancelled() {
                        }

                        // The import reports its entry count before it makes progress. That count
                        // becomes the transferred total for the category.
                        @Override
                        public void reportCount(int count) {
                            callLogCount = count;
                            callback.onCountReady();
                        }
                    });
                }
                restoreDetails.addCompletedBytes("calllogs.sync", 0);
                checkCancelled();
                callback.onCategoryEnd("calllogs.sync");
                result.getOrCreateContent("calllogs.sync").setTransferredItems(callLogCount);
            }

            currentCategory = "";
            if (transferMessages) {
                currentCategory = "messages.sync";
                checkCancelled();
                callback.onCategoryStart("messages.sync");
                // SMS and MMS data are only downloaded to files here. They are imported after the
                // "complete" status and onFinished, further down. The fixed 4 MiB weight is
                // credited to the category as soon as both downloads return.
                downloadMessages("sms");
                downloadMessages("mms");
                restoreDetails.addCompletedBytes("messages.sync", 4 * 1024 * 1024);
            }

            checkCancelled();
            // The peer is told the transfer is complete before the local SMS and MMS import,
            // because that import needs no further network traffic.
            postGlobalStatus(client, port, "complete", 0);
            callback.onFinished();
            if (transferMessages) {
                smsAppUtils.isDefaultSmsAppRequired();

                // The expected message total is passed to the progress adapter so listener updates
                // can show completed out of expected.
                int itemCount = restoreDetails.getCategory("messages.sync").getTotalFiles();
                logger.debug(TAG, "SMS Restoring messages...");
                if (resultFiles.getFileForType("sms").exists()) {
                    logger.debug(TAG, "SMS Restoring messages...file written to "
                            + resultFiles.getFileForType("sms").getAbsolutePath());
                    // The SMS and MMS imports share one progress adapter type. Both advance the
                    // same "messages.sync" completed-file counter.
                    messagesUtil.restoreSms(resultFiles, messageProgress("sms", itemCount));
                }
                checkCancelled();

                logger.debug(TAG, "MMS Restoring messages...");
                if (resultFiles.getFileForType("mms").exists()) {
                    logger.debug(TAG, "MMS Restoring messages...file written to "
                            + resultFiles.getFileForType("mms").getAbsolutePath());
                    messagesUtil.restoreMms(resultFiles, messageProgress("mms", itemCount));
                }
                checkCancelled();

                // The completed-file count, which the SMS and MMS progress updates have advanced,
                // is both sent to the listener and recorded as the transferred message count.
                int messagesCompletedFiles = restoreDetails.getCategory("messages.sync")
                        .getCompletedFiles();
                listener.onStateChanged(22340, messagesCompletedFiles);

                callback.onCategoryEnd("messages.sync");
                result.getOrCreateContent("messages.sync").setTransferredItems(messagesCompletedFiles);
            }

            callback.onComplete(result);
        } catch (RestoreCancelException cancelled) {
            // On cancel the peer gets a "cancelled" status and the UI gets the partial result. The
            // intent then starts the package's own service with a network-change action.
            postGlobalStatus(client, port, "cancelled", 0);
            callback.onCancelled(result, currentCategory);
            context.startService(new Intent("com.minonia.android.p2p.CHANGE_NETWORKS_ACTION").setPackage(context.getPackageName()));
        }
    }

    /**
     * Continues an interrupted SMS and MMS import from the given indexes, using files left by an
     * earlier run. An SMS index of -1 skips SMS, while MMS is always resumed from its index.
     * Neither this method nor its cancel path sends any status to the peer.
     */
    public final void resumeMessageRestore(int smsResumeSmsIndex, int smsResumeMmsIndex, int count) {
        logger.debug(TAG, "resumeMessageRestore - smsResumeFrom: " + smsResumeSmsIndex + " - mmsResumeFrom: "
                + smsResumeMmsIndex);
        try {
            // The flag is cleared on both this engine and messagesUtil, so a cancel from the
            // earlier run does not stop the resumed import at once.
            setCancelled(false);
            if (smsResumeSmsIndex != -1) {
                logger.debug(TAG, "SMS Resuming restoring messages...");
                if (resultFiles.getFileForType("sms").exists()) {
                    logger.debug(TAG, "SMS Resuming restoring messages...file written to "
                            + resultFiles.getFileForType("sms").getAbsolutePath());
                    messagesUtil.restoreSmsFrom(resultFiles, messageProgress("sms", count), smsResumeSmsIndex);
                }
                checkCancelled();
            }
            logger.debug(TAG, "MMS Resuming restoring messages...");
            if (resultFiles.getFileForType("mms").exists()) {
                logger.debug(TAG, "MMS Resuming restoring messages...file written to "
                        + resultFiles.getFileForType("mms").getAbsolutePath());
                // The count argument feeds only the listener's progress total. It does not limit
                // how many messages are restored.
                messagesUtil.restoreMmsFrom(resultFiles, messageProgress("mms", count), smsResumeMmsIndex);
            }
            checkCancelled();

            int messagesCompletedFiles = restoreDetails.getCategory("messages.sync").getCompletedFiles();
            listener.onStateChanged(22340, messagesCompletedFiles);

            callback.onCategoryEnd("messages.sync");
        } catch (RestoreCancelException e) {
            // A cancel here only informs the callback, always naming "messages.sync". No
            // "cancelled" status is posted to the peer, unlike in startRestore.
            callback.onCancelled(result, "messages.sync");
        }
    }

    /**
     * Sends a status to the peer, making up to three attempts. The loop stops early once
     * onMessageSent sets done[0]. Errors, either thrown or delivered through the callback, are
     * only printed, so a failed status never interrupts the restore.
     */
    private void postGlobalStatus(final Client client, final int port,
            final String status, final long timeLeftMillis) {
        // A one-element array lets the anonymous callback set the flag that the loop condition
        // reads.
        final boolean[] done = { false };
        for (int i = 0; i < 3 && !done[0]; i++) {
            logger.debug(TAG, "postGlobalStatus attempt #" + (i + 1) + " status " + status);
            try {
                client.setGlobalStatus(new Status(status, null, "", timeLeftMillis),
                        port, new IMessageCallback() {
                            @Override
                            public void onUnauthorized() {

                            }

                            @Override
                            public void onError(P2PException e) {
                                e.printStackTrace();
                            }

                            @Override
                            public void onMessageSent() {
                                done[0] = true;
                            }
                        });
            } catch (P2PException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The flag is read and written under the instance lock, so a cancel requested from another
     * thread is seen by the next checkpoint.
     */
    private synchronized boolean isCancelled() {
        return cancelled;
    }

    /**
     * Cancellation is forwarded to messagesUtil so imports that are already running inside it can
     * stop as well.
     */
    final synchronized void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
        messagesUtil.setCancelled(cancelled);
    }

    /**
     * The single cancellation checkpoint. Every loop and stream copy in the engine calls it and
     * lets the exception climb to startRestore or resumeMessageRestore.
     */
    public final void checkCancelled() throws RestoreCancelException {
        if (isCancelled()) {
            logger.debug(TAG, "Restore cancelled");
            throw new RestoreCancelException();
        }
    }

    /**
     * Downloads every pending item for each category in turn. Each item gets up to three attempts.
     * A file already on disk at the expected size counts as done without a transfer. Items that
     * still fail go back into restoreDetails, ranked with the last status code, and are recorded
     * as errors.
     */
    private void downloadCategories(String[] categories) throws RestoreCancelException {
        for (String category : categories) {

            List<Item> items = dbHandler.getPendingItems(category);
            // The start and end callbacks fire only for categories with at least one pending item.
            if (items.size() > 0) {
                callback.onCategoryStart(category);
                for (final Item item : items) {
                    checkCancelled();
                    callback.onItemStart(category);

                    final boolean[] success = { false };
                    // These start as a plain Exception so the cancel check after each attempt is
                    // false until a callback stores a RestoreCancelException.
                    final Exception[] exception = { new Exception() };
                    final int[] status = { 0 };
                    final long fileSize = item.getSize();
                    // Reset for each item so the partial-byte figure used on failure refers to
                    // this item only.
                    reportedBytes = 0;
                    final File file = new File(targetDir + "/" + item.getPath());
                    // A path that resolves outside the target folder is never written or retried.
                    // The item goes straight to the failure branch with status 203.
                    final boolean inTargetDir = isInsideTargetDir(file);
                    if (inTargetDir) {
                        file.getParentFile().mkdirs();
                    } else {
                        logger.debug(TAG, "downloadFile path outside target folder " + item.getPath());
                        status[0] = 203;
                    }
                    for (int i = 0; i < 3 && !success[0] && inTargetDir; i++) {
                        checkCancelled();
                        // Checked again on each attempt. A partial file left by an earlier attempt
                        // has the wrong length, so it is downloaded again rather than counted as
                        // done.
                        final boolean isFileDownloaded = isFileDownloaded(item);
                        if (!isFileDownloaded) {
                            logger.debug(TAG, "downloadFile attempt #" + (i + 1)
                                    + " downloadFile " + item.getPath());
                            try {
                                // The callback methods record the outcome in the arrays. The code
                                // after getItem returns reads them to decide whether to retry.
                                client.getItem(item, port, new IGetItemCallback() {
                                    // An authorization failure records a P2PAuthException with
                                    // status 207 and leaves success false, so the loop retries.
                                    @Override
                                    public void onUnauthorized() {
                                        logger.debug(TAG, "downloadFile unAuthorized(): unAuthorized");
                                        exception[0] = new P2PAuthException();
                                        status[0] = 207;
                                    }

                                    @Override
                                    public void onItemReceived(InputStream response) {
                                        try {
                                            // saveStream writes the item and returns the number of
                                            // bytes read. The item succeeds only if that equals
                                            // the advertised size, and only then is the file
                                            // handed to the media scanner.
                                            final long size = saveStream(item, response, category, file);
                                            if (size == fileSize) {
                                                mediaScanner.scanFile(file.getAbsolutePath(), null);
                                                success[0] = true;
                                                result.addTransferred(category, fileSize);
                                            } else {
                                                logger.debug(TAG, "downloadFile success() - error fileSize mismatch");
                                                status[0] = 203;
                                                exception[0] = new Exception("file only partially written " + item.getId());
                                            }
                                        } catch (IOException e1) {
                                            logger.debug(TAG, "downloadFile success() - error: " + e1.getMessage());
                                            exception[0] = e1;
                                            status[0] = 203;
                                        } catch (RestoreCancelException e) {
                                            // A cancel during the stream copy cannot be thrown out
                                            // of the callback, so it is stored here and rethrown
                                            // by the loop below.
                                            exception[0] = e;
                                        }
                                    }

                                    @Override
                                    public void onError(P2PException e) {
                                        logger.debug(TAG, "downloadFile error(): " + e.getMessage());
                                        exception[0] = e;
                                        status[0] = 203;
                                    }
                                });
                            } catch (Exception e) {
                                logger.debug(TAG, "downloadFile error: " + e.getMessage());
                                exception[0] = e;
                                // An exception thrown by getItem itself gets status 299, which
                                // keeps it apart from errors delivered through the callback.
                                status[0] = 299;
                            }
                            // The partly written file is deleted and one error with status 205 is
                            // recorded before the cancel propagates. The failure branch below is
                            // skipped in that case.
                            if (exception[0] instanceof RestoreCancelException) {
                                result.recordError(category, 1, fileSize, 205);
                                if (file.exists()) {
                                    file.delete();
                                }
                                throw new RestoreCancelException();
                            }
                        } else {
                            logger.debug(TAG, "downloadFile already exists " + item.getPath());
                            // A file that already exists is credited as fully complete, both in
                            // progress and in the transferred bytes.
                            restoreDetails.updateProgress(category, true, item.getSize(), item.getSize());
                            success[0] = true;
                            result.addTransferred(category, fileSize);
                        }
                    }

                    // Reached after three failed attempts or at once for a path outside the target
                    // folder. In both cases status[0] holds the last recorded code.
                    if (!success[0]) {
                        logger.debug(TAG, "setting file download error");
                        // The status code is stored as the item's rank before the item is
                        // re-added, so the failure reason stays with the item in restoreDetails.
                        item.setRank(status[0]);
                        restoreDetails.addItem(category, item);
                        // If chunked saving had already credited some bytes, those bytes are
                        // reported with the failure. Otherwise the failure carries 0 bytes.
                        if (reportedBytes > 0) {
                            restoreDetails.updateProgress(category, false, reportedBytes, item.getSize());
                        } else {
                            restoreDetails.updateProgress(category, false, 0, item.getSize());
                        }
                        // The partial file is removed only when it lies inside the target folder,
                        // so a file outside it is never deleted.
                        if (inTargetDir && file.exists()) {
                            file.delete();
                        }
                        callback.onItemFailed();
                        result.recordError(category, 1, fileSize, status[0]);
                    }

                    callback.onItemEnd(category);
                }
                callback.onCategoryEnd(category);
            }
        }
    }

    /**
     * Writes one item's stream to disk and returns the bytes read. Items smaller than the 2 MiB
     * buffer are copied in one pass. Larger ones go through saveStreamChunked, which reports
     * progress as it goes. For example, a 5 MiB item is chunked and a 1 MiB item is copied whole.
     */
    private long saveStream(Item item, InputStream response, String category, File file)
            throws RestoreCancelException, IOException {
        long totalRead;
        final long fileSize = item.getSize();
        boolean chunked = fileSize >= buffer.length;
        if (chunked) {
            totalRead = saveStreamChunked(file, item, response, category);
        } else {
            BufferedOutputStream output = null;
            BufferedInputStream input = null;
            try {
                checkCancelled();
                statistic.beginOperation();
                output = new BufferedOutputStream(new FileOutputStream(file), 16 * 1024);
                input = new BufferedInputStream(response);
                // The whole stream is copied in one call, with no cancel check during the copy, so
                // small items are only checked for cancellation before they start.
                final long read = IOUtils.copyLarge(input, output);
                statistic.commitOperation(read);
                restoreDetails.setBytesPerSecond(statistic.getBytesPerSecond());
                totalRead = read;

                // Progress for a small item is reported only once it is complete. A short read
                // adds nothing, and downloadCategories then treats the size mismatch as a failure.
                if (read == fileSize) {
                    restoreDetails.updateProgress(category, true, fileSize, fileSize);
                }
            } finally {
                closeStreams(input, output);
            }
        }
        return totalRead;
    }

    /**
     * Copies the stream through the shared buffer until read returns 0 or less, checking for
     * cancellation before each read and before each write. The completed total grows by each new
     * chunk. For example, chunks of 2 MiB and then 1 MiB raise reportedBytes from 2 MiB to 3 MiB,
     * adding 1 MiB.
     */
    private long saveStreamChunked(File file, Item item, InputStream response, String category) throws RestoreCancelException, IOException {
        long totalRead;
        final long fileSize = item.getSize();
        BufferedOutputStream output = null;
        try {
            output = new BufferedOutputStream(new FileOutputStream(file), 16 * 1024);
            int n;
            totalRead = 0;
            do {
                checkCancelled();
                statistic.beginOperation();
                n = response.read(buffer);
                if (n > 0) {
                    checkCancelled();
                    output.write(buffer, 0, n);
                    statistic.commitOperation(n);
                    restoreDetails.setBytesPerSecond(statistic.getBytesPerSecond());
                    totalRead = totalRead + n;
                    // Only the bytes not yet reported are added, so restoreDetails never counts
                    // the same byte twice.
                    if (reportedBytes < totalRead) {
                        restoreDetails.addCompletedBytes(category, totalRead - reportedBytes);
                        reportedBytes = totalRead;
                    }
                    callback.onProgress(category);
                } else {
                    // A zero-byte read still closes the timing window the statistic opened for it.
                    statistic.commitOperation(0);
                }
            } while (n > 0);
            // The bytes were already added chunk by chunk, so completion marks the item done with
            // 0 extra bytes.
            if (totalRead == fileSize) {
                restoreDetails.updateProgress(category, true, 0, fileSize);
            }
        } finally {
            // Unlike the unchunked path, this closes the network stream directly as well as the
            // file.
            closeStreams(response, output);
        }
        return totalRead;
    }

    /**
     * The output is flushed before it is closed. Each step has its own try, so a failure in one
     * step does not skip closing the other stream.
     */
    private static void closeStreams(InputStream input, BufferedOutputStream output) {
        if (output != null) {
            try {
                output.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved before the check. A
     * separator is appended to the base so that a sibling such as "/data/target2" does not match
     * "/data/target". If a path cannot be resolved, the file is treated as outside.
     */
    private boolean isInsideTargetDir(File file) {
        try {
            String base = targetDir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A file counts as downloaded only if it lies inside the target folder, exists, and has
     * exactly the item's advertised size.
     */
    private boolean isFileDownloaded(Item item) {
        File file = new File(targetDir + "/" + item.getPath());
        if (!isInsideTargetDir(file)) {
            return false;
        }
        boolean exists = file.exists();
        if (exists) {
            exists = file.length() == item.getSize();
        }
        return exists;
    }

    /**
     * Fetches all contact cards as one stream into contacts.vcf in the cache folder, making up to
     * three attempts. A cancel stored by the callback is rethrown. If all attempts fail,
     * onRequestFailed fires and vcardFile may be null or may point to a file that was never
     * written.
     */
    private void downloadContacts() throws RestoreCancelException {
        logger.debug(TAG, "downloadContacts");
        final boolean[] success = { false };
        final Exception[] exception = { new Exception() };
        for (int i = 0; i < 3 && !success[0]; i++) {
            checkCancelled();
            try {
                // The file reference is reset at the start of each attempt, so a null set by a
                // failed write is replaced on retry.
                vcardFile = new File(context.getCacheDir().getAbsolutePath() + "/contacts.vcf");
                client.getContactsCards(port, new IGetContactsCardsCallback() {
                    @Override
                    public void onUnauthorized() {
                        logger.debug(TAG, "downloadContacts unAuthorized()");
                        exception[0] = new Exception("unAuthorized");
                    }

                    @Override
                    public void onError(P2PException e) {
                        logger.debug(TAG, "downloadContacts error(): " + e.getMessage());
                        exception[0] = e;
                    }

                    @Override
                    public void onCardsReceived(InputStream response) {

                        BufferedOutputStream output = null;
                        statistic.beginOperation();
                        BufferedInputStream input = null;
                        try {
                            checkCancelled();
                            output = new BufferedOutputStream(new FileOutputStream(vcardFile));
                            input = new BufferedInputStream(response);

                            final long read = IOUtils.copyLarge(input, output);
                            success[0] = true;
                            statistic.commitOperation(read);
                            restoreDetails.setBytesPerSecond(statistic.getBytesPerSecond());

                        } catch (RestoreCancelException e1) {
                            exception[0] = e1;
                        } catch (Exception e) {
                            // Clearing the reference makes restoreContacts skip the import if this
                            // was the last attempt. A failure delivered through onError leaves the
                            // reference set, and restoreContacts then logs a missing file.
                            vcardFile = null;
                            logger.debug(TAG, "downloadContacts success() - error: " + e.getMessage());
                            exception[0] = e;

                        } finally {
                            closeStreams(input, output);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (exception[0] instanceof RestoreCancelException) {
                throw new RestoreCancelException();
            }
        }
        if (!success[0]) {
            callback.onRequestFailed();
        }
    }

    /**
     * Reads cards one by one from the downloaded vCard file and inserts each through
     * ContactOperations. It returns the number of cards read, which includes cards whose insert
     * reports failure. The finally block marks contacts as restored and clears the exclusion
     * lists, even when a cancel interrupts the loop.
     */
    private int restoreContacts(int contactCount) throws RestoreCancelException {
        final int[] restoredCount = { 0 };
        if (vcardFile != null) {
            FileReader fileReader;
            ContactOperations contactOperations = null;
            try {
                fileReader = new FileReader(vcardFile);
                VCardReader vCardReader = new VCardReader(fileReader);
                contactOperations = new ContactOperations(context, logger, xmlParser);
                // When this resource flag is on, the display names of contacts already on the
                // device become excluded keys for ContactOperations.
                if (context.getResources().getBoolean(R.bool.restore_skip_existing_contacts)) {
                    contactNames = readContactNames();
                    contactOperations.setExcludedKeys(contactNames);
                }
                // Each contact adds an equal share of the fixed 4 MiB weight. For example, 1000
                // expected contacts give 4194304 / 1000 = 4194 bytes each. An expected count of 0
                // gives 0.
                final long itemSize = (contactCount > 0) ? 4 * 1024 * 1024 / contactCount : 0;
                try {
                    VCard vcard;
                    while ((vcard = vCardReader.readNext()) != null) {
                        checkCancelled();
                        // The count goes up before the insert, so it reflects cards processed, not
                        // inserts that succeeded.
                        restoredCount[0] += 1;
                        contactOperations.insertContact(vcard, new ContactOperations$ContactsRestoreCallback() {

                            @Override
                            public void onStart() {
                                callback.onItemComplete("contacts.sync");
                                pingIfDue();
                            }

                            @Override
                            public void onSuccess() {
                                restoreDetails.updateProgress("contacts.sync", true, itemSize, 4 * 1024 * 1024);
                                callback.onProgress("contacts.sync");
                                pingIfDue();
                            }

                            @Override
                            public void onFailure() {
                                result.recordError("contacts.sync", 1, 0, 204);
                                restoreDetails.updateProgress("contacts.sync", false, itemSize, 4 * 1024 * 1024);
                                callback.onProgress("contacts.sync");
                                callback.onItemFailed();
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (FileNotFoundException e) {
                logger.debug(TAG, "Contacts VCard is not found", e);
            } finally {
                markContactsRestored();
                if (contactOperations != null) {
                    contactOperations.clearExcludedKeys();
                }
                if (contactNames != null) {
                    contactNames.clear();
                }
            }
        }
        return restoredCount[0];
    }

    /**
     * Downloads one message data type ("call", "sms" or "mms") into its file from resultFiles,
     * making up to three attempts. For "mms" an attempt succeeds only if the attachments also
     * download. Other failures end with onRequestFailed, and a cancel is rethrown.
     */
    private void downloadMessages(final String fileType) throws RestoreCancelException {
        logger.debug(TAG,

                "download messages...get file - " + fileType);
        final boolean[] success = { false };
        final Exception[] exception = { new Exception() };
        for (int i = 0; i < 3 && !success[0]; i++) {
            checkCancelled();

            logger.debug(TAG,

                    "downloadMessages attempt #" + (i + 1));
            client.getMessages(port, fileType, new IGetMessagesCallback() {
                @Override
                public void onUnauthorized() {
                    logger.debug(TAG, "downloadMessages unAuthorized()");
                    exception[0] = new Exception("unAuthorized");
                }

                @Override
                public void onMessagesComplete() {
                    logger.debug(TAG,

                            "downloadMessages rangeNotAccessible()");
                    exception[0] = new Exception("range not accessible");
                }

                @Override
                public void onError(P2PException e) {
                    logger.debug(TAG, "downloadMessages error(): " + e.getMessage());
                    exception[0] = e;
                }

                @Override
                public void onMessagesReceived(InputStream response) {
                    FileOutputStream output = null;
                    try {
                        checkCancelled();
                        logger.debug(TAG, "download messages...file received");
                        File outputFile = resultFiles.getFileForType(fileType);
                        output = new FileOutputStream(outputFile);
                        IOUtils.copy(response, output);
                        // MMS text and attachments come from separate requests. The attachments
                        // are fetched inside this callback, right after the message file is
                        // written.
                        if ("mms".equals(fileType)) {
                            success[0] = downloadAttachments();
                        } else {
                            success[0] = true;
                        }
                    } catch (RestoreCancelException e1) {
                        exception[0] = e1;
                    } catch (Exception e) {
                        logger.debug(TAG, "downloadMessages success() - error: " + e.getMessage());
                        exception[0] = e;
                    } finally {
                        if (output != null) {
                            try {
                                output.flush();
                                output.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (response != null) {
                            try {
                                response.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
            if (exception[0] instanceof RestoreCancelException) {
                throw new RestoreCancelException();
            }
        }
        if (!success[0]) {
            callback.onRequestFailed();
        }
    }

    /**
     * Fetches MMS attachments as a zip, making up to three attempts, and returns whether any
     * attempt succeeded. A cancel is rethrown, and a failure after all attempts also fires
     * onRequestFailed.
     */
    private boolean downloadAttachments() throws RestoreCancelException {
        logger.debug(TAG, "MMS download attachments...");
        final boolean[] success = { false };
        final Exception[] exception = { new Exception() };
        for (int i = 0; i < 3 && !success[0]; i++) {
            checkCancelled();
            logger.debug(TAG,

                    "downloadAttachments attempt #" + (i + 1));
            client.getMessageAttachments(port, new IGetMessageAttachmentsCallback() {
                @Override
                public void onUnauthorized() {
                    logger.debug(TAG, "downloadAttachments unAuthorized()");
                    exception[0] = new Exception("unAuthorized");
                }

                @Override
                public void onError(P2PException e) {
                    logger.debug(TAG, "downloadAttachments error(): " + e.getMessage());
                    exception[0] = e;
                }

                // A completion signal alone also counts as success, so a peer that sends no
                // attachments does not cause retries.
                @Override
                public void onAttachmentsComplete() {
                    logger.debug(TAG, "downloadAttachments noContent()");
                    success[0] = true;
                }

                @Override
                public void onAttachmentsReceived(InputStream response) {
                    try {
                        checkCancelled();
                        logger.debug(TAG, "MMS downloading attachments received stream");
                        // The attachment folder under the cache is stored on resultFiles as its
                        // selected file, and the zip is saved and unpacked inside it.
                        resultFiles.setSelectedFile(new File(context.getCacheDir() + "//mms_attachments"));
                        if (!resultFiles.getSelectedFile().exists()) {
                            resultFiles.getSelectedFile().mkdirs();
                        }
                        File zipFile = new File(resultFiles.getSelectedFile().getAbsolutePath()
                                + "//attachments.zip");
                        ZipDownloader zipDownloader = new ZipDownloader();
                        zipDownloader.saveAndUnzip(response, zipFile);
                        success[0] = true;
                    } catch (RestoreCancelException e1) {
                        exception[0] = e1;
                    } catch (Exception e) {
                        logger.debug(TAG, "downloadAttachments success() - error: " + e.getMessage());
                        exception[0] = e;

                    } finally {
                        if (response != null) {
                            try {
                                response.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
            if (exception[0] instanceof RestoreCancelException) {
                throw new RestoreCancelException();
            }
        }
        if (!success[0]) {
            callback.onRequestFailed();
        }
        return success[0];
    }

    /**
     * Builds the progress adapter for the SMS and MMS imports. All updates go to the single
     * "messages.sync" category, while item callbacks use the message type given as the category
     * name.
     */
    private IOProgress messageProgress(final String messageType, final int itemCount) {
        return new IOProgress() {
            @Override
            public void onProgress(int index, int count) {
                // Each imported message adds one completed file with 0 bytes, so file counts carry
                // the message progress rather than byte totals.
                restoreDetails.updateProgress("messages.sync", true, 0, 4 * 1024 * 1024);
                ItemCategory category = restoreDetails.getCategory("messages.sync");

                // The listener receives the running completed count against the expected total
                // passed in by the caller.
                listener.onProgressUpdated(22340, category.getCompletedFiles(), itemCount);

                callback.onItemComplete(messageType);
            }

            @Override
            public void onError(Exception e) {
                if (e instanceof MessageException) {
                    restoreDetails.updateProgress("messages.sync", false, 0, 4 * 1024 * 1024);
                    callback.onItemFailed();
                } else {
                    callback.onRequestFailed();
                }
                result.recordError("messages.sync", 1, 0, 204);
            }

            @Override
            public void onCancelled() {
                // When the import is cancelled, the listener is told how many messages remain,
                // computed as total files minus completed files.
                ItemCategory smsCategory = restoreDetails.getCategory("messages.sync");

                listener.onTransferPaused(22340,
                        smsCategory.getTotalFiles() - smsCategory.getCompletedFiles());
            }

            @Override
            public void reportCount(int count) {
                callback.onCountReady();
            }
        };
    }

    // Pings the peer at most once per report interval, on a background thread.
    private void pingIfDue() {
        long currentTime = System.currentTimeMillis();
        // Pings only when at least reportIntervalMs has passed since the last ping. For example,
        // with the 15000 ms default, calls at 0 s and 10 s ping once, and a call at 16 s pings
        // again.
        if (currentTime >= lastReportTime + reportIntervalMs) {
            lastReportTime = currentTime;
            // The ping runs on its own thread, so the restore callbacks that call pingIfDue do not
            // wait on the network.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A scratch file in the cache is deleted before and after the ping so no ping
                    // data is left behind.
                    File pingFile = new File(context.getCacheDir() + "/pingedfile.dat");
                    deleteQuietly(pingFile);
                    client.ping(2000, 32, pingFile.getAbsolutePath(), new IRequestCallback() {
                        @Override
                        public void onUnauthorized() {

                        }

                        @Override
                        public void onRequestComplete() {

                        }

                        @Override
                        public void onError(P2PException e) {

                        }
                    });
                    deleteQuietly(pingFile);
                }
            }).start();
        }
    }

    /**
     * commit writes the flag synchronously before the restore continues.
     */
    private void markContactsRestored() {
        SharedPreferences preferences = context.getSharedPreferences("mct_prefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(CONTACTS_ALREADY_RESTORED, true);
        editor.commit();
    }

    /**
     * Returns the display name of every contact on the device. If the query returns no cursor or
     * no rows, it returns an empty list.
     */
    private List<String> readContactNames() {
        List<String> names = new ArrayList<String>();
        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        String[] projection = { ContactsContract.Contacts.DISPLAY_NAME };
        Cursor c = null;
        if (uri != null) {
            c = context.getContentResolver().query(uri, projection, null, null, null);
        }
        int size = 0;
        if (c != null) {
            size = c.getCount();
        }
        if (size > 0 && c != null) {
            while (c.moveToNext()) {
                String contactName = c.getString(c
                        .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                names.add(contactName);
            }
        }
        return names;
    }

    /**
     * Any exception from the existence check or the delete is swallowed, so cleanup never
     * interrupts the ping thread.
     */
    static void deleteQuietly(File file) {
        try {
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
        }
    }
}
