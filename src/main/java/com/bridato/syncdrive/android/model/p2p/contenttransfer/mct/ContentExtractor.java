/*
 * Runs one full extraction pass over media, SMS, MMS and call logs, and reports progress to the
 * rest of the app as broadcasts. extract calls its steps in a fixed order: the media scan, then
 * SMS export, then MMS export with zipping of the selected attachment directory, then call log
 * export. After the message and call steps it records per-category counts on the media collection.
 * Every progress callback goes through sendProgress, which throttles broadcasts with an
 * IntervalTrip created at the start of extract.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer.mct;

import android.content.Context;
import android.content.Intent;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.messaging.Result;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.IntervalTrip;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctMessagesUtil;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.ZipDownloader;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.File;
import java.io.IOException;

public class ContentExtractor {

    private static final String TAG = ContentExtractor.class.getSimpleName();
    /**
     * Updated from the media scan callback with the current count and total, for readers elsewhere
     * to observe.
     */
    final FilesTally filesTally;
    /**
     * Created anew in extract, so sendProgress must not be called before extract has started.
     */
    private IntervalTrip intervalTrip;
    private final MctMediaCollection mediaCollection;
    private final MctMessagesUtil messagesUtil;
    private final Context context;
    private final Result result;
    private final Log log;
    /**
     * messageCount gathers the counts reported by both the SMS and MMS exports. callCount holds
     * the last count reported by the call export.
     */
    int messageCount, callCount;

    public ContentExtractor(Context context,
                            MctMediaCollection mediaCollection,
                            MctMessagesUtil messagesUtil,
                            FilesTally filesTally,
                            Result result,
                            Log log) {
        this.context = context;
        this.mediaCollection = mediaCollection;
        this.messagesUtil = messagesUtil;
        this.filesTally = filesTally;
        this.result = result;
        this.log = log;
    }

    /**
     * The interval value is passed straight to IntervalTrip and governs how often progress
     * broadcasts are sent. The blacklist string is only logged here and handed to scanMedia.
     */
    public final void extract(final String action, final String key, long interval, String blacklist) {

        intervalTrip = new IntervalTrip(interval);

        log.info(TAG, "Blacklist is " + blacklist);

        mediaCollection.scanMedia(context, blacklist, new MctMediaCollection.IOProgress() {
            @Override
            public void onProgress(int progress, int files) {
                filesTally.setCount(progress);
                filesTally.setTotal(files);
            }
            @Override
            public void onFileProgress(String filename, int progress, int files) {
                sendProgress(action, key, new ExtractionProgress(filename, progress, files));
            }
        });

        messagesUtil.exportSms(result, "sms", new MctMessagesUtil.IOProgress() {
            @Override
            public void onError(Exception exception) {

            }

            @Override
            public void reportCount(int count) {
                // Adds rather than assigns, so the MMS counts reported later in extractMms are
                // summed with the SMS counts.
                messageCount += count;
            }

            @Override
            public void onProgress(int progressInt, int max) {
                sendProgress(action, key, new ExtractionProgress("sms", progressInt, max));
            }

            @Override
            public void onCancelled() {

            }
        });

        extractMms(action, key);
        // Runs after both SMS and MMS exports, so the "messages.sync" count covers both kinds of
        // message.
        mediaCollection.setCategoryCount("messages.sync", messageCount);

        messagesUtil.exportCalls(result, "call", new MctMessagesUtil.IOProgress() {
            @Override
            public void onError(Exception exception) {

            }

            @Override
            public void reportCount(int count) {
                // Assigns rather than adds, so if reportCount is called more than once, only the
                // last value reaches "calllogs.sync".
                callCount = count;
            }

            @Override
            public void onProgress(int progressInt, int max) {
                sendProgress(action, key, new ExtractionProgress("call", progressInt, max));
            }

            @Override
            public void onCancelled() {

            }
        });
        mediaCollection.setCategoryCount("calllogs.sync", callCount);

        // An ExtractionProgress built with no arguments is sent after all steps. It still passes
        // the same interval check as every other update.
        sendProgress(action, key, new ExtractionProgress());
    }

    /**
     * Broadcasts the progress under the given extra key only when the interval has elapsed and an
     * action was given. A null action therefore turns progress reporting off entirely.
     */
    final void sendProgress(String action, String key, ExtractionProgress progress) {
        if (intervalTrip.isIntervalElapsed() && action != null) {
            Intent intent = new Intent(action);
            intent.putExtra(key, progress);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Exports MMS into result, then zips the result's selected directory into an attachments.zip
     * file inside that same directory. A zip failure is logged and does not stop extract from
     * continuing to the call log export.
     */
    private void extractMms(final String action, final String key) {

        messagesUtil.exportMms(result, "mms", new MctMessagesUtil.IOProgress() {

            @Override
            public void onError(Exception exception) {

            }

            @Override
            public void reportCount(int count) {
                messageCount += count;
            }

            @Override
            public void onProgress(int progressInt, int max) {
                sendProgress(action, key, new ExtractionProgress("mms", progressInt, max));
            }

            @Override
            public void onCancelled() {

            }
        });

        // The zip path is recorded on result before zipping, so result points at it even if
        // zipFiles then throws.
        result.setExportFile(new File(result.getSelectedFile().getAbsolutePath() + "/attachments.zip"));

        try {
            new ZipDownloader();
            ZipDownloader.zipFiles(result.getSelectedFile(), result.getExportFile());
            log.debug(TAG, "Zip file is", result.getExportFile().getAbsolutePath());
        }
        catch (IOException e) {
            log.errorWithThrowable(TAG, "Error zipping MMS attachments", e);
        }
    }
}
