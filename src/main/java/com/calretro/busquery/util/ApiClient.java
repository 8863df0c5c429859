package com.calretro.busquery.util;

import java.net.HttpURLConnection;

// the PTX root and request signing under the names BusDataFetcher4 uses
public class ApiClient {

	public static String getBaseUrl() {
		return TdxRequestSigner.getPtxBaseUrlWithVersion();
	}

	public static void configureConnection(String url, HttpURLConnection conn, boolean useFallbackKey) {
		TdxRequestSigner.signPtxRequest(url, conn, useFallbackKey);
	}
}
