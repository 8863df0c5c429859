package com.calretro.busquery.prepareData;

import java.util.HashMap;

// Hong Kong real-time bus arrival client (cities hkb, hkg, hkt, hkf).
public class ApiClient {
	public static boolean debug = false;
	public static String language = "";
	public static String wholeRouteId = "";

	public static void setLanguage(String s) {
		language = s;
	}

	public static void setWholeRouteId(String s) {
		wholeRouteId = s;
	}

	// the HK cities whose arrival times come from downloadRoute (see DownloadEstimateTime.downloadArrivalTimeKernel)
	public static boolean isRealtimeRoute(String routeId) {
		return routeId != null && (routeId.startsWith("hkb") || routeId.startsWith("hkg") || routeId.startsWith("hkt") || routeId.startsWith("hkf"));
	}

	// routes listed in the "hkwholerouteid" setting (comma separated)
	public static boolean isWholeRoute(String routeId) {
		String[] ids = wholeRouteId.split(",");
		for (int i = 0; i < ids.length; i++) {
			if (ids[i].trim().length() > 0 && ids[i].trim().equals(routeId))
				return true;
		}
		return false;
	}

	public static String postJson(String url, String jsonBody, int tries) {
		return IdMapBuilder.postJson(url, jsonBody, tries);
	}

	public String fetchRealtime(String routeId, String stopId, String stopLocationId, boolean flag) {
		throw new UnsupportedOperationException("not written yet: ApiClient.fetchRealtime");
	}

	public boolean downloadRoute(String routeId, HashMap queue, Object lock) {
		throw new UnsupportedOperationException("not written yet: ApiClient.downloadRoute");
	}
}
