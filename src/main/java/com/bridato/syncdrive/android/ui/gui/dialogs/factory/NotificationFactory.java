/*
 * Builds the app's status-bar notifications for transfers, warnings and backup progress through
 * one lazily created shared instance. Almost every builder goes through buildFlaggedNotification,
 * which creates a Notification from an icon, ticker text and the current time and ORs in the
 * requested flags. Those flags decide whether the user can clear the notice (FLAG_NO_CLEAR,
 * FLAG_ONGOING_EVENT) or whether a tap removes it (FLAG_AUTO_CANCEL). The toggle notification is
 * the one builder that adds no flags.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import com.bridato.syncdrive.android.ui.R;

import android.app.Notification;
import android.content.Context;

public class NotificationFactory {

    /**
     * Stays null until the first getInstance() call creates it, and that object is then returned
     * to every later caller.
     */
    private static NotificationFactory instance = null;

    protected NotificationFactory() {
    }

    public static NotificationFactory getInstance() {
        if (instance == null) {
            instance = new NotificationFactory();
        }
        return instance;
    }

    /**
     * FLAG_NO_CLEAR keeps this transfer notice from being removed by the user's clear-all action.
     * It is built exactly the same way as createProgressNotification.
     */
    public final Notification createOngoingNotification(Context context) {
        return buildFlaggedNotification(R.drawable.ic_0155, context
                .getString(R.string.notification_transfer_in_progress),
                System.currentTimeMillis(), Notification.FLAG_NO_CLEAR);
    }

    public final Notification createWarningNotification(Context context) {
        return createNotification(R.drawable.ic_0155, context
                .getString(R.string.dialog_title_warning_default));
    }

    public final Notification createAlertNotification(Context context) {
        return createNotification(R.drawable.ic_0155, context
                .getString(R.string.dialog_title_warning_default));
    }

    /**
     * When enabled is true the restoring text is used, and when false the downloading text. Unlike
     * the other builders no flag is added, so the notification is cleared normally.
     */
    public final Notification createToggleNotification(Context context,
            boolean enabled) {
        String text = context
                .getString(enabled ? R.string.progress_restoring
                        : R.string.progress_downloading);
        Notification notification = new Notification(R.drawable.ic_0155,
                text, System.currentTimeMillis());

        return notification;
    }

    /**
     * Shared by the warning, alert, info and message builders. FLAG_AUTO_CANCEL makes each of
     * these notices disappear once it is tapped.
     */
    private Notification createNotification(int icon, CharSequence tickerText) {
        return buildFlaggedNotification(R.drawable.ic_0155, tickerText,
                System.currentTimeMillis(), Notification.FLAG_AUTO_CANCEL);
    }

    /**
     * Needs no instance and accepts any icon, time and flags. The flag is ORed into the
     * constructor's flags rather than assigned, and several can be passed at once, for example
     * FLAG_ONGOING_EVENT | FLAG_NO_CLEAR as createStartedNotification does.
     */
    public static Notification buildFlaggedNotification(int icon,
            CharSequence tickerText, long when, int flag) {

        Notification notification = new Notification(icon, tickerText, when);
        notification.flags |= flag;
        return notification;
    }

    public final Notification createInfoNotification(Context context) {
        return createNotification(R.drawable.ic_0155, context
                .getString(R.string.notification_title_file_transfer));
    }

    public final Notification createMessageNotification(Context context) {
        return createNotification(R.drawable.ic_0155, context
                .getString(R.string.notification_title_file_transfer));
    }

    public final Notification createProgressNotification(Context context) {
	return  buildFlaggedNotification(R.drawable.ic_0155, context
		.getString(R.string.notification_transfer_in_progress),
		System.currentTimeMillis(), Notification.FLAG_NO_CLEAR);
    }

    /**
     * The backup notification while a backup runs; it stays until the backup ends.
     */
    public final Notification createStartedNotification(Context context) {
        // getText keeps any styling in the resource string, which getString would drop. Ongoing
        // plus no-clear means the user cannot dismiss it, so only code that cancels the
        // notification removes it.
        return buildFlaggedNotification(R.drawable.ic_0155, context.getText(R.string.title_itemsync_progress),
                System.currentTimeMillis(), Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR);
    }

    public final Notification createFinishedNotification(Context context) {
        // Finished and cancelled backups use auto-cancel, so these notices go away after a tap,
        // unlike the started notice.
        return buildFlaggedNotification(R.drawable.ic_0155, context.getText(R.string.last_backup_msg_prefix),
                System.currentTimeMillis(), Notification.FLAG_AUTO_CANCEL);
    }

    public final Notification createCancelledNotification(Context context) {
        return buildFlaggedNotification(R.drawable.ic_0155, context.getText(R.string.last_cancelled_msg_prefix),
                System.currentTimeMillis(), Notification.FLAG_AUTO_CANCEL);
    }
}
