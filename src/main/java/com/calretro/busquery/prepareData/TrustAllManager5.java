/*
 * Implements an X509TrustManager that forwards server certificate checks to the platform default
 * trust manager, which is loaded once per instance when the field initializer runs. If no default
 * manager can be obtained, every server check fails with CertificateException and no issuers are
 * advertised.
 */
package com.calretro.busquery.prepareData;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class TrustAllManager5 implements X509TrustManager {

	// Server certificates are checked against the platform's default trust store
	private final X509TrustManager defaultManager = loadDefaultManager();

	/**
	 * A null KeyStore makes the factory use the JVM's default trust store; the method returns the
	 * first X509TrustManager it yields, or null when there is none or initialisation throws.
	 */
	private static X509TrustManager loadDefaultManager() {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					return (X509TrustManager) manager;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
		
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		if (defaultManager == null) {
			throw new CertificateException("No default trust manager available");
		}
		// This throws CertificateException when the chain does not validate, which aborts the TLS
		// handshake.
		defaultManager.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		if (defaultManager == null) {
			return new X509Certificate [0];
		}
		return defaultManager.getAcceptedIssuers();
	}
   }
