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

	// the status a JSON reply gives ("status"), "" when it gives none
	public static String getStatus(JSONObject json) {
		return json.optString("status");
	}

	// the route id length (subRouteLength) of the city with index i of CityConstants
	public String routeCodeLength(int i) {
		return "" + subRouteLength(CityConstants.cityCodes[i]);
	}

	// the city's DB folder dbDir (route, stop, stoplocation, routecount.txt, routetag = timestamp) from the transport
	// API's Bus/StopOfRoute: ids are cityCode + the API's RouteID, StopID and StationID (the stop location); a route's
	// departure and destination are the first and last stops of its direction 0. What went wrong goes to the output.
	public void generateCityFiles(String dbDir, String cityCode, String timestamp) {
		String tdxCity = CityCodeMapper.cityCodeOf(cityCode);
		String str = EstimateFetcher.downloadTdx(com.calretro.busquery.util.TdxRequestSigner.getPtxBaseUrlWithVersion() + "/Bus/StopOfRoute/" +
			(tdxCity.equals("InterCity") ? "InterCity" : "City/" + tdxCity) + "?$format=JSON");
		if (str == null) {
			output.append("Can not download the routes of " + cityCode + "\n");
			return;
		}
		StringBuilder routes = new StringBuilder(), stops = new StringBuilder(), locations = new StringBuilder();
		HashSet locationIds = new HashSet();
		try {
			JSONArray arr = new JSONArray(str);
			for (int i = 0; i < arr.length(); i++) {
				JSONObject r = arr.getJSONObject(i);
				String routeId = cityCode + r.getString("RouteID");
				JSONArray st = r.getJSONArray("Stops");
				for (int k = 0; k < st.length(); k++) {
					JSONObject s = st.getJSONObject(k);
					String locationId = cityCode + s.getString("StationID");
					stops.append(r.getInt("Direction") + "," + s.getInt("StopSequence") + "," + routeId + "," + cityCode + s.getString("StopID") + "," + locationId + "\n");
					JSONObject name = s.getJSONObject("StopName"), pos = s.getJSONObject("StopPosition");
					if (locationIds.add(locationId))
						locations.append(locationId + "," + formatDouble(pos.getDouble("PositionLon")) + "," + name.getString("Zh_tw") + "," + formatDouble(pos.getDouble("PositionLat")) + "," + name.optString("En") + "," + name.getString("Zh_tw") + "\n");
				}
				if (r.getInt("Direction") != 0 || st.length() == 0)
					continue;
				JSONObject first = st.getJSONObject(0).getJSONObject("StopName"), last = st.getJSONObject(st.length() - 1).getJSONObject("StopName");
				JSONObject name = r.getJSONObject("RouteName"), op = r.getJSONArray("Operators").getJSONObject(0).getJSONObject("OperatorName");
				routes.append(last.getString("Zh_tw") + "," + first.getString("Zh_tw") + "," + name.getString("Zh_tw") + "##" + op.optString("Zh_tw") + "," + routeId + "," +
					name.optString("En") + "##" + op.optString("En") + "," + last.optString("En") + "," + first.optString("En") + "," + name.getString("Zh_tw") + "\n");
			}
		} catch (JSONException e) {
			output.append(cityCode + ": " + e.getMessage() + "\n");
			return;
		}
		new java.io.File(dbDir).mkdirs();
		com.calretro.busquery.util.FileUtil.writeFile(dbDir + "/route", routes.toString());
		com.calretro.busquery.util.FileUtil.writeFile(dbDir + "/stop", stops.toString());
		com.calretro.busquery.util.FileUtil.writeFile(dbDir + "/stoplocation", locations.toString());
		KeelungExporter.writeRouteCounts(dbDir, timestamp);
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
