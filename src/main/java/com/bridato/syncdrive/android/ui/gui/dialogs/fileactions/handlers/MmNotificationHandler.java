/*
 * Shows restore progress in a status-bar notification and mirrors each update to the status
 * screen. prepare builds one notification kept in static fields, so all instances share it.
 * prepare must run before updateProgress, or the static setters do nothing and only the status
 * screen is updated. updateProgress throttles, stores the text in the statics, rebuilds the views
 * from them and posts under id 2, the same id NotificationHandler uses, so each replaces the
 * other's. onFinished swaps it for a tap-to-dismiss completion notification under its own id.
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
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.bridato.syncdrive.android.model.util.PackageSignatureHelper;
import com.bridato.syncdrive.android.model.util.listeners.ClearNotifsBroadcastReceiver;
import com.bridato.syncdrive.android.ui.gui.activities.DownloadStatusActivityUtils;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.NotificationFactory;

import javax.inject.Singleton;
import com.bridato.syncdrive.android.ui.R;

@Singleton
public class MmNotificationHandler implements Constants{

    /**
     * Nothing here sets it back to null, so only the first prepare call on any instance builds it.
     */
    private static Notification notification;

    /**
     * View state that buildRemoteViews reads. prepare does not reset this title, so a newly built
     * notification keeps the last one.
     */
    private static String description;
    private static int progress;
    private static String percentText;
    private static String detailText;

    private long lastUpdateTime;
    private String contentText;
    private final NotificationManager notificationManager;
    private final DownloadStatusActivityUtils statusActivityUtils;
    private final Context context;
    private final NotificationUtils notificationUtils;
    private final Log log;
    /**
     * Sent as the cert_bytes extra on the notification's tap intent.
     */
    private final byte[] certBytes;
    private final IntentStrings intentStrings;

    public MmNotificationHandler(NotificationUtils notificationUtils,
            DownloadStatusActivityUtils statusActivityUtils, Log log, Context context,
            PackageSignatureHelper packageSignatureHelper, IntentStrings inIntentStrings) {
        this.log = log;
        this.log.debug("gui.dialogs.fileactions.handlers.MmNotificationHandler","MmNotificationHandler()");

        this.notificationUtils = notificationUtils;
        this.context = context;
        this.statusActivityUtils = statusActivityUtils;

        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.certBytes = packageSignatureHelper.getSignature();
        intentStrings = inIntentStrings;
    }
    
        /**
         * Later calls do nothing once the shared notification exists. The first call resets
         * progress, percent and detail text and then builds the views from them.
         */
        public final void prepare() {
            this.log.debug("gui.dialogs.fileactions.handlers.MmNotificationHandler","prepare()");
            
            if (notification == null) {
                this.log.debug("gui.dialogs.fileactions.handlers.MmNotificationHandler","prepareNotification()");
                
                Notification resultNotif = NotificationFactory.getInstance().createToggleNotification(context, true);
                
                Intent intent = new Intent(intentStrings.getTertiaryIntentString());
                intent.putExtra("cert_bytes", certBytes);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                progress = 0;
                percentText = null;
                detailText = null;
                RemoteViews rv = (buildRemoteViews());

                resultNotif.contentView = rv;
                resultNotif.contentIntent = pendingIntent;
                // This replaces any flags the factory set. FLAG_NO_CLEAR keeps it through a
                // clear-all, so it goes away only through cancelNotification or a replacement on
                // id 2.
                resultNotif.flags = Notification.FLAG_NO_CLEAR;
                notification = resultNotif;
                }
        }
        
        /**
         * Builds a fresh view tree from the static state each time, so every post carries the full
         * current text and a 0–100 bar.
         */
        private RemoteViews buildRemoteViews(){
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.download_progress_notification);
            remoteViews.setImageViewResource(R.id.notification_icon, R.drawable.ic_0155);
            remoteViews.setTextColor(R.id.text, notificationUtils.getTextColor());
            remoteViews.setTextColor(R.id.notification_text, notificationUtils.getTextColor());
            remoteViews.setTextColor(R.id.notification_progress_details_text, notificationUtils.getTextColor());
            remoteViews.setProgressBar(R.id.progress_bar, 100, progress, false);
            remoteViews.setTextViewText(R.id.notification_text, description);
            remoteViews.setTextViewText(R.id.text, percentText);
            remoteViews.setTextViewText(R.id.notification_progress_details_text, detailText);
            remoteViews.setViewVisibility(R.id.notification_progress_details_text, View.VISIBLE);
            return remoteViews;
        }
        
        /**
         * Each setter edits the live views and its static together, and only while the
         * notification and its views exist.
         */
        private static void setNotificationText(String title) {
            if (MmNotificationHandler.notification != null && MmNotificationHandler.notification.contentView != null) {
                MmNotificationHandler.notification.contentView.setTextViewText(R.id.notification_text, title);
                MmNotificationHandler.description = title;
            }
        }
        
        private static void setPercentText(String txt) {
            if (MmNotificationHandler.notification != null && MmNotificationHandler.notification.contentView != null) {
                MmNotificationHandler.notification.contentView.setTextViewText(R.id.text, txt);
                MmNotificationHandler.percentText = txt;
            }
        }
        
        private static void setDetailText(String txt) {
            if (MmNotificationHandler.notification != null && MmNotificationHandler.notification.contentView != null) {
                MmNotificationHandler.notification.contentView.setTextViewText(R.id.notification_progress_details_text, txt);
                MmNotificationHandler.detailText = txt;
            }
        }
        
        private static void setProgressValue(int percent) {
            if (MmNotificationHandler.notification != null && MmNotificationHandler.notification.contentView != null) {
                MmNotificationHandler.notification.contentView.setProgressBar(R.id.progress_bar, 100, percent, false);
                MmNotificationHandler.progress = percent;
            }
        }

        public final synchronized void cancelNotification() {
          notificationManager.cancel(2);
        }
        
        /**
         * Throttle example: after a post at t=1000 ms, a 40% call at t=1500 ms with detail text
         * returns early. A call at 0%, at 99% or above, or with a null supText still posts. A null
         * supText also clears the detail line. The status screen is updated only for calls that
         * pass.
         */
        public final void updateProgress(final int percent, final String text, final String supText) {
            final boolean clear = supText == null;
            final long now = System.currentTimeMillis();
            // Throttle intermediate updates to at most one per second
            if (percent != 0 && percent < 99 && now < lastUpdateTime + DateUtils.SECOND_IN_MILLIS && !clear) {
                return;
            }
            // Set before the work, so each passing call restarts the one-second window.
            lastUpdateTime = now;
            log.debug("gui.dialogs.fileactions.handlers.MmNotificationHandler","updateProgress(percentage=%d, description=%s", percent, text);
            String percentStr = percent + "%";
                setPercentText(percentStr);
                setNotificationText(text);
                if (clear) {
                    setDetailText("");
                } else if (supText != null) {
                    setDetailText(supText);
                }
                setProgressValue(percent);
                if (MmNotificationHandler.notification != null) {
                    // Replaces the views the setters just edited with ones rebuilt from the
                    // statics.
                    MmNotificationHandler.notification.contentView = buildRemoteViews();
                    NotificationUtils.notifyWithVisibility(notificationManager, 2, MmNotificationHandler.notification);
                }
                statusActivityUtils.updateMmRestoreProgress(percent, text, supText);
        }
        /**
         * Cancels the progress notification on id 2 and posts a separate auto-cancel one under id
         * 144426. Its tap sends ClearNotifsBroadcastReceiver that same id as notifid. The static
         * notification stays built, so a later updateProgress posts it again.
         */
        public final void onFinished(final String message) {
        	log.debug("gui.dialogs.fileactions.handlers.MmNotificationHandler","onFinished(%s)", message);
        	final long when = System.currentTimeMillis();
        	final Notification notification = new Notification(R.drawable.ic_0155, message, when);
        	Intent intent = new Intent(context, ClearNotifsBroadcastReceiver.class);
        	intent.putExtra("notifid", 144426);
        	// Request code 4096 with FLAG_CANCEL_CURRENT discards any earlier pending broadcast
        	// with that code.
        	notification.contentIntent = PendingIntent.getBroadcast(context, 4096, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        	notification.setLatestEventInfo(context, message, contentText, notification.contentIntent); 
        	notification.tickerText = message;
        	notification.flags |= Notification.FLAG_AUTO_CANCEL;
        	notificationManager.cancel(2);
        	NotificationUtils.notifyWithVisibility(notificationManager, 144426, notification);
        	statusActivityUtils.updateMmRestoreProgress(100, message, null);
        	statusActivityUtils.showMessage(message,"");
        }
}
