package com.calretro.busquery.prepareData;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

class TrustAllManager2 implements X509TrustManager {
	  @Override
	  public X509Certificate[] getAcceptedIssuers() {
	    return new X509Certificate[0];
	  }

	  @Override
	  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
	    new TrustAllManager5().checkServerTrusted(chain, authType);
	  }

	  @Override
	  public void checkClientTrusted(X509Certificate[] chain, String authType) {
	  }
}
