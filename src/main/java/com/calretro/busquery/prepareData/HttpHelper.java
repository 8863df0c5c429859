package com.calretro.busquery.prepareData;

import java.util.HashMap;

// Source "2x" of the arrival-time kernel, plus the plain URL/HTTP helpers used by BusDataFetcher6.
public class HttpHelper {
	public static boolean debug = false;

	public static String resolveHost(String address) {
		return BusDataFetcher6.toFullUrl(address);
	}

	public static String request(String url, int tries) {
		return request(url, tries, 8000);
	}

	// body of the first successful GET within tries, or null
	public static String request(String url, int tries, int timeoutMs) {
		String result = null;
		while (result == null && tries-- > 0) {
			result = BusDataFetcher6.downloadUrl(url, timeoutMs, timeoutMs);
		}
		return result;
	}

	public boolean tryDownload(String routeId, HashMap queue, Object lock, int mode, int sourceType) {
		throw new UnsupportedOperationException("not written yet: HttpHelper.tryDownload");
	}
}
