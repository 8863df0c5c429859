package com.calretro.busquery.util;

import static org.junit.Assert.assertEquals;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class TdxRequestSignerTest {

	@Test
	public void ptxRequestCarriesTheDateSignedWithTheAppKey() throws Exception {
		// Keys are given as "id:key" and take effect only once enabled with "1".
		TdxRequestSigner.setCustomKeys("myAppId:myAppKey");
		TdxRequestSigner.setCustomKeysEnabled("1");
		String url = TdxRequestSigner.getPtxBaseUrlWithVersion() + "/Bus/EstimatedTimeOfArrival/City/Taipei";
		final HashMap<String, String> headers = new HashMap<String, String>();
		// This connection records the headers it is given and never touches the network, since
		// connect is a no-op.
		HttpURLConnection conn = new HttpURLConnection(new URL(url)) {
			public void setRequestProperty(String key, String value) {
				headers.put(key, value);
			}
			public void connect() {
			}
			public void disconnect() {
			}
			public boolean usingProxy() {
				return false;
			}
		};
		TdxRequestSigner.signPtxRequest(url, conn, false);

		// The date is read back from the request, so the expected signature does not depend on the
		// test's own clock.
		String xDate = headers.get("x-date");
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec("myAppKey".getBytes("UTF-8"), "HmacSHA1"));
		// The signature is HMAC-SHA1 with the app key over "x-date: " plus the date, in Base64.
		String signature = Base64.getEncoder().encodeToString(mac.doFinal(("x-date: " + xDate).getBytes("UTF-8")));
		assertEquals("hmac username=\"myAppId\", algorithm=\"hmac-sha1\", headers=\"x-date\", signature=\"" + signature + "\"",
				headers.get("Authorization"));
	}
}
