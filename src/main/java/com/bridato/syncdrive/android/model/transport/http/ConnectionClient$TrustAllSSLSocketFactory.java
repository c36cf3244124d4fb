/*
 * Adapts a JSSE socket factory to Apache HttpClient's SSLSocketFactory type so it can be
 * registered for https. getTrustingSocketFactory builds a TLS SSLContext whose only trust manager
 * is a ConnectionClient$MyTrustManager. Both createSocket overrides forward to the resulting
 * factory instead of the superclass's own. The constructor also installs AllowAllHostnameVerifier,
 * so superclass paths that consult the verifier accept any host name.
 */
package com.bridato.syncdrive.android.model.transport.http;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;

class ConnectionClient$TrustAllSSLSocketFactory extends SSLSocketFactory
{

    /**
     * This field is initialised after the superclass constructor returns and before the hostname
     * verifier is set. Its checked exceptions surface through the constructor's throws clause.
     */
    private final javax.net.ssl.SSLSocketFactory delegateFactory = getTrustingSocketFactory();

    private javax.net.ssl.SSLSocketFactory getTrustingSocketFactory()
        throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
    {
        javax.net.ssl.SSLSocketFactory socketFactory;
        SSLContext sslContext;
        // Null key managers mean no client certificate is offered. The null third argument to init
        // lets the context pick its default random source.
        KeyManager keyManagers[] = null;
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers, new TrustManager[] {
            new ConnectionClient$MyTrustManager((byte) 0)
        }, null);
        socketFactory = sslContext.getSocketFactory();
        return socketFactory ;
    }

    @Override
    public Socket createSocket()
        throws IOException
    {
        return delegateFactory.createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
        throws IOException
    {
        return delegateFactory.createSocket(socket, host, port, autoClose);
    }

    public ConnectionClient$TrustAllSSLSocketFactory()
        throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
    {
        // A null KeyStore is passed to the superclass. The superclass's own socket factory is
        // bypassed, because both createSocket overrides use delegateFactory.
        super(((KeyStore) (null)));
        setHostnameVerifier(new AllowAllHostnameVerifier());
    }
}
