/*
 * Wraps the platform's default X509 trust manager in one shared instance for XMPP TLS; the
 * delegate is looked up once, when the class is initialized, and every check is forwarded to it
 * unchanged.
 */
package com.pelsatix.messenger.smack;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks the XMPP server's certificate chain against the platform's trusted certificates; a chain
 * they do not trust fails the TLS handshake.
 */
public final class XmppTrustManager implements X509TrustManager {

    /**
     * Built in the static initializer, so a failure in platformTrustManager surfaces as
     * ExceptionInInitializerError when the class is first used.
     */
    public static final XmppTrustManager INSTANCE = new XmppTrustManager(platformTrustManager());

    private final X509TrustManager delegate;

    private XmppTrustManager(X509TrustManager delegate) {
        this.delegate = delegate;
    }

    private static X509TrustManager platformTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trust store.
            factory.init((KeyStore) null);
            // The first X509TrustManager among the returned managers is taken; any others are
            // ignored.
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    return (X509TrustManager) trustManager;
                }
            }
            throw new IllegalStateException("No X509TrustManager on this platform");
        } catch (GeneralSecurityException e) {
            // Checked security errors, such as an unavailable algorithm, are rethrown wrapped in
            // XmppSslException.
            throw new XmppSslException(e);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        delegate.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        delegate.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }
}
