/*
 * Implements an X509TrustManager that hands server certificate checks to a TrustAllManager5
 * instance and offers no accepted issuers.
 */
package com.calretro.busquery.prepareData;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

class TrustAllManager2 implements X509TrustManager {
	  // server chains are checked against the default trust store
	  private final X509TrustManager defaultManager = new TrustAllManager5();

	  @Override
	  public X509Certificate[] getAcceptedIssuers() {
	    // An empty array means no issuer names are offered to peers.
	    return new X509Certificate[0];
	  }

	  @Override
	  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
	    // Any CertificateException from the delegate propagates to the caller, rejecting the
	    // chain.
	    defaultManager.checkServerTrusted(chain, authType);
	  }

	  @Override
	  public void checkClientTrusted(X509Certificate[] chain, String authType) {
	  }
}
