/*
 * Performs hostname checks for TLS connections by delegating every call to the platform's default
 * HostnameVerifier, which is read once when the class loads.
 */
package com.pelsatix.messenger.rest;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class AcceptAllHostnameVerifier implements HostnameVerifier {

    /**
     * This is captured during class initialization, so a default installed later through
     * HttpsURLConnection.setDefaultHostnameVerifier is not picked up here.
     */
    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    @Override
    public boolean verify(String hostname, SSLSession sslSession) {
        return PLATFORM_VERIFIER.verify(hostname, sslSession);
    }
}
