/*
 * An X509TrustManager whose checks return without throwing and whose getAcceptedIssuers returns
 * null. It holds the AtpPlatform passed to it, which none of its methods read.
 */
package com.bridato.syncdrive.android.model.atp;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

// Accepts every certificate without checking it.
class AtpPlatform$MyTrustManager implements X509TrustManager {
    final AtpPlatform platform;

    AtpPlatform$MyTrustManager(AtpPlatform platform) {
        this.platform = platform;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }
}
