/*
 * Supplies string settings for the OSG server through the platform's Configuration interface.
 * Fixed HTTP, authorization-header, cookie, gzip and log-level values go into a map at
 * construction, and getStringValue answers from that map first. Two keys are computed from
 * ApiConfigManager on every call: "defaultServer", which is the OSG URL minus its last character,
 * and "bufferSize", which is the maximum email size in KB as text. Any other key is logged as an
 * error and returns null. Unlike NmConfiguration, no "useJSON" entry is set.
 */
package com.bridato.syncdrive.android.model.osg;

import com.bridato.lcc.platform.Configuration;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.Client;
import com.bridato.syncdrive.android.model.util.Log;

import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Class which stores and provides configuration info for MM
 */
@Singleton
public class OsgConfiguration implements Configuration {
    private final ApiConfigManager apiConfigManager;

    private final Log log;

    private final HashMap<String, String> configValues = new HashMap<>();

    @Inject
    public OsgConfiguration(ApiConfigManager apiConfigManager,
                            Log log, Client client) {
        this.apiConfigManager = apiConfigManager;
        this.log = log;
        configValues.put("useProxy", "false");
        configValues.put("acceptAnySslCert", "false");
        configValues.put("userAgent", client.getUserAgent());
        configValues.put("sendAuthorizationHeader", "true");
        configValues.put("authorizationHttpHeaderName", "Authorization");
        configValues.put("authorizationHttpHeaderValue", "NWB token=\"{token}\" authVersion=\"1.0\"");
        configValues.put("useCookieContentProvider", "false");
        configValues.put("useGZIP", "false");
        configValues.put("disableCookies", "true");
        // Set log level
        if (this.log.isEnabled()) {
            // The level is stored as text: "2" when the app log is enabled, "4" otherwise.
            configValues.put("logLevel", Integer.toString(2));
        } else {
            configValues.put("logLevel", Integer.toString(4));
        }
    }

    @Override
    public final String getStringValue(String key) {
        String result;
        if (configValues.containsKey(key)) {
            result = configValues.get(key);
        } else if (key.equals("defaultServer")) {
            String rawServer = apiConfigManager.getOsgServerUrl();
            result = rawServer.substring(0, rawServer.length() - 1);
        } else if (key.equals("bufferSize")) {
            // The buffer size is the text of the largest email size.
            result = String.valueOf(apiConfigManager.getMaxEmailSizeKb());
        } else {
            log.error("OsgConfiguration", "Missing MM config - getStringValue(" + key + ")");
            result = null;
        }

        return result;
    }
}
