package com.calretro.busquery.prepareData;

import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Builds a Taiwan city bus DB folder from MOTC/TDX, plus the per-city metadata used at run time.
public class BusDataBuilder {
	public static boolean redownloadIdMap = false;
	public static String routeCode = "";
	StringBuilder output = new StringBuilder();

	public static int subRouteLength(String city) {
		return SubRouteIdLength.forCity(city);
	}

	public static int subRouteIdLength(String city) {
		return SubRouteIdLength.forCity(city);
	}

	public static int getCityIndex(String city) {
		return SubRouteIdLength.forCity(city);
	}

	public static String formatDouble(double d) {
		return String.format(Locale.US, "%.6f", d);
	}

	public static void loadCity(String s) {
		routeCode = s;
	}

	// every stopLocationId of the stops ("result", before any "@@" suffix) must be an id of the stop locations ("result")
	public static void checkStopLocationConsistency(JSONObject stops, JSONObject stopLocations) {
		try {
			HashSet ids = new HashSet();
			JSONArray locations = stopLocations.getJSONArray("result");
			for (int i = 0; i < locations.length(); i++)
				ids.add(locations.getJSONObject(i).get("id").toString());
			JSONArray stopArray = stops.getJSONArray("result");
			for (int i = 0; i < stopArray.length(); i++) {
				JSONObject stop = stopArray.getJSONObject(i);
				String locationId = stop.get("stopLocationId").toString();
				if (locationId.contains("@@"))
					locationId = locationId.substring(0, locationId.indexOf("@@"));
				if (!ids.contains(locationId))
					System.err.println("Stop " + stop.opt("stationId") + " of route " + stop.opt("routeId") + ": no stop location " + locationId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getOutput() {
		return output.toString();
	}

	public static String getStatus(JSONObject json) {
		throw new UnsupportedOperationException("not written yet: BusDataBuilder.getStatus");
	}

	public String routeCodeLength(int i) {
		throw new UnsupportedOperationException("not written yet: BusDataBuilder.routeCodeLength");
	}

	public void generateCityFiles(String dbDir, String cityCode, String timestamp) {
		throw new UnsupportedOperationException("not written yet: BusDataBuilder.generateCityFiles");
	}

	public void writeAllOperators(String path) {
		throw new UnsupportedOperationException("not written yet: BusDataBuilder.writeAllOperators");
	}
}
