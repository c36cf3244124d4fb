/*
 * Creates the app's HTTP client on Apache HttpClient. Each createClient call builds new
 * parameters, a scheme registry and a thread safe connection pool, then hands them to a new
 * ConnectionClient together with the offline mode manager, log, debug properties and request
 * helper. Nothing is cached here, so every call yields a separate pool with its own connections.
 */
package com.bridato.syncdrive.android.model.transport.http;

import com.bridato.syncdrive.android.model.configuration.DebugProperties;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Builds the shared HTTP client: a thread safe connection pool over plain http (the client adds
 * https itself), with connect and read timeouts. Requests authenticate with headers, so the
 * client's own credentials are empty.
 */
@Singleton
public class ConnectionClientFactoryImpl implements ConnectionClientFactory {

    /**
     * One value serves as both the total pool size and the per-route limit, so a single server may
     * use all 20 connections at once.
     */
    private static final int MAX_CONNECTIONS = 20;
    /**
     * The connect timeout is 30000 ms (30 s) to set up a connection; the socket timeout is 60000
     * ms (60 s) of silence allowed while waiting for data on an open connection.
     */
    private static final int CONNECTION_TIMEOUT_MS = 30000;
    private static final int SOCKET_TIMEOUT_MS = 60000;

    private final OfflineModeManager offlineModeManager;
    private final Log log;
    private final DebugProperties debugProperties;
    private final HttpRequestHelper httpRequestHelper;

    @Inject
    public ConnectionClientFactoryImpl(OfflineModeManager offlineModeManager, Log log, DebugProperties debugProperties,
            HttpRequestHelper httpRequestHelper) {
        this.offlineModeManager = offlineModeManager;
        this.log = log;
        this.debugProperties = debugProperties;
        this.httpRequestHelper = httpRequestHelper;
    }

    /**
     * The warnings are suppressed because these Apache HTTP classes are deprecated on Android.
     */
    @Override
    @SuppressWarnings("deprecation")
    public final ConnectionClient createClient() {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT_MS);
        ConnManagerParams.setMaxTotalConnections(params, MAX_CONNECTIONS);
        // With the per-route limit equal to the total, a single host is capped by the pool size
        // alone and not by a smaller per-route default.
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(MAX_CONNECTIONS));
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // The same params and registry also go to the ConnectionClient, so it works from the
        // limits and schemes configured here.
        ThreadSafeClientConnManager connectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
        return new ConnectionClient(new UsernamePasswordCredentials("", ""), connectionManager, offlineModeManager,
                log, debugProperties, params, schemeRegistry, MAX_CONNECTIONS, httpRequestHelper);
    }
}
