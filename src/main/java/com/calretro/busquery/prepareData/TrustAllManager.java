/*
 * Implements X509TrustManager by delegating each check to the platform's default X509 trust
 * manager, looked up once per instance from the default TrustManagerFactory initialised with a
 * null KeyStore, which selects the JVM's default trust store. Rejections from the delegate are
 * rethrown as IllegalArgumentException.
 */
package com.calretro.busquery.prepareData;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class TrustAllManager implements X509TrustManager{ 
	private final X509TrustManager platformTrustManager = loadPlatformTrustManager();

	/**
	 * Returns the first X509TrustManager the factory offers; an algorithm error, or a factory with
	 * none, fails construction with IllegalStateException.
	 */
	private static X509TrustManager loadPlatformTrustManager() {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			for (TrustManager tm : factory.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					return (X509TrustManager) tm;
				}
			}
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalStateException("No X509TrustManager available");
	}

	@Override
	public void checkClientTrusted(X509Certificate[] certificates, String authType) {
		// The CertificateException is wrapped because this override declares no checked exception.
		try {
			platformTrustManager.checkClientTrusted(certificates, authType);
		} catch (CertificateException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	@Override
	public void checkServerTrusted(X509Certificate[] certificates, String authType) {
		try {
			platformTrustManager.checkServerTrusted(certificates, authType);
		} catch (CertificateException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return  platformTrustManager.getAcceptedIssuers();
	}
}
