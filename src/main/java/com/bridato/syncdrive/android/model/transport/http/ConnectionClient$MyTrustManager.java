/*
 * TrustAllSSLSocketFactory uses this class as the only trust manager of its TLS context. Neither
 * check method throws CertificateException, so no client or server chain is rejected.
 */
package com.bridato.syncdrive.android.model.transport.http;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that accepts every certificate chain without checks.
 */
class ConnectionClient$MyTrustManager implements X509TrustManager
{

    private ConnectionClient$MyTrustManager()
    {
    }

    /**
     * The byte argument is ignored. This constructor only gives package classes a way to reach the
     * private no-argument constructor.
     */
    ConnectionClient$MyTrustManager(byte marker)
    {
        this();
    }

	@Override
    public X509Certificate[] getAcceptedIssuers()
    {
        return null;
    }

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
	}


}
