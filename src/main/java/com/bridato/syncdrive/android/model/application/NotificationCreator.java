/*
 * Builds a notification for a given percentage value and cancels notifications on request.
 */
package com.bridato.syncdrive.android.model.application;

import android.app.Notification;

public interface NotificationCreator {
    Notification createNotification(int percent);
    void cancelNotification();
}
