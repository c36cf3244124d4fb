/*
 * Builds the application's HTTP client on top of DefaultHttpClientWrapper. It registers the https
 * scheme on port 443 with either the standard Apache SSL socket factory or, when the debug
 * property trust.all.certificates is true, a TrustAllSSLSocketFactory. It then attaches the given
 * credentials for any auth scope. A GeneralSecurityException from building the socket factory
 * leaves the constructor as the original checked exception.
 */
package com.bridato.syncdrive.android.model.transport.http;

import com.bridato.syncdrive.android.model.configuration.DebugProperties;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.util.Log;

import java.security.GeneralSecurityException;

import javax.inject.Singleton;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.params.HttpParams;

@Singleton
public class ConnectionClient extends DefaultHttpClientWrapper
{

    private boolean trustAllCertificates;

    public ConnectionClient(Credentials credentials, ClientConnectionManager connectionManager, OfflineModeManager offlineModeManager, Log log, DebugProperties debugProperties, HttpParams httpParams, SchemeRegistry schemeRegistry, int maxConnections, HttpRequestHelper httpRequestHelper)
    {
        super(connectionManager, httpParams, offlineModeManager, log, httpRequestHelper);
        trustAllCertificates = false;
        try
        {
            // The property defaults to false, so the standard factory is used unless the property
            // is set.
            trustAllCertificates = debugProperties.getBoolean("trust.all.certificates", false);
            Object socketFactory;
            if (trustAllCertificates)
                socketFactory = new ConnectionClient$TrustAllSSLSocketFactory();
            else
                socketFactory = SSLSocketFactory.getSocketFactory();
            // SchemeRegistry.register replaces any existing https entry in the registry that was
            // passed in.
            schemeRegistry.register(new Scheme("https", ((org.apache.http.conn.scheme.SocketFactory) (socketFactory)), 443));
            BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            // AuthScope.ANY makes these credentials answer challenges from any host, port and
            // realm.
            credentialsProvider.setCredentials(AuthScope.ANY, credentials);
            setCredentialsProvider(credentialsProvider);
        }
        catch(GeneralSecurityException securityException)
        {
            // Propagate the checked exception without declaring it
            throw ConnectionClient.<RuntimeException>sneakyThrow(securityException);
        }
    }

    @Override
    protected ConnectionReuseStrategy createConnectionReuseStrategy()
    {
        // Delegates straight to DefaultHttpClient's reuse strategy.
        return super.createConnectionReuseStrategy();
    }

    /**
     * T is inferred as RuntimeException at the call site, so the compiler does not demand a throws
     * clause. At run time the cast is erased, and the original checked exception is thrown
     * unchanged. The caller writes throw before the call only so the compiler treats the catch
     * block as ending there.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

}
