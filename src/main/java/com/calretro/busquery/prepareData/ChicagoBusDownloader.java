package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyQueryInfo;

import java.util.ArrayList;
import java.util.HashMap;

// Chicago CTA Bus Tracker client: arrival times, bus positions, plus Chicago speed cameras.
public class ChicagoBusDownloader {
	public static ArrayList extraKeys = new ArrayList();
	public static String skipDefaultKey = "";
	public boolean debug = false;
	public String lastUrl = "";
	public boolean downloadOk = false;

	public static void addKey(String keys) {
		appendKeys(extraKeys, keys);
	}

	// the keys of a comma list, added to the list of a city's client
	static void appendKeys(ArrayList list, String keys) {
		String[] arr = keys.split(",");
		for (int i = 0; i < arr.length; i++) {
			if (!arr[i].trim().isEmpty())
				list.add(arr[i].trim());
		}
	}

	public static void setSkipDefaultKey(String s) {
		skipDefaultKey = s;
	}

	public boolean downloadRoute(String routeId, HashMap queue, Object lock) {
		throw new UnsupportedOperationException("not written yet: ChicagoBusDownloader.downloadRoute");
	}

	public boolean tryDownload(String line, String direction) {
		throw new UnsupportedOperationException("not written yet: ChicagoBusDownloader.tryDownload");
	}

	public HashMap fetchRoutes(String stopKey, String lineCode, ArrayList stops, HashMap cache) {
		throw new UnsupportedOperationException("not written yet: ChicagoBusDownloader.fetchRoutes");
	}

	public void fetchLocations(String routeId, String plateNum, ArrayList busLocations, HashMap arrivalTimes) {
		throw new UnsupportedOperationException("not written yet: ChicagoBusDownloader.fetchLocations");
	}

	public NearbyQueryInfo parseSpeedCameras(String raw) {
		throw new UnsupportedOperationException("not written yet: ChicagoBusDownloader.parseSpeedCameras");
	}
}
