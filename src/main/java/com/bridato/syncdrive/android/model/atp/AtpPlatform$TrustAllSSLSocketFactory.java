/*
 * Adapts a JSSE socket factory to the Apache HttpClient SSLSocketFactory type so that AtpPlatform
 * can register it as the https Scheme. Sockets come from a TLS SSLContext. Layered sockets are
 * checked against the browser-compatible hostname verifier after they are created.
 */
package com.bridato.syncdrive.android.model.atp;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

class AtpPlatform$TrustAllSSLSocketFactory extends SSLSocketFactory {
    final AtpPlatform platform;

    private final javax.net.ssl.SSLSocketFactory socketFactory;

    public AtpPlatform$TrustAllSSLSocketFactory(AtpPlatform atpplatform)
            throws KeyManagementException,
            KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        super((KeyStore) null);
        platform = atpplatform;

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null arguments make JSSE use its default key managers, trust managers and SecureRandom.
        sslContext.init(null, null, null);

        socketFactory = sslContext.getSocketFactory();
        setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket; the connection manager connects and layers it later.
        return socketFactory.createSocket();
    }

    @Override
    public Socket createSocket(
        Socket socket, String host, int port, boolean autoClose)
            throws IOException {
        SSLSocket sslSocket = (SSLSocket) socketFactory.createSocket(socket, host, port, autoClose);
        // verify throws an IOException when the host does not match the certificate, so the caller
        // never receives a mismatched socket.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }
}
