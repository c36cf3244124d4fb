/*
 * Turns callbacks from a restore task into notification progress, toasts, analytics events and a
 * closing warning screen. notifyTypeRestoring must come first for each type: it records the
 * current type and the remaining list, and it clears restoreFinished, which opens the gate that
 * progress passes before counts become a percentage and text. The end callbacks take one of three
 * paths. Success may post a final 100% update when types remain. The cancel path applies once
 * setRestoring has raised cancelling. The third path is failure. As a singleton, the listener
 * carries its flags and totals from one restore to the next.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.handlers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.analytics.Analytics;
import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.RestoreTask$RestoreTaskListener;
import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.RestoreTask$RestoreType;
import com.bridato.syncdrive.android.ui.gui.activities.DownloadStatusActivityUtils;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;

import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RestoreTaskListenerImpl implements Constants, RestoreTask$RestoreTaskListener {

    private final MmNotificationHandler notificationHandler;

    private final Log log;

    final Context context;

    final ToastFactory toastFactory;

    private final DownloadStatusActivityUtils downloadStatusActivityUtils;

    /**
     * Last positive totals seen in progress reports. onRestoreCancelled reuses them to post a
     * final update for the type just finished.
     */
    private int messageTotal;
    private int callTotal;

    private final Appenrich appenrich;
    private final Analytics analytics;

    private RestoreTask$RestoreType restoreType;
    private List<RestoreTask$RestoreType> restoreTypes;

    /**
     * Volatile so that writes from one thread are seen by calls on another. restoreFinished starts
     * as true, so no progress is shown before notifyTypeRestoring.
     */
    private volatile boolean restoreFinished = true;
    private volatile boolean cancelling = false;

    @Inject
    public RestoreTaskListenerImpl(Log log, Context context,
                                   MmNotificationHandlerFactory notificationHandlerFactory,
                                   DownloadStatusActivityUtils downloadStatusActivityUtils,
                                   Appenrich appenrich, Analytics analytics,
                                   ToastFactory toastFactory) {
        this.log = log;
        // prepare runs once here, before any callback can use the handler.
        this.notificationHandler = notificationHandlerFactory.create();
        this.notificationHandler.prepare();
        this.context = context;
        this.downloadStatusActivityUtils = downloadStatusActivityUtils;
        this.appenrich = appenrich;
        this.analytics = analytics;
        this.toastFactory = toastFactory;
    }

    /**
     * Takes the cancel path. Analytics records a cancel and both flags are reset, so the next
     * restore starts clean. The notification is removed, the status screen is reset, and the
     * cancelled warning activity is shown.
     */
    @Override
    public final void onRestoreCompleted() {
        log.debug("RestoreTaskListenerImpl", "onFinished.called");
        analytics.cancelRestore();
        restoreFinished = true;
        cancelling = false;
        notificationHandler.cancelNotification();
        downloadStatusActivityUtils.reset();
        displayRestoreCancelledActivity();
    }

    @Override
    public final void onRestoreCancelled() {
        log.debug("RestoreTaskListenerImpl", "onSuccess.called");
        restoreFinished = true;
        // A pending cancel turns this end into the cancel path.
        if (cancelling) {
            onRestoreCompleted();
        } else {
            log.debug("RestoreTaskListenerImpl", "onSuccess: RESTORE appevent triggered is cancel is not called");
            Appenrich.emitAppEvent("RESTORE");
            cancelling = false;
            if (restoreTypes == null || restoreTypes.size() == 0) {
                HashMap<String, String> params = new HashMap<>();
                params.put("restoreresult", "succeeded");
                analytics.completeRestore(params);
                new Handler(Looper.getMainLooper()).post(
                        new Runnable() {
                            @Override
                            public void run() {
                                String message = context.getString(R.string.restore_completed_toast_format, context.getString(R.string.local_device_location));
                                toastFactory.makeToastFromText(message, Toast.LENGTH_SHORT).show();
                            }
                        });
                notificationHandler.onFinished(context.getString(R.string.restore_notification_completed));
            } else if (restoreType == RestoreTask$RestoreType.MSG) {
                updateProgress(0, messageTotal, 0, messageTotal, false);
            } else if (restoreType == RestoreTask$RestoreType.CALLLOGS) {
                updateProgress(callTotal, 0, callTotal, 0, false);
            }
        }
    }

    @Override
    public final void onRestoreFailed() {
        log.debug("RestoreTaskListenerImpl", "onError.called");
        HashMap<String, String> params = new HashMap<>();
        params.put("restoreresult","failed");
        analytics.completeRestore(params);
        restoreFinished = true;
        cancelling = false;
        notificationHandler.onFinished(context.getString(R.string.restore_notification_failed));
    }

    @Override
    public final void onRestoreProgress(int nCallsRestored, int nMsgRestored, int nCallsTotal,
            int nMsgTotal) {
        log.debug("RestoreTaskListenerImpl", "calls{r: %d, t: %d}, msgs{r: %d, t: %d}",
                nCallsRestored, nCallsTotal,
                nMsgRestored, nMsgTotal);
        updateProgress(nCallsRestored, nMsgRestored, nCallsTotal, nMsgTotal, true);
    }

    private void updateProgress(int nCallsRestored, int nMsgRestored,
            int nCallsTotal, int nMsgTotal, boolean isProgress) {
        int nPercentage;
        String text;
        // Drops the update unless progress is still to be shown.
        if (!isRestoreCancelled()) {
            log.debug("RestoreTaskListenerImpl", "restore is not running, ignore");
            return;
        }
        if (nMsgTotal > 0) {
            messageTotal = nMsgTotal;
            // while still in progress the count stays below the total
            if (isProgress && (nMsgRestored >= nMsgTotal)) {
                // For example, 50 of 50 during progress becomes 49 of 50 and 98%, so 100% appears
                // only from the final non-progress call.
                nMsgRestored = nMsgTotal - 1;
            }
            nPercentage = (int) ((double) nMsgRestored / nMsgTotal * 100.0);
            text = context.getString(R.string.restore_messages_progress_format, nMsgRestored, nMsgTotal);
            log.debug("RestoreTaskListenerImpl", "percentage: %d, description: %s", nPercentage,
                    text);
            notificationHandler.updateProgress(nPercentage, text, getDescription());
        } else if (nCallsTotal > 0) {
            callTotal = nCallsTotal;
            if (isProgress && (nCallsRestored >= nCallsTotal)) {
                nCallsRestored = nCallsTotal - 1;
            }
            nPercentage = (int) ((double) nCallsRestored / nCallsTotal * 100.0);
            text = context.getString(R.string.restore_call_logs_progress_format, nCallsRestored, nCallsTotal);
            log.debug("RestoreTaskListenerImpl", "percentage: %d, description: %s", nPercentage,
                    text);
            notificationHandler.updateProgress(nPercentage, text, getDescription());
        }
    }

    /**
     * Returns null while cancelling, for a lone MSG and for lists of other sizes. One CALLLOGS or
     * MEDIA entry names that type; two entries name both.
     */
    private String getDescription() {
        String description = null;
        if (cancelling) {
            return description; //null
        }
        if ( null != restoreTypes) {
            if (restoreTypes.size() == 1) {
                if (restoreTypes.get(0) == RestoreTask$RestoreType.CALLLOGS) {
                    description = context.getString(R.string.restore_next_call_logs);
                } else if (restoreTypes.get(0) == RestoreTask$RestoreType.MEDIA) {
                    description = context.getString(R.string.restore_next_media);
                }
            } else if (restoreTypes.size() == 2) {
                description = context.getString(R.string.restore_next_call_logs_and_media);
            }
        }
        return description;
    }

    @Override
    public final void onRestoreStarted() {
        // nothing to do currently
    }

    @Override
    public final void notifyTypeRestoring(RestoreTask$RestoreType restoreType, List<RestoreTask$RestoreType> restoreTypes) {
        log.debug("RestoreTaskListenerImpl", "onRestore.called");
        this.restoreType = restoreType;
        this.restoreTypes = restoreTypes;
        // Clearing the flag lets progress for this type pass the gate, even when only MEDIA
        // remains.
        restoreFinished = false;
    }

    @Override
    public final boolean isRestoreCancelled() {
        // True when not cancelling and either types remain other than a lone MEDIA, or the current
        // type has not finished. For example, [CALLLOGS] with restoreFinished true gives true,
        // while [MEDIA] with restoreFinished true gives false.
        return !cancelling && ((restoreTypes != null && restoreTypes.size() != 0 && (restoreTypes.size() != 1 || (restoreTypes.get(0) != RestoreTask$RestoreType.MEDIA)) || !restoreFinished));
    }

    @Override
    public final void setRestoring(boolean isCancelling) {
        log.debug("RestoreTaskListenerImpl", "setCancelling.called");
        // Once set, progress is dropped and getDescription returns null. Each of the three end
        // callbacks clears it again.
        cancelling = true;
        toastFactory.makeToastFromText(context.getString(R.string.restore_cancelled_toast_format, context.getString(R.string.local_device_location)), Toast.LENGTH_LONG).show();
    }

    private void displayRestoreCancelledActivity() {
        log.debug("RestoreTaskListenerImpl", "displayRestoreCancelledActivity");
        Bundle bundle = new Bundle();
        bundle.putInt("TITLE", R.string.restore_cancelled_title);
        bundle.putInt("HEAD", R.string.restore_cancelled_head);
        Intent intent = new Intent(context, WarningActivity.class);
        intent.putExtras(bundle);
        // NEW_TASK lets the activity start from a non-activity context. CLEAR_TOP with SINGLE_TOP
        // reuses a running WarningActivity instead of stacking another.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);

    }
}
