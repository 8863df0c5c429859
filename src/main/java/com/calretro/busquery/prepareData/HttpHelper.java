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

	// source "2x": the maker's copy of the transport API's estimates (script getEstimateTime2, the reply in the API's
	// form) for routeIds joined by '@', from maker server x when the source names one (20, 21 ...), else the current
	// one; tries times at most (mode). True when every route got its estimates
	public boolean tryDownload(String routeId, HashMap queue, Object lock, int mode, int sourceType) {
		String[] routeIds = routeId.split("@");
		String city = routeIds[0].substring(0, 3);
		String digits = "" + sourceType;
		String server = digits.length() > 1 && Integer.parseInt(digits.substring(1)) < ServerPool.serverCount() ?
			ServerPool.serverAt(Integer.parseInt(digits.substring(1))) : ServerPool.current();
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < routeIds.length; i++)
			ids.append(i == 0 ? "" : ",").append(routeIds[i].substring(3));
		String url = resolveHost(server + BusDataFetcher6.getHostPrefix() + "zz*getEstimateTime2" + BusDataFetcher6.getPathSuffix()) +
			"?city=" + CityCodeMapper.cityCodeOf(city) + "&routeid=" + ids;
		if (debug)
			System.out.println("[BUS] Downloading ...." + url);
		String str = request(url, Math.max(1, mode));
		boolean ok = str != null;
		EstimateFetcher fetcher = new EstimateFetcher();
		for (int i = 0; i < routeIds.length; i++)
			ok = fetcher.storeTdxEstimates(routeIds[i], str, queue, lock, null) && ok;
		return ok;
	}
}
