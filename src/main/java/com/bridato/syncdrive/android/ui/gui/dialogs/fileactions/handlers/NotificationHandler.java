/*
 * Turns progress callbacks for downloads, backups and restores into status-bar notifications, and
 * keeps an in-progress flag in preferences. setStatus must run first: it builds the progress
 * notification, held in static fields shared by every instance, and sets the downloading flag that
 * onResult and setProgress need before they post. Progress and message calls rebuild the views
 * from the static state and post under id 2. Success, warning and cancel results replace what is
 * on that id, while errors go to id 53420. The ending callbacks clear the flag, and onFinished
 * asks through AlertActivity whether to overwrite files.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.handlers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.IntentStrings;
import com.bridato.syncdrive.android.model.application.WifiConnectionStateListener;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem.DescriptionItemState;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.handlers.ProgressHandler;
import com.bridato.syncdrive.android.model.transport.DownloadDescriptionItemHolder;
import com.bridato.syncdrive.android.model.transport.DownloadQueue;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.bridato.syncdrive.android.model.util.PackageSignatureHelper;
import com.bridato.syncdrive.android.model.util.listeners.ClearNotifsBroadcastReceiver;
import com.bridato.syncdrive.android.ui.gui.activities.DownloadStatusActivityUtils;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.AlertActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.NotificationFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DownloadFileAction;

import java.util.List;

import javax.inject.Singleton;
import com.bridato.syncdrive.android.ui.R;

@Singleton
public class NotificationHandler implements Constants, ProgressHandler {

    /**
     * Static, so every instance edits and posts the same notification. setStatus replaces it
     * whenever it gets a non-null description.
     */
    private static Notification notification;

    /**
     * View state read by buildRemoteViews. It is written through the static setters, which skip it
     * while no notification exists, and reset by setStatus.
     */
    private static String title;
    private static int progress;
    private static String percentText;
    private static String detailText;

    /**
     * setStatus sets it true and the ending callbacks set it false; onResult posts only while it
     * is true.
     */
    private boolean downloading = false;
    /**
     * Last non-null description from setStatus, or the fallback chosen in setTitle. Other
     * callbacks use it as title or body text.
     */
    private String description;
    /**
     * onResult posts only while this is false; every method here that touches it sets it to false.
     */
    private Boolean cancelled = false;
    private long lastUpdateTime;

    /**
     * Package-private so CancelClickListener can log through it and cancel fileAction.
     */
    final Log log;
    private final WifiConnectionStateListener wifiListener;
    private final WarningFactory warningFactory;
    private final PreferencesEndPoint preferences;
    private final NotificationUtils notificationUtils;
    private final DownloadDescriptionItemHolder itemHolder;
    private final DownloadStatusActivityUtils statusActivityUtils;
    private final Context context;
    final DownloadFileAction fileAction;
    final DownloadQueue downloadQueue;
    private final NotificationManager notificationManager;
    private final Notification progressNotification;
    /**
     * One object reused by onStarted and setTitle, so a flag or intent set by one carries into the
     * other's later posts.
     */
    private final Notification errorNotification;
    private final byte[] certBytes;
    private final IntentStrings intentStrings;

    public NotificationHandler(PreferencesEndPoint preferences, NotificationUtils notificationUtils,
            DownloadDescriptionItemHolder itemHolder, Log log, DownloadQueue downloadQueue,
            WifiConnectionStateListener wifiListener, WarningFactory warningFactory,
            DownloadStatusActivityUtils statusActivityUtils, Context context,
            DownloadFileAction downloadFileAction, PackageSignatureHelper packageSignatureHelper,
            IntentStrings inIntentStrings) {
        this.log = log;
        this.log.debug("gui.dialogs.fileactions.handlers.NotificationHandler","NotificationHandler()");

        this.wifiListener = wifiListener;
        this.warningFactory = warningFactory;
        this.preferences = preferences;
        this.notificationUtils = notificationUtils;
        this.itemHolder = itemHolder;
        this.statusActivityUtils = statusActivityUtils;
        this.context = context;
        this.fileAction = downloadFileAction;
        this.downloadQueue = downloadQueue;

        // These two notifications are built once per instance here, unlike the shared static
        // progress notification.
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.log.debug("gui.dialogs.fileactions.handlers.NotificationHandler","prepareConnectingNotification()");
        Notification progressNotification = NotificationFactory.getInstance().createOngoingNotification(this.context);
        RemoteViews rv = new RemoteViews(this.context.getPackageName(), R.layout.download_progress_notification);
        rv.setImageViewResource(R.id.notification_icon, R.drawable.stat_notify_connecting_all);
        rv.setTextColor(R.id.text, notificationUtils.getTextColor());
        rv.setTextColor(R.id.notification_text, notificationUtils.getTextColor());
        progressNotification.contentView = rv;
        progressNotification.contentView.setProgressBar(R.id.progress_bar, 100, 0, false);
        this.progressNotification = progressNotification;
        this.log.debug("gui.dialogs.fileactions.handlers.NotificationHandler","prepareErrorNotification()");
        this.errorNotification = NotificationFactory.getInstance().createWarningNotification(this.context);

        certBytes = packageSignatureHelper.getSignature();
        intentStrings = inIntentStrings;
    }

    /**
     * A null description keeps the stored one and rebuilds only when no notification exists yet.
     * For example, setStatus(null, false) after setStatus("a.jpg", false) only sets the
     * downloading flag. A non-null description always rebuilds, starting the bar at 0 with that
     * description as title.
     */
    @Override
    public final void setStatus(String singleMetadataDescription, boolean isRestore) {
        log.debug("gui.dialogs.fileactions.handlers.NotificationHandler","prepare()");
        if (singleMetadataDescription != null) {
            description = singleMetadataDescription;
        }
        if (singleMetadataDescription != null || notification == null) {
            log.debug("gui.dialogs.fileactions.handlers.NotificationHandler","prepareNotification()");
            // The factory gets the item holder's restore state, while the tap intent below carries
            // the isRestore argument, so the two can differ.
            Notification resultNotif = NotificationFactory.getInstance().createToggleNotification(context,
                    itemHolder.isRestoring());
            Intent intent = new Intent(intentStrings.getSecondaryIntentString());
            intent.putExtra("cert_bytes", certBytes);
            intent.putExtra("is_restore", isRestore);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_UPDATE_CURRENT with request code 0 gives a matching pending intent the new
            // extras, so the latest is_restore is delivered.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Reset before the views are built from them, so a new notification starts at 0% with
            // no percent or detail text.
            progress = 0;
            title = description;
            percentText = null;
            detailText = null;
            RemoteViews rv = (buildRemoteViews());

            resultNotif.contentView = rv;
            resultNotif.contentIntent = pendingIntent;

            // This replaces any flags from the factory, so the notification is dismissed when
            // tapped.
            resultNotif.flags = Notification.FLAG_AUTO_CANCEL;
            notification = resultNotif;

        }
        // Runs on every call, even when nothing was rebuilt.
        setDownloadState(true);
        if (singleMetadataDescription != null) {
            // Saving the name together with the in-progress flag lets later code see which item
            // was downloading. setDownloadState(false) clears only the flag.
            preferences.putBoolean("is_download_in_progress_key", true);
            preferences.putString("download_in_progress_name_key", singleMetadataDescription);
            log.debug("gui.dialogs.fileactions.handlers.NotificationHandler","tuturek prepare set to true, filename saved: %s", singleMetadataDescription);
        }
    }

    /**
     * Fresh views from the static state each time, so every post shows the full current title,
     * percent label, detail line and a 0–100 bar.
     */
    private RemoteViews buildRemoteViews(){
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.download_progress_notification);
        remoteViews.setImageViewResource(R.id.notification_icon, R.drawable.ic_0155);
        remoteViews.setTextColor(R.id.text, notificationUtils.getTextColor());
        remoteViews.setTextColor(R.id.notification_text, notificationUtils.getTextColor());
        remoteViews.setTextColor(R.id.notification_progress_details_text, notificationUtils.getTextColor());
        remoteViews.setProgressBar(R.id.progress_bar, 100, progress, false);
        remoteViews.setTextViewText(R.id.notification_text, title);
        remoteViews.setTextViewText(R.id.text, percentText);
        remoteViews.setTextViewText(R.id.notification_progress_details_text, detailText);
        remoteViews.setViewVisibility(R.id.notification_progress_details_text, View.VISIBLE);
        return remoteViews;
    }

    /**
     * Returns null when no notification exists; the callers here check for that first.
     */
    private Notification refreshNotification(){
        if(notification != null) {
            notification.contentView = buildRemoteViews();
        }

        return notification;
    }

    /**
     * Each setter edits the live views and its static together, and only while the notification
     * and its views exist. refreshNotification then rebuilds the views from these statics.
     */
    private static void setNotificationText(String title) {
        if (NotificationHandler.notification != null && NotificationHandler.notification.contentView != null) {
            NotificationHandler.notification.contentView.setTextViewText(R.id.notification_text, title);
            NotificationHandler.title = title;
        }
    }

    private static void setPercentText(String txt) {
        if (NotificationHandler.notification != null && NotificationHandler.notification.contentView != null) {
            NotificationHandler.notification.contentView.setTextViewText(R.id.text, txt);
            NotificationHandler.percentText = txt;
        }
    }

    private static void setDetailText(String txt) {
        if (NotificationHandler.notification != null && NotificationHandler.notification.contentView != null) {
            NotificationHandler.notification.contentView.setTextViewText(R.id.notification_progress_details_text, txt);
            NotificationHandler.detailText = txt;
        }
    }

    private static void setProgressValue(int percent) {
        if (NotificationHandler.notification != null && NotificationHandler.notification.contentView != null) {
            NotificationHandler.notification.contentView.setProgressBar(R.id.progress_bar, 100, percent, false);
            NotificationHandler.progress = percent;
        }
    }
    
    /**
     * Posts a Canceled warning on id 2, replacing the progress notification there, then clears the
     * downloading flag and its preference.
     */
    @Override
    public final synchronized void onStarted() {
        log.debug("gui.dialogs.fileactions.handlers.NotificationHandler","> onCancel()");

        cancelled = false;

        if (errorNotification != null) {
            log.debug("gui.dialogs.fileactions.handlers.NotificationHandler","onCancel - will display error notification");

            Intent intent = new Intent();
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            String contentText = description;
            // With exactly one item the stored description is shown. Any other count, including 0,
            // uses the summary from getItemsSummary.
            if (itemHolder != null && itemHolder.getItems().size() != 1) {
                contentText = getItemsSummary();
            }
            errorNotification.setLatestEventInfo(context, context.getString(R.string.canceled), contentText,
                    pendingIntent);
            errorNotification.tickerText = context.getString(R.string.canceled);
            // OR-ed into the reused object, so auto-cancel also stays on setTitle's later posts.
            errorNotification.flags |= Notification.FLAG_AUTO_CANCEL;
            NotificationUtils.notifyWithVisibility(notificationManager, 2,
                    errorNotification);

        }
        setDownloadState(false);
        log.debug("gui.dialogs.fileactions.handlers.NotificationHandler","< onCancel()");
    }

    /**
     * Counts items that are neither DOWNLOADED nor SKIPPED against the total. With 5 items, 2
     * downloaded and 1 skipped, the restore or backup plural is chosen for 2 and formatted with 2
     * and 5.
     */
    private String getItemsSummary() {
        List<DescriptionItem> items = itemHolder.getItems();
        int totalCount = items.size();
        int skippedCount = 0;
        for (DescriptionItem item : items) {
            if (item.getState() == DescriptionItemState.DOWNLOADED || item.getState() == DescriptionItemState.SKIPPED) {
                skippedCount += 1;
            }
        }
        int resourceForSummery = itemHolder.isRestoring() ? R.plurals.restore_errork_summarry
                : R.plurals.backup_error_summarry;
        String summary = context.getResources().getQuantityString(resourceForSummery, totalCount - skippedCount,
                totalCount - skippedCount, totalCount);
        return summary;
    }

    /**
     * Forwards the stored description with no detail text, so the detail line keeps its last value
     * unless the queue is paused.
     */
    @Override
    public final synchronized void setProgress(int percentage) {
        updateProgressWithDescription(percentage, description);
    }

    private synchronized void updateProgressWithDescription(final int percent, final String desc) {
        onResult(percent, desc, null);
    }
    
    /**
     * A paused queue bypasses the throttle: with any non-zero pause reason, a 50% call 200 ms
     * after the last post still goes through and clears the detail line. Otherwise 0% and 99% or
     * more always pass, and other values wait a second. A passing call resets the timer even when
     * the downloading or cancelled check then skips the post.
     */
    @Override
    public final void onResult(int percent, String desc, String singleMetReport) {
        boolean isDownloadPaused = downloadQueue.getPauseReasons() != 0;
        
        long currentTime = System.currentTimeMillis();
        // Throttle intermediate updates to at most one per second
        if (percent != 0 && percent < 99 && currentTime < lastUpdateTime + DateUtils.SECOND_IN_MILLIS
                && !isDownloadPaused) {

            return;
        }
        lastUpdateTime = currentTime;
        log.debug("gui.dialogs.fileactions.handlers.NotificationHandler","updateProgress(percentage=%d, description=%s)",
                percent, desc);


        if (isDownloading() && !cancelled) {
            setPercentText(percent + "%");
            setNotificationText(desc);

            if (isDownloadPaused) {
                setDetailText("");
            } else if (singleMetReport != null) {
                setDetailText(singleMetReport);
            }


            setProgressValue(percent);

            if (NotificationHandler.notification != null)
                NotificationUtils.notifyWithVisibility(notificationManager, 2,
                        refreshNotification());
        }
    }

    /**
     * Acts only when the queue reports it should check networks. A null description falls back to
     * the stored one. There is no throttle and no downloading-flag check, and any pause reason
     * clears the detail line.
     */
    @Override
    public final void onMessage(String description) {
        log.debug("gui.dialogs.fileactions.handlers.NotificationHandler","setDescription(%s)", description);

        boolean shouldCheck = downloadQueue.shouldCheckNetworks();
        if (!shouldCheck) {
            log.debug("gui.dialogs.fileactions.handlers.NotificationHandler","setDescription(%s): Not downloading; Ignored.", description);
            return;
        }
        int pauseReason = downloadQueue.getPauseReasons();
        // Same lock as the synchronized methods, so these static edits and the post don't
        // interleave with setProgress or onStarted on this instance.
        synchronized(this) {
        	setNotificationText(description == null ? this.description : description);

        	if (pauseReason != 0) {
        		setDetailText("");
        	}

            if (NotificationHandler.notification != null) NotificationUtils.notifyWithVisibility(notificationManager, 2, refreshNotification());
        }
    }
    
    /**
     * The static progress state goes to 100% with the success text, then a new plain notification
     * replaces it on id 2; tapping it sends ClearNotifsBroadcastReceiver notifid 2. showMessage
     * runs twice, first with the text alone, then with the description.
     */
    @Override
    public final void onPathChanged(final Path response) {
        log.debug("gui.dialogs.fileactions.handlers.NotificationHandler","onSuccess(response=%s)", response);

        cancelled = false;

        String successText = context.getString(itemHolder.isRestoring() ? R.string.restored : R.string.backuped);
        statusActivityUtils.showMessage(successText);
        setNotificationText(successText);
        setPercentText("100%");
        setProgressValue(100);
        setDetailText("");

        final long when = System.currentTimeMillis();
        final Notification statusNotification = new Notification(R.drawable.ic_0155,
                successText, when);
        Intent intent = new Intent(context, ClearNotifsBroadcastReceiver.class);
        intent.putExtra("notifid", 2);
        // Request code 2 with FLAG_CANCEL_CURRENT drops any earlier pending broadcast that matches
        // this intent.
        statusNotification.contentIntent = PendingIntent.getBroadcast(context,
                2, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        statusNotification.setLatestEventInfo(context, successText, description, statusNotification.contentIntent);
        statusNotification.tickerText = successText;

        NotificationUtils.notifyWithVisibility(notificationManager, 2, statusNotification);

        statusActivityUtils.showMessage(successText,description);

        setDownloadState(false);
    }

    /**
     * Keeps the existing progress notification, fills it to 100% with the warning as title and an
     * empty detail line, and reposts it on id 2. Its tap becomes a broadcast of an empty intent.
     * With no notification nothing is posted or shown, but the downloading flag is still cleared.
     */
    @Override
    public final void onWarning(String warning) {
        log.debug("gui.dialogs.fileactions.handlers.NotificationHandler","onSuccess(successString=%s)", warning);
        
        setNotificationText(warning);
        setPercentText("100%");
        setProgressValue(100);
        setDetailText("");

        if (notification != null) {
            Intent intent = new Intent();
            notification.contentIntent = PendingIntent.getBroadcast(context, 2, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            notification.tickerText = warning;
            NotificationUtils.notifyWithVisibility(notificationManager, 2,
                    refreshNotification());

            statusActivityUtils.showMessage(warning, "");
        }

        setDownloadState(false);
    }
    
    /**
     * Removes whatever is on id 2 regardless of the argument, including MmNotificationHandler's
     * notification, which shares that id.
     */
    @Override
    public final void setCancelable(boolean cancelable) {
        notificationManager.cancel(2);
    }
    
    /**
     * Synchronized, so onResult on one thread sees the flag that setStatus set on another.
     */
    private synchronized boolean isDownloading() {
        return downloading;
    }

    /**
     * Only clearing writes the preference. Setting true writes nothing here, because setStatus
     * stores the flag itself only when it has a name.
     */
    private synchronized void setDownloadState(boolean isDownload) {
        log.debug("gui.dialogs.fileactions.handlers.NotificationHandler","setDownloadState(%b)", isDownload);
        if (!isDownload) {
            preferences.putBoolean("is_download_in_progress_key", false);
            log.debug("gui.dialogs.fileactions.handlers.NotificationHandler","\tsaveBooleanPreference(FileAction.IS_DOWNLOAD_IN_PROGRESS_KEY, false)");

        }
        downloading = isDownload;
    }
    
    /**
     * The argument is an error code, handed to the warning factory for the tap intent. Posting
     * under id 53420 leaves the progress notification on id 2 in place. With no stored
     * description, err_no_space_on_device picks the does-not-fit message and any other code the
     * generic failure text. That text stays in description for later calls.
     */
    @Override
    public final void setTitle(String errorcode) {
        
        log.debug("gui.dialogs.fileactions.handlers.NotificationHandler","onError()");
        cancelled = false;
        Intent errorIntent = warningFactory.getWarningIntent(context, errorcode);
        errorNotification.contentIntent = PendingIntent.getActivity(context, 0, errorIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        if (description == null) {
            description = context.getString("err_no_space_on_device".equals(errorcode) ? R.string.alert_error_cant_download_file_does_not_fit_in_msg : R.string.warn_download_failed);
        }
        String contentText = description;
        errorNotification.setLatestEventInfo(context, context.getString(R.string.warn_download_failed),
                contentText, errorNotification.contentIntent);
        errorNotification.tickerText = context.getString(R.string.warn_download_failed);
        
        
        NotificationUtils.notifyWithVisibility(notificationManager, 53420, errorNotification);
        setDownloadState(false);
    }
    
    /**
     * Opens AlertActivity keyed by the file action's id. The listeners registered under that key
     * either set overwrite and run the action again, or cancel the whole download queue.
     */
    @Override
    public final void onFinished() {
        itemHolder.setSkipped(false);
        log.debug("gui.dialogs.fileactions.handlers.NotificationHandler","showReplace()");
        Intent intent = new Intent(context, AlertActivity.class);
        // Needed because startActivity is called on a Context that may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("id", "" + fileAction.getId());
        intent.putExtra("title", R.string.warning_title);
        intent.putExtra("message",
                itemHolder.isRestoring() ? R.string.warn_overwrite_files_to_restore : R.string.warn_overwrite_files_to_backup);
        intent.putExtra("actionbuttontext", R.string.dlg_overwrite);
        intent.putExtra("cancelbuttontext", R.string.skip);
        // Key is the same id string sent as the id extra.
        AlertActivity.registerListeners("" + fileAction.getId(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log.debug("gui.dialogs.fileactions.handlers.NotificationHandler","onClick(OK)");
                itemHolder.setOverwrite(true);
                fileAction.setProgressHandlerReference(null);
                fileAction.execute();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log.debug("gui.dialogs.fileactions.handlers.NotificationHandler","onClick(Cancel)");
                downloadQueue.cancelAll();
            }
        });
        context.startActivity(intent);        
    }

}
