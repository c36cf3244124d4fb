/*
 * Answers the platform Configuration's string lookups for ATP calls. A map is filled once in the
 * constructor, and a few keys are computed on demand. The constructor takes the user agent from
 * the Client and the log level from whether Log is enabled. getStringValue checks the map first,
 * then computes "defaultServer", "service" and "applicationIdentifier" on each call, and returns
 * null for any other key.
 */
package com.bridato.syncdrive.android.model.atp;

import com.bridato.lcc.platform.Configuration;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.Client;
import com.bridato.syncdrive.android.model.util.Log;

import java.util.HashMap;

public abstract class AbsAtpConfiguration implements Configuration {
    protected final ApiConfigManager apiConfigManager;
    /**
     * Only the constructor writes to this map; getStringValue reads it and never adds keys.
     */
    private final HashMap<String, String> settings = new HashMap<>();

    protected abstract String getDefaultServer();

    public AbsAtpConfiguration(ApiConfigManager apiConfigManager, Log log, Client client) {
        this.apiConfigManager = apiConfigManager;
        this.settings.put("useJSON", "true");
        this.settings.put("useProxy", "false");
        this.settings.put("acceptAnySslCert", "false");
        this.settings.put("userAgent", client.getUserAgent());
        this.settings.put("sendAuthorizationHeader", "false");
        this.settings.put("useCookieContentProvider", "false");
        this.settings.put("useGZIP", "false");
        this.settings.put("disableCookies", "true");
        // Log level 2 applies when logging is enabled and 4 when it is not.
        if (log.isEnabled()) {
            this.settings.put("logLevel", Integer.toString(2));
        } else {
            this.settings.put("logLevel", Integer.toString(4));
        }
    }

    @Override
    public final String getStringValue(String key) {
        if (this.settings.containsKey(key)) {
            return this.settings.get(key);
        }
        if (key.equals("defaultServer")) {
            // the configured server ends with a trailing character that is stripped here
            String server = getDefaultServer();
            // getDefaultServer must return at least one character, because an empty string gives
            // substring an end index of -1.
            return server.substring(0, server.length() - 1);
        } else if (key.equals("service")) {
            return this.apiConfigManager.getActiveCarrierName();
        } else {
            if (key.equals("applicationIdentifier")) {
                return this.apiConfigManager.getApplicationIdentifier();
            }
            // Any other key is reported on stderr and answered with null, so callers must cope
            // with a missing value.
            System.err.println("Missing ATP config - getStringValue(" + key + ")");
            return null;
        }
    }
}
