/*
 * Reacts to HTTP 5xx answers by pausing the upload queue and setting a wakeup alarm whose
 * broadcast resumes it. Two entry points read the status code and Retry-After value, one from an
 * Apache HttpResponse and one from an HttpResponseData. Both pass these to handle, which decides
 * whether to act and schedules the alarm. The pause and the resume use the same reason constant,
 * and one fixed PendingIntent ties handle, cancelRetryAlarm and AlarmReceiver together. A caller
 * gets true only when the status was in the 5xx range and the pause and alarm were set.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.bridato.syncdrive.android.model.application.InjectedBroadcastReceiver;
import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.bridato.syncdrive.android.model.transport.http.HttpElement;
import com.bridato.syncdrive.android.model.transport.http.HttpResponseData;
import com.bridato.syncdrive.android.model.util.Log;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * Handles the cloud's 5xx answers: uploads pause and an alarm resumes them once the server asks
 * to be tried again (its Retry-After, else five minutes).
 */
@Singleton
public class ServiceUnavailableHandler {

    private static final String TAG = "ServiceUnavailableHandler";
    /** The upload queue's pause reason for an unavailable service. */
    static final int PAUSE_REASON = 1024;
    /**
     * Fallback delay: 5 × 60 × 1000 = 300000 ms.
     */
    private static final long DEFAULT_RETRY_MS = 5 * 60 * 1000L;

    private final Log log;
    /**
     * Through the Provider, the queue is obtained only when a 5xx is actually handled.
     */
    private final Provider<UploadQueue> uploadQueueProvider;

    @Inject
    public ServiceUnavailableHandler(Log log, Provider<UploadQueue> uploadQueueProvider) {
        this.log = log;
        this.uploadQueueProvider = uploadQueueProvider;
    }

    /** True when the response was a 5xx and is taken care of here. */
    public final boolean handleResponse(Context context, HttpResponse response) {
        // Without a status line there is no code to judge, so the caller is told the response was
        // not handled.
        if (response == null || response.getStatusLine() == null) {
            return false;
        }
        // Only the first Retry-After header is read here.
        Header retryAfter = response.getFirstHeader("Retry-After");
        return handle(context, response.getStatusLine().getStatusCode(),
                retryAfter != null ? retryAfter.getValue() : null);
    }

    public final boolean handleResponseData(Context context, HttpResponseData responseData) {
        if (responseData == null) {
            return false;
        }
        String retryAfter = null;
        // Every element is checked, with names compared ignoring case; if several are Retry-After,
        // the last one wins.
        for (HttpElement header : responseData.getElements()) {
            if ("Retry-After".equalsIgnoreCase(header.getName()) && header.getValue() != null) {
                retryAfter = header.getValue().toString();
            }
        }
        // getPriority supplies the status code for this response type.
        return handle(context, responseData.getPriority(), retryAfter);
    }

    private boolean handle(Context context, int statusCode, String retryAfter) {
        // Inclusive range: 500 and 503 are handled, 499 and 600 are not.
        if (statusCode < 500 || statusCode > 599) {
            return false;
        }
        long delay = DEFAULT_RETRY_MS;
        if (retryAfter != null) {
            try {
                // Retry-After seconds become milliseconds after trimming, so " 120 " gives 120000.
                // An empty or non-numeric value throws and leaves 300000.
                delay = Long.parseLong(retryAfter.trim()) * 1000L;
            } catch (NumberFormatException e) {
                // an HTTP date: keep the default
            }
        }
        log.debug(TAG, "service unavailable (%d), retry in %dms", statusCode, delay);
        // The queue is paused before the alarm is set, so the resume always follows a pause.
        uploadQueueProvider.get().pauseFor(PAUSE_REASON);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Elapsed realtime counts from boot and ignores wall-clock changes; the wakeup type fires
        // even while the device sleeps.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay,
                retryIntent(context));
        return true;
    }

    public final void cancelRetryAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancels by an equal PendingIntent, so it removes the alarm set by handle.
        alarmManager.cancel(retryIntent(context));
    }

    private static PendingIntent retryIntent(Context context) {
        // The same request code and the same explicit intent each time give an equal
        // PendingIntent, so a second 5xx replaces the pending alarm instead of adding one.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Resumes the uploads paused for the unavailable service.
     */
    public static class AlarmReceiver extends InjectedBroadcastReceiver {

        @Inject
        UploadQueue uploadQueue;

        @Inject
        Log log;

        @Override
        public void onReceive(Context context, Intent intent) {
            // The superclass runs first; the injected fields below are not set by any constructor
            // here.
            super.onReceive(context, intent);
            log.debug(TAG, "retry alarm: resume uploads");
            // Resumes with the same reason that handle paused with.
            uploadQueue.resumeFor(PAUSE_REASON);
        }
    }
}
