/*
 * Supplies fixed string settings through the platform's Configuration interface. The constructor
 * fills a map once with HTTP, authorization-header, cookie, gzip and log-level values, reading the
 * user agent from Client at that moment. getStringValue checks the map first. A key not in the map
 * is answered only if it is "defaultServer", which is read from ApiConfigManager on every call.
 * Any other key is logged as an error and returns null.
 */
package com.bridato.syncdrive.android.model.nm;

import com.bridato.lcc.platform.Configuration;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.Client;
import com.bridato.syncdrive.android.model.util.Log;

import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NmConfiguration implements Configuration {
    private final ApiConfigManager apiConfigManager;

    private final Log log;

    private HashMap<String, String> configValues = new HashMap<>();

    @Inject
    public NmConfiguration(ApiConfigManager apiConfigManager, Log log,
                           Client client) {
        this.apiConfigManager = apiConfigManager;
        this.log = log;

        configValues.put("useJSON", "true");
        configValues.put("useProxy", "false");
        configValues.put("acceptAnySslCert", "false");
        configValues.put("userAgent", client.getUserAgent());
        configValues.put("sendAuthorizationHeader", "true");
        configValues.put("authorizationHttpHeaderName", "Authorization");
        // The value is stored with the literal {token} placeholder; nothing in this class fills it
        // in.
        configValues.put("authorizationHttpHeaderValue", "NWB token=\"{token}\" authVersion=\"1.0\"");
        configValues.put("useCookieContentProvider", "false");
        configValues.put("useGZIP", "false");
        configValues.put("disableCookies", "true");

        // Set log level
        if (this.log.isEnabled()) {
            // Like every map value, the level is stored as text: "2" when the app log is enabled,
            // "4" when it is not.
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
            String rawServer = apiConfigManager.getNmServerUrl();
            result = rawServer.substring(0, rawServer.length() - 1);
        } else {
            log.error("NmConfiguration", "Missing NM config - getStringValue(%s)", key);
            result = null;
        }

        return result;
    }
}
