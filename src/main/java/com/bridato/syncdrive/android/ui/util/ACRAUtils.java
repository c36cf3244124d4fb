/*
 * Keeps process-wide static state for error reports: the report endpoint, device platform and
 * identifier strings, credentials, and a per-install ID stored in app files. Callers set a custom
 * URL or credentials at any time, and initClientInfo must run before the public platform fields
 * hold values. logUncaughtException hands exceptions to ACRA's reporter after tagging them.
 */
package com.bridato.syncdrive.android.ui.util;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.UUID;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import com.bridato.syncdrive.android.ui.R;

public class ACRAUtils {
    
    private static String installationId = null;
    private static String authToken = null;
    private static String lcid = null;
    
    private static boolean credentialsSet = false;
    
    public static String clientPlatform = null;
    public static String clientIdentifier = null;
    
    private static String defaultUrl = "https://203.0.113.10:8080/acra-server";
    private static String customUrl = null;
    private static String errorPath = "/err";
    
    public static void setCustomUrl(String url) {
        customUrl = url;
    }
    
    public static String getReportUrl() {
        if (customUrl != null && customUrl.length() > 0) {
            return customUrl + errorPath;
        } else {
            return defaultUrl + errorPath;
        }
    }
    
    public static void initClientInfo(Context context) {
        //Client Platform
        if (context.getResources().getBoolean(R.bool.isTablet)) {
            clientPlatform = "TABLET";
        } else {
            clientPlatform = "HANDSET";
        }
        
        //Client Identifier
        StringBuilder builder = new StringBuilder();
        builder.append(Build.MANUFACTURER);
        builder.append("/");

        String modelName = Build.MODEL;
        // An empty MODEL falls back to DEVICE, then PRODUCT, giving strings such as "Maker/Model".
        if (modelName == null || modelName.length() == 0) {
            modelName = Build.DEVICE;
            if (modelName == null || modelName.length() == 0) {
                modelName = Build.PRODUCT;
            }
        }
        builder.append(modelName);
        clientIdentifier = builder.toString();
    }
    
    public static void setCredentials(String authToken, String lcid) {
        ACRAUtils.authToken = authToken;
        ACRAUtils.lcid = lcid;
        // The flag turns true even when both values are null.
        credentialsSet = true;
    }
    
    public static boolean hasCredentials() {
        return credentialsSet;
    }
    
    protected static String getAuthToken() {
        return authToken;
    }
    
    protected static String getLcid() {
        return lcid;
    }
    
    public synchronized static String getInstallationId(Context context) {
        // The ID is cached after the first read, and the method lock stops two first calls from
        // racing on file creation.
        if (installationId == null) {
            // Read or create installation ID
            File installation = new File(context.getFilesDir(), "ACRA");
            try {
                // The first run writes a random UUID, and later runs read the same file, so the ID
                // survives restarts.
                if (!installation.exists()) {
                    FileOutputStream out = new FileOutputStream(installation);
                    out.write(UUID.randomUUID().toString().getBytes());
                    out.close();
                }
                RandomAccessFile f = new RandomAccessFile(installation, "r");
                byte[] bytes = new byte[(int) f.length()];
                f.readFully(bytes);
                f.close();
                installationId = new String(bytes);
            } catch (Exception e) {
                // Any I/O failure leaves the cache null, so a later call tries again.
                throw new RuntimeException(e);
            }
        }
        return installationId;
    }
    
    public static void logUncaughtException(Thread thread, Throwable ex) {
        ErrorReporter errorReporter = ACRA.getErrorReporter();
        // This marker is attached to the reporter before the exception is passed on.
        errorReporter.putCustomData("logger", "true");
        errorReporter.uncaughtException(thread, ex);
    }

}
