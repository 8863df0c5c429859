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

	// the bus operators of every Taiwan city (the transport API's Bus/Operator) into path, "id,chinese name,english
	// name" a line, each operator once, as the app's raw "operatorinfo" reads it
	public void writeAllOperators(String path) {
		StringBuilder sb = new StringBuilder();
		HashSet ids = new HashSet();
		for (int i = 0; i < CityConstants.cityIndexes.length; i++) {
			String cityCode = CityCodeMapper.cityCodeOf(CityConstants.cityCodes[CityConstants.cityIndexes[i]]);
			String str = EstimateFetcher.downloadTdx(com.calretro.busquery.util.TdxRequestSigner.getPtxBaseUrlWithVersion() + "/Bus/Operator/" +
				(cityCode.equals("InterCity") ? "InterCity" : "City/" + cityCode) + "?$format=JSON");
			if (str == null)
				continue;
			try {
				JSONArray arr = new JSONArray(str);
				for (int k = 0; k < arr.length(); k++) {
					JSONObject op = arr.getJSONObject(k);
					if (!ids.add(op.getString("OperatorID")))
						continue;
					JSONObject name = op.getJSONObject("OperatorName");
					sb.append(op.getString("OperatorID")).append(",").append(name.optString("Zh_tw")).append(",").append(name.optString("En")).append("\n");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		try {
			java.io.Writer out = new java.io.OutputStreamWriter(new java.io.FileOutputStream(path), "UTF-8");
			out.write(sb.toString());
			out.close();
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
	}
}
