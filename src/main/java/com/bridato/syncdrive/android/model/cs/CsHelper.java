/*
 * Assembles a CS operation factory from two parts: a CsConfiguration that answers the library's
 * configuration lookups, and an AtpPlatform wrapped around the Android platform that
 * AndroidPlatformFactory builds from that same configuration. The configuration answers fixed keys
 * from a map filled once in its constructor. It derives defaultServer from ApiConfigManager on
 * every lookup, so a changed server URL takes effect without rebuilding the factory.
 */
package com.bridato.syncdrive.android.model.cs;

import android.content.Context;

import com.bridato.lcc.cs.CSOperationFactory;
import com.bridato.lcc.platform.Configuration;
import com.bridato.lcc.platform.android.AndroidPlatformFactory;
import com.bridato.syncdrive.android.model.atp.AtpPlatform;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.Client;
import com.bridato.syncdrive.android.model.util.Log;

import java.util.HashMap;

/**
 * Builds the operation factory of the share service (CS), with the configuration and platform the
 * other cloud services use.
 */
public final class CsHelper {

    private CsHelper() {
    }

    /**
     * Builds a new configuration and platform on every call; the caller sets the token and user
     * uid on the factory before running an operation.
     */
    public static CSOperationFactory createOperationFactory(Context context, ApiConfigManager apiConfigManager,
            Log log, Client client) {
        CsConfiguration configuration = new CsConfiguration(apiConfigManager, log, client);
        AtpPlatform platform =
                new AtpPlatform(AndroidPlatformFactory.createPlatform(context, configuration), log, client);
        // The same configuration object goes both to the platform and to the factory, so both see
        // identical settings.
        return new CSOperationFactory(platform, configuration, null, null);
    }

    /**
     * Fixed settings of the CS client; "defaultServer" is read from the configuration on each
     * lookup, without its trailing slash.
     */
    static final class CsConfiguration implements Configuration {

        private final ApiConfigManager apiConfigManager;

        private final Log log;

        /**
         * Filled only in the constructor; keys found here take precedence over the defaultServer
         * branch in getStringValue.
         */
        private final HashMap<String, String> configValues = new HashMap<String, String>();

        CsConfiguration(ApiConfigManager apiConfigManager, Log log, Client client) {
            this.apiConfigManager = apiConfigManager;
            this.log = log;
            configValues.put("useProxy", "false");
            configValues.put("acceptAnySslCert", "false");
            // The user agent and the log level are captured once here, so later changes in Client
            // or in whether logging is enabled do not reach an existing configuration.
            configValues.put("userAgent", client.getUserAgent());
            configValues.put("sendAuthorizationHeader", "true");
            configValues.put("authorizationHttpHeaderName", "Authorization");
            configValues.put("authorizationHttpHeaderValue", "NWB token=\"{token}\" authVersion=\"1.0\"");
            configValues.put("useCookieContentProvider", "false");
            configValues.put("useGZIP", "false");
            configValues.put("disableCookies", "true");
            configValues.put("logLevel", Integer.toString(log.isEnabled() ? 2 : 4));
        }

        @Override
        public String getStringValue(String key) {
            String result;
            if (configValues.containsKey(key)) {
                result = configValues.get(key);
            } else if ("defaultServer".equals(key)) {
                String rawServer = apiConfigManager.getCsServerUrl();
                // Drops just one trailing slash: a URL ending in "/cs/" comes out ending in "/cs",
                // and one ending in "//" keeps a single slash.
                result = rawServer.endsWith("/") ? rawServer.substring(0, rawServer.length() - 1) : rawServer;
            } else {
                log.debug("CsHelper", "Missing CS config - getStringValue(%s)", key);
                result = null;
            }
            return result;
        }
    }
}
