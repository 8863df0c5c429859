package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyQueryInfo;

import java.util.ArrayList;
import java.util.HashMap;

// Portland arrival times, plus the New York bus positions, route shapes and speed cameras.
public class BusDataFetcher5 {
	public static String apiKey = "";
	public boolean debug = false;
	public String lastUrl = "";

	public static void setApiKey(String key) {
		apiKey = key;
	}

	public boolean downloadRoute(String routeId, HashMap queue, Object lock) {
		throw new UnsupportedOperationException("not written yet: BusDataFetcher5.downloadRoute");
	}

	public static ArrayList fetchInBackground(String routeId, HashMap arrivalTimes) {
		throw new UnsupportedOperationException("not written yet: BusDataFetcher5.fetchInBackground");
	}

	public ArrayList fetchRoutePolylines(String routeId) {
		throw new UnsupportedOperationException("not written yet: BusDataFetcher5.fetchRoutePolylines");
	}

	public NearbyQueryInfo parseSpeedCameras(String raw) {
		throw new UnsupportedOperationException("not written yet: BusDataFetcher5.parseSpeedCameras");
	}
}
