/*
 * Implements X509TrustManager by forwarding every call to the platform's default X509 trust
 * manager, which is looked up once per instance when the delegate field is initialised. A failed
 * certificate check has its checked CertificateException rethrown as an unchecked
 * IllegalArgumentException, so callers see a runtime exception instead. Construction fails with
 * IllegalStateException if no default manager can be obtained.
 */
package com.calretro.busquery.prepareData;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class TrustAllCertificates implements X509TrustManager {
    private final X509TrustManager delegate = defaultTrustManager();

    TrustAllCertificates() {
    }

    private static X509TrustManager defaultTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Initialising the factory with a null KeyStore makes it use the platform's default
            // trust store.
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager)
                    return (X509TrustManager) tm;
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        // Reached only when the factory offers no X509TrustManager at all.
        throw new IllegalStateException("No X509TrustManager available");
    }

    public void checkClientTrusted(X509Certificate[] ax509certificate, String s) {
        try {
            delegate.checkClientTrusted(ax509certificate, s);
        } catch (CertificateException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void checkServerTrusted(X509Certificate[] ax509certificate, String s) {
        try {
            delegate.checkServerTrusted(ax509certificate, s);
        } catch (CertificateException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }
}
