/*
 * Builds a snapshot of installation, app and device values when init runs and wraps it in a queued
 * sync task. The queue later calls execute, which posts the snapshot on a new thread. The sent
 * flag is read in init and written only after the server call returns true, so init stops queuing
 * once a send has succeeded. Both a false result and an exception are reported as failure with a
 * request to requeue.
 */
package com.welmerix.appenrich.android.sdk.info;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.welmerix.appenrich.android.sdk.Appenrich;
import com.welmerix.appenrich.android.sdk.GlobalInfo;
import com.welmerix.appenrich.android.sdk.config.ConfigManager;
import com.welmerix.appenrich.android.sdk.sync.SyncTask;
import com.welmerix.appenrich.android.sdk.sync.SyncTaskQueue;
import com.welmerix.appenrich.android.sdk.sync.http.AppenrichHttpClient;
import com.welmerix.appenrich.android.sdk.utils.Log;

import java.util.HashMap;
import java.util.Locale;

/**
 * Sync task that sends the device details once per install; the config's hasDeviceInfoSent flag
 * records that it went through, and markDeviceInfoTobeResent clears it.
 */
public class DeviceInfo extends SyncTask {

    private static final long serialVersionUID = 2215493866709372651L;

    /**
     * Fixed when init runs; every execute sends this same map.
     */
    private final HashMap<String, String> details;

    private DeviceInfo(HashMap<String, String> details) {
        this.details = details;
    }

    /**
     * Queues the details unless they were sent already.
     */
    public static void init(Context context, ConfigManager configManager) {
        if (configManager.get().hasDeviceInfoSent()) {
            Log.debug("DeviceInfo: already sent.");
            return;
        }
        // collect runs on the calling thread, so the values are those current when init is called.
        SyncTaskQueue.getInstance().add(new DeviceInfo(collect(context)));
    }

    private static HashMap<String, String> collect(Context context) {
        GlobalInfo info = GlobalInfo.getInstance();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        HashMap<String, String> details = new HashMap<String, String>();
        details.put("installationId", info.getInstallationID());
        details.put("packageName", info.getPackageName());
        details.put("appVersion", info.getCurrentAppVersion());
        details.put("deviceType", info.getDEVICE_TYPE());
        details.put("clientIdentifier", info.getCLIENT_IDENTIFIER());
        details.put("manufacturer", Build.MANUFACTURER);
        details.put("model", Build.MODEL);
        details.put("osVersion", Build.VERSION.RELEASE);
        details.put("sdkInt", String.valueOf(Build.VERSION.SDK_INT));
        details.put("locale", Locale.getDefault().toString());
        // Raw pixel size in the current orientation, width first: a display 1080 wide and 1920
        // high gives "1080x1920".
        details.put("screen", metrics.widthPixels + "x" + metrics.heightPixels);
        details.put("density", String.valueOf(metrics.densityDpi));
        return details;
    }

    @Override
    public void execute(final SyncTask.Callback callback) {
        // Each run gets its own thread, so execute returns at once and the callback is invoked
        // from that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.info("Sending device info... | details: " + details);
                try {
                    if (AppenrichHttpClient.updateDeviceInfo(GlobalInfo.getInstance().getApiKey(), details)) {
                        // The flag is set before the success callback, so anything the callback
                        // triggers already sees it.
                        Appenrich.getConfigManager().setDeviceInfoSent(true);
                        suceess(callback, "Device info sent to server");
                    } else {
                        // A false result is handled the same way as a thrown exception.
                        failure(callback, new Exception("Failed to post device info"), reQueueOnFailure());
                    }
                } catch (Exception e) {
                    failure(callback, e, reQueueOnFailure());
                }
            }
        }).start();
    }

    @Override
    public boolean reQueueOnFailure() {
        // Always true, so both failure paths ask the queue to add the task again.
        return true;
    }

    @Override
    public String toString() {
        // Includes the full details map, so logging this task prints every collected value.
        return "DeviceInfo[details=" + details + ", reQueueOnFailure=" + reQueueOnFailure() + "]";
    }
}
