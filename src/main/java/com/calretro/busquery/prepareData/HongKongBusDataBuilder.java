package com.calretro.busquery.prepareData;

// Builder of the Hong Kong bus DB from the Citybus/NWFB open API, plus the HK traffic-camera list.
public class HongKongBusDataBuilder {
	static String citybusBaseUrl = IdMapBuilder.ctbNwfbApiUrl;

	public String downloadWithRetry(String url, int nTry, int connTimeout, int readTimeout) {
		return new IdMapBuilder().fetchUrlWithTimeout(url, nTry, connTimeout, readTimeout);
	}

	public void downloadTrafficCameras(String csvPath) {
		throw new UnsupportedOperationException("not written yet: HongKongBusDataBuilder.downloadTrafficCameras");
	}
}
