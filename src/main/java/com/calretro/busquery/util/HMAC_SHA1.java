package com.calretro.busquery.util;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.ow2.util.base64.Base64;

// the HMAC-SHA1 of the PTX request signature
public class HMAC_SHA1 {
	private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";

	// loads the JCE provider before the first signed request, so that request does not wait for it
	public static void init() {
		try {
			Mac.getInstance(HMAC_SHA1_ALGORITHM);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	// base64 of HMAC-SHA1(key, data)
	public static String Signature(String xData, String appKey) throws Exception {
		Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
		mac.init(new SecretKeySpec(appKey.getBytes("UTF-8"), HMAC_SHA1_ALGORITHM));
		return new String(Base64.encode(mac.doFinal(xData.getBytes("UTF-8"))));
	}
}
