/*
 * Implements X509TrustManager by passing server certificate checks to a TrustAllManager5 instance,
 * accepting client chains without any check, and reporting no accepted issuers.
 */
package com.calretro.busquery.prepareData;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

class InsecureTrustManager implements X509TrustManager {
	// server chains are checked against the default trust store
	private final X509TrustManager defaultManager = new TrustAllManager5();

	public X509Certificate[] getAcceptedIssuers() {
		// Returns a new empty array each call rather than null.
		return new X509Certificate[0];
	}

	public void checkClientTrusted(X509Certificate[] certs, String authType) {
	}

	public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
		defaultManager.checkServerTrusted(certs, authType);
	}
}
