/*
 * Keeps one process-wide set of identity, server and auth values for the SDK. getInstance creates
 * the single instance lazily. init fills in the package, version, installation id, device type,
 * client identifier and default server url from the Context, and only then marks the instance
 * initialized. The other values start null, or true for the two flags, and change only through the
 * setters.
 */
package com.welmerix.appenrich.android.sdk;

import android.content.Context;
import android.os.Build;

import com.welmerix.appenrich.android.sdk.utils.Log;
import com.welmerix.appenrich.android.sdk.utils.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Appenrich singleton class that holds the global info
 * like package name, app version, installation id
 *
 */
public class GlobalInfo {

    /**
     * Created on the first getInstance call and never reset afterwards.
     */
    private static GlobalInfo instance = null;

    /**
     * Set last in init, so if any step throws it stays false, and Appenrich.init calls init again
     * next time.
     */
    private boolean initialized = false;

    private String PACKAGE_NAME = null;
    private String CURRENT_APP_VERSION = null;
    private String INSTALLATION_ID = null;
    private String API_KEY = null;
    /**
     * Starts true; Appenrich rejects most calls while this is false.
     */
    private boolean APPENRICH_ENABLED = true;
    private boolean LOG_TO_LOGCAT_ENABLED = true;
    /**
     * Null until setServerUrl is called, and kept apart from the default read at init.
     */
    private String APPENRICH_SERVER_ENDPOINT_BASE = null;
    /**
     * Read at init from the app's settings; used while no server url is set.
     */
    private String DEFAULT_SERVER_ENDPOINT_BASE = null;
    private String DEVICE_TYPE = null;
    private String CLIENT_IDENTIFIER = null;
    private String HEADER_API_TOKEN = null;
    private String HEADER_API_LCID = null;


    public static GlobalInfo getInstance() {
        if (instance == null) {
            instance = new GlobalInfo();
        }
        return instance;
    }


    private GlobalInfo() {

    }


    public void init(Context ctx) {
        this.PACKAGE_NAME = Utilities.getPackage(ctx);
        this.CURRENT_APP_VERSION = Utilities.getVersion(ctx);
        this.INSTALLATION_ID = Installation.id(ctx);
        // TABLET when the app's is_tablet boolean resource is true, otherwise HANDSET.
        this.DEVICE_TYPE = ctx.getResources().getBoolean(R.bool.is_tablet) ? "TABLET" : "HANDSET";
        this.CLIENT_IDENTIFIER = generateClientIdentifier();
        this.DEFAULT_SERVER_ENDPOINT_BASE = readDefaultServerUrl(ctx);
        this.initialized = true;
    }

    /**
     * The value of Constants.APPENRICH_SERVER_DEFAULT_ENDPOINT_BASE_KEY in the app's
     * system.properties asset, or null if the asset or the key is missing.
     */
    private String readDefaultServerUrl(Context ctx) {
        Properties properties = new Properties();
        try {
            InputStream in = ctx.getAssets().open(Constants.SYSTEM_PROPERTIES_ASSET);
            try {
                properties.load(in);
            } finally {
                // Closing in finally releases the asset stream even when load fails; an
                // IOException from open, load or close is handled by the catch below.
                in.close();
            }
        } catch (IOException e) {
            Log.error("No " + Constants.SYSTEM_PROPERTIES_ASSET + " asset for the default server url: " + e);
        }
        // After a failure the Properties object is still empty, so this returns null instead of
        // throwing.
        return properties.getProperty(Constants.APPENRICH_SERVER_DEFAULT_ENDPOINT_BASE_KEY);
    }

    /**
     * Builds MANUFACTURER/model, where the model falls back from MODEL to DEVICE to PRODUCT
     * whenever a value is null or empty. For example, an empty MODEL and a DEVICE of "d1" give
     * MANUFACTURER + "/d1".
     */
    private String generateClientIdentifier() {
        StringBuilder clientIdentifier = new StringBuilder();

        clientIdentifier.append(Build.MANUFACTURER).append("/");
        String model = Build.MODEL;
        if (model == null || model.length() == 0) {
            model = Build.DEVICE;
            if (model == null || model.length() == 0) {
                model = Build.PRODUCT;
            }
        }
        clientIdentifier.append(model);

        return clientIdentifier.toString();
    }


    public void setAPI_KEY(String api_key) {
        this.API_KEY = api_key;
    }

    public String getApiKey() {
        return this.API_KEY;
    }

    public String getInstallationID() {
        return INSTALLATION_ID;
    }

    public String getPackageName() {
        return PACKAGE_NAME;
    }

    public String getCurrentAppVersion() {
        return CURRENT_APP_VERSION;
    }

    public void setServerUrl(String url) {
        this.APPENRICH_SERVER_ENDPOINT_BASE = url;
    }

    /**
     * Returns only the url given to setServerUrl, or null; it never falls back to
     * getDefaultServerUrl.
     */
    public String getSeverUrl() {
        return this.APPENRICH_SERVER_ENDPOINT_BASE;
    }

    public String getDefaultServerUrl() {
        return this.DEFAULT_SERVER_ENDPOINT_BASE;
    }

    public boolean isInitialized() {
        return initialized;
    }


    public void setAppenrichEnabled(boolean APPENRICH_ENABLED) {
        this.APPENRICH_ENABLED = APPENRICH_ENABLED;
    }


    public boolean isAppenrichEnabled() {
        return APPENRICH_ENABLED;
    }

    /**
     * Appenrich.setAuthShortLivedToken compares the new token with getAuthToken before it stores
     * the token here.
     */
    public void setAuthToken(String token) {
        this.HEADER_API_TOKEN = token;
    }

    public String getAuthToken() {
        return this.HEADER_API_TOKEN;
    }

    public void setAuthLCID(String lcid) {
        this.HEADER_API_LCID = lcid;
    }

    public String getAuthLCID() {
        return this.HEADER_API_LCID;
    }

    public String getDEVICE_TYPE() {
        return DEVICE_TYPE;
    }

    public String getCLIENT_IDENTIFIER() {
        return CLIENT_IDENTIFIER;
    }

    public void setLogToLogCatEnabled(boolean logLine) {
        this.LOG_TO_LOGCAT_ENABLED = logLine;
    }

    public boolean isLogToLogCatEnabled() {
        return LOG_TO_LOGCAT_ENABLED;
    }

}
