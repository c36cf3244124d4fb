/*
 * Supplies the TV SDK's string settings from a fixed map built once in the constructor. The map
 * holds transport switches, the user agent from Client, the authorization header name, a header
 * value template containing a {token} placeholder, and a log level chosen by whether Log is
 * enabled. getStringValue answers from that map first and falls back to ApiConfigManager only for
 * the defaultServer key. Any other unknown key is logged as an error and yields null.
 */
package com.bridato.syncdrive.android.model.tv;

import com.bridato.lcc.platform.Configuration;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.Client;
import com.bridato.syncdrive.android.model.util.Log;

import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TVConfiguration implements Configuration {


    private final ApiConfigManager apiConfigManager;
    private final Log log;

    /**
     * Filled only in the constructor and never changed afterwards, so every lookup sees the same
     * values.
     */
    private final HashMap<String,String> headers = new HashMap<String,String>();

    @Inject
    public TVConfiguration(ApiConfigManager apiConfigManager, Log log,
                           Client client) {
        this.apiConfigManager = apiConfigManager;
        this.log = log;

        headers.put("useProxy", "false");
        headers.put("acceptAnySslCert", "false");
        headers.put("userAgent", client.getUserAgent());
        headers.put("sendAuthorizationHeader", "true");
        headers.put("authorizationHttpHeaderName", "Authorization");
        headers.put("authorizationHttpHeaderValue", "NWB token=\"{token}\" authVersion=\"1.0\"");
        headers.put("useCookieContentProvider", "false");
        headers.put("useGZIP", "false");
        headers.put("disableCookies", "true");

        //set log level int from log enabled boolean
        if (log.isEnabled()) {
            headers.put("logLevel", Integer.toString(2));
        }
        else {
            headers.put("logLevel", Integer.toString(4));
        }
    }


    @Override
    public final String getStringValue(String key) {
        String result = null;
        if (headers.containsKey(key)) {
            result = headers.get(key);
        }
        else {
            if (key.equals("defaultServer")) {
                // defaultServer is the one fallback key, and it is answered only when headers has
                // no entry for it; the TV server's address is a setting.
                result = apiConfigManager.getTvServerUrl();
            }
            else {
                log.error("TvConfiguration", "Missing TV config - getStringValue(%s)", key);
            }
        }
        return result;
    }

}
