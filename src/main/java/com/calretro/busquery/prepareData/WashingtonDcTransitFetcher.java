package com.calretro.busquery.prepareData;

import java.util.HashMap;

// Washington DC transit arrival-time client (city wdt).
public class WashingtonDcTransitFetcher {
	public boolean debug = false;
	public String lastUrl = "";
	public String result = null;

	public boolean downloadRoute(String routeId, HashMap queue, Object lock) {
		throw new UnsupportedOperationException("not written yet: WashingtonDcTransitFetcher.downloadRoute");
	}

	public String fetchRoute(String id, String mode) {
		throw new UnsupportedOperationException("not written yet: WashingtonDcTransitFetcher.fetchRoute");
	}
}
