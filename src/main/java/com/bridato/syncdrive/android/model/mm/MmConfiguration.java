/*
 * Supplies string settings to the platform's Configuration interface from a map filled once at
 * construction, plus a default server address derived on demand from the API config.
 */
package com.bridato.syncdrive.android.model.mm;

import com.bridato.lcc.platform.Configuration;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.Client;
import com.bridato.syncdrive.android.model.util.Log;

import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MmConfiguration implements Configuration {

    /**
     * Filled only in the constructor; lookups check it before any derived key.
     */
    private final HashMap<String, String> settings = new HashMap<>();

    private final ApiConfigManager apiConfigManager;

    private final Log log;

    @Inject
    public MmConfiguration(ApiConfigManager apiConfigManager, Log log, Client client) {
        this.apiConfigManager = apiConfigManager;
        this.log = log;
        
        // common
        settings.put("useProxy", "false");
        settings.put("acceptAnySslCert", "false");
        settings.put("userAgent", client.getUserAgent());
        settings.put("sendAuthorizationHeader", "true");
        settings.put("authorizationHttpHeaderName", "Authorization");
        // The value keeps the literal {token} placeholder as written.
        settings.put("authorizationHttpHeaderValue", "NWB token=\"{token}\" authVersion=\"1.0\"");
        settings.put("useCookieContentProvider", "false");
        settings.put("useGZIP", "false");
        settings.put("disableCookies", "true");

        // More verbose log level when logging is enabled
        if(this.log.isEnabled()) {
            settings.put("logLevel", Integer.toString(2));
        } else {
        	settings.put("logLevel", Integer.toString(4));
        }
        
    }

    @Override
    public final String getStringValue(String aInKey) {
        String mySetting;
        if (settings.containsKey(aInKey)) {
            mySetting = settings.get(aInKey);
        } else if (aInKey.equals("defaultServer")) {
            String url = apiConfigManager.getMmServerUrl();
            // Drops the URL's last character, so "x/" becomes "x"; an empty URL throws
            // StringIndexOutOfBoundsException.
            mySetting = url.substring(0, url.length() - 1);
        } else {
            // Unknown keys are logged and return null rather than throwing.
            log.error("MmConfiguration", "Missing MM config - getStringValue(%s)", aInKey);
            mySetting = null;
        }
        return mySetting;
    }
}
