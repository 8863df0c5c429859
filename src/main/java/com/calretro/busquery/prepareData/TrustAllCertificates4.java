/*
 * Implements X509TrustManager by passing each client and server certificate check to the first
 * X509TrustManager of the platform's default TrustManagerFactory, initialized from the default key
 * store.
 */
package com.calretro.busquery.prepareData;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class TrustAllCertificates4 implements X509TrustManager {
	// checks are delegated to the platform's default trust store
	private X509TrustManager defaultTrustManager() throws CertificateException {
		// A new factory is built on every check; a null KeyStore makes init use the platform
		// default trust material.
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					return (X509TrustManager) manager;
				}
			}
		} catch (GeneralSecurityException e) {
			// Setup errors surface as CertificateException, so the check fails instead of
			// returning normally.
			throw new CertificateException(e);
		}
		// Reached when the factory offers no X509 manager; the check then fails.
		throw new CertificateException("No default X509TrustManager available");
	}

	public void checkClientTrusted(X509Certificate certificates[], String authString) throws CertificateException {
		defaultTrustManager().checkClientTrusted(certificates, authString);
	}

	public void checkServerTrusted(X509Certificate certificates[], String authString) throws CertificateException {
		defaultTrustManager().checkServerTrusted(certificates, authString);
	}

	/**
	 * Returns an empty issuer list instead of the default manager's issuers.
	 */
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
