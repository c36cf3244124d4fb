/*
 * Implements Platform by delegating every getter to a wrapped Platform, except getHttpManager.
 * That method wraps the delegate's manager in an AtpHttpManager once and caches it.
 * configureHttpConnection reaches through that wrapper to the underlying Apache HTTP client to
 * register http and https schemes, install a credentials provider and set the default user agent.
 * This relies on the wrapped manager being an AndroidHttpManager. Problems are logged and reported
 * by returning false instead of throwing.
 */
package com.bridato.syncdrive.android.model.atp;

import com.bridato.lcc.platform.DateFormatter;
import com.bridato.lcc.platform.Encoder;
import com.bridato.lcc.platform.FileFactory;
import com.bridato.lcc.platform.FileStreamFactory;
import com.bridato.lcc.platform.HttpManager;
import com.bridato.lcc.platform.MessageDigest;
import com.bridato.lcc.platform.Platform;
import com.bridato.syncdrive.android.model.configuration.Client;
import com.bridato.syncdrive.android.model.util.Log;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.inject.Inject;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.params.HttpProtocolParams;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AtpPlatform implements Platform {
    /**
     * Created on the first getHttpManager call and reused afterwards, so configuration applied to
     * its client persists across requests.
     */
    private HttpManager httpManager;

    private final Platform platform;
    private final Log log;
    private final Client client;

    @Inject
    public AtpPlatform(Platform nbPlatform, Log atpLog, Client atpClient) {
        platform = nbPlatform;
        log = atpLog;
        client = atpClient;
    }

    @Override
    public final MessageDigest getMessageDigest(String type) {
        return platform.getMessageDigest(type);
    }

    @Override
    public final FileStreamFactory getFileStreamFactory() {
        return platform.getFileStreamFactory();
    }

    @Override
    public final HttpManager getHttpManager() {
        if (httpManager == null) {
            // Wraps whatever manager the delegate returns at this first call; later changes in the
            // delegate are not picked up.
            httpManager = new AtpHttpManager(platform.getHttpManager(), log, client);
        }

        return httpManager;
    }

    @Override
    public final Encoder getEncoder() {
        return platform.getEncoder();
    }

    @Override
    public final com.bridato.lcc.platform.Log getLog() {
        return platform.getLog();
    }

    @Override
    public final DateFormatter getDateFormatter() {
        return platform.getDateFormatter();
    }

    @Override
    public final XmlPullParserFactory getXmlPullParserFactory(String method) throws XmlPullParserException {
        return platform.getXmlPullParserFactory(method);
    }

    @Override
    public final FileFactory getFileFactory() {
        return platform.getFileFactory();
    }

    private Scheme createScheme(int port) throws KeyManagementException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableKeyException {
        // Can throw the factory's checked exceptions, which configureHttpConnection catches and
        // turns into a false result.
        Scheme scheme = new Scheme("https", new AtpPlatform$TrustAllSSLSocketFactory(this), port);

        return scheme;
    }

    public final boolean configureHttpConnection() {
        log.verbose("AtpPlatform", "configureHttpConnection");

        boolean ok = true;
        // getHttpManager always returns an AtpHttpManager here, so the cast succeeds and manager
        // is never null.
        AtpHttpManager manager = (AtpHttpManager) getHttpManager();

        if (manager != null) {
            // Registers plain http on port 80 under the name "http", replacing any scheme already
            // registered with that name.
            manager.getAndroidHttpManager().getHttpClient().getConnectionManager()
                    .getSchemeRegistry().register(new Scheme("http",
                            PlainSocketFactory.getSocketFactory(), 80));

            // Empty user name and password are offered for any auth scope.
            UsernamePasswordCredentials creds = new UsernamePasswordCredentials("", "");
            BasicCredentialsProvider credsProvider = new BasicCredentialsProvider();
            credsProvider.setCredentials(AuthScope.ANY, creds);

            manager.getAndroidHttpManager().getHttpClient().setCredentialsProvider(credsProvider);

            try {
                // SchemeRegistry.register returns the scheme previously stored under the same
                // name, or null if there was none; a null here sets ok to false. The second
                // registration replaces the scheme just added, so its return value is the first
                // one.
                Scheme sch = createScheme(443);
                Scheme returnedScheme = manager.getAndroidHttpManager().getHttpClient()
                        .getConnectionManager().getSchemeRegistry().register(sch);
                if (returnedScheme == null) {
                    log.error("AtpPlatform",
                            "configureHttpConnection: failed to register 443 scheme!");
                    ok = false;
                } else {
                    sch = createScheme(443);
                    returnedScheme = manager.getAndroidHttpManager().getHttpClient()
                            .getConnectionManager().getSchemeRegistry().register(sch);
                    if (returnedScheme == null) {
                        log.error("AtpPlatform",
                                "configureHttpConnection: failed to register 80 scheme!");
                        ok = false;
                    }
                }
            } catch (Exception e) {
                log.error("AtpPlatform",
                        "configureHttpConnection: exception registering a scheme!");
                e.printStackTrace();
                ok = false;
            }
        }

        try {
            // Sets the client-wide default user agent. AtpHttpManager also adds a per-request
            // User-Agent entry to the parameters.
            HttpProtocolParams.setUserAgent(
                    manager.getAndroidHttpManager().getHttpClient().getParams(),
                    client.getUserAgent());
        } catch (Exception e) {
            log.error("AtpPlatform", "configureHttpConnection: exception setting the user agent!");
            e.printStackTrace();
            ok = false;
        }

        // True only when every step succeeded.
        return ok;
    }
}
