package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyQueryInfo;

import java.util.ArrayList;
import java.util.HashMap;

// NextBus-style multi-agency client (ttc, sf-muni, lametro, actransit, lametro-rail, sct, septa), plus Toronto traffic cameras.
public class GtfsCityFetcher {
	public boolean debug = false;
	public String lastUrl = "";
	public String lastResponse = "";

	public boolean downloadRoute(String routeId, HashMap queue, Object lock, String agencyId) {
		throw new UnsupportedOperationException("not written yet: GtfsCityFetcher.downloadRoute");
	}

	public static ArrayList getBusLocations(String routeId) {
		throw new UnsupportedOperationException("not written yet: GtfsCityFetcher.getBusLocations");
	}

	public NearbyQueryInfo getTrafficCameras() {
		throw new UnsupportedOperationException("not written yet: GtfsCityFetcher.getTrafficCameras");
	}
}
