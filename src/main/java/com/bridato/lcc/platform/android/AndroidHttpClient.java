/*
 * Configures an Apache DefaultHttpClient that uses a pooled connection manager, so connections can
 * be reused across requests. The constructor only keeps the configuration. initialize later reads
 * userAgent, connectionTimeout and socketTimeout and writes them into the client's params. Until
 * initialize runs, the client keeps Apache's defaults.
 */
package com.bridato.lcc.platform.android;

import android.content.Context;

import com.bridato.lcc.platform.Configuration;
import com.bridato.lcc.platform.Platform;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * The Apache client the AndroidHttpManager sends through: pooled connections, and the user agent
 * and timeouts (connectionTimeout, socketTimeout, in milliseconds) from the configuration.
 */
public class AndroidHttpClient extends DefaultHttpClient {
    /**
     * Used for either timeout when its setting is missing: 60000 ms, one minute.
     */
    private static final int DEFAULT_TIMEOUT = 60000;

    private final Configuration configuration;

    public AndroidHttpClient(Context context, Configuration configuration, Platform platform) {
        super(new PoolingClientConnectionManager());
        this.configuration = configuration;
    }

    /**
     * Applies the configured settings; called once before the first request.
     */
    public final void initialize() {
        HttpParams params = getParams();
        String userAgent = configuration.getStringValue("userAgent");
        // Without a userAgent setting the client keeps its default agent.
        if (userAgent != null) {
            HttpProtocolParams.setUserAgent(params, userAgent);
        }
        // connectionTimeout limits how long opening a connection may take. socketTimeout
        // (SO_TIMEOUT) limits how long a read may wait for data.
        HttpConnectionParams.setConnectionTimeout(params, intValue("connectionTimeout"));
        HttpConnectionParams.setSoTimeout(params, intValue("socketTimeout"));
    }

    private int intValue(String key) {
        String value = configuration.getStringValue(key);
        // A value that isn't a whole number makes parseInt throw NumberFormatException out of
        // initialize.
        return value == null ? DEFAULT_TIMEOUT : Integer.parseInt(value);
    }
}
