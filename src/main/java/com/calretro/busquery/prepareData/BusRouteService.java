package com.calretro.busquery.prepareData;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Taiwan back end of BusRouteFacade: bus positions, buses near stops, route shapes/schedules, MRT/train data.
public class BusRouteService {
	public static boolean forceDownload = false;
	public static String busLocationSource = "";
	public static String nearStopSource = "";
	public static String useEstimateTimeFlag = "";
	public static String serviceFlag = "";
	public static String routeInfo = "";
	public static int routeInfoType = 0;
	public static String result = null;

	public static void setRouteInfo(String s, int i) {
		routeInfo = s;
		routeInfoType = i;
	}

	public static void useEstimateTime(String s) {
		useEstimateTimeFlag = s;
	}

	public static void setFlag(String s) {
		serviceFlag = s;
	}

	public static JSONArray loadJsonArray(String url) {
		String text = HttpHelper.request(url, 1);
		if (text == null)
			return null;
		try {
			return new JSONArray(text);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static ArrayList loadList(String url) {
		throw new UnsupportedOperationException("not written yet: BusRouteService.loadList");
	}

	public static String fetchRoute(String line, String mode) {
		throw new UnsupportedOperationException("not written yet: BusRouteService.fetchRoute");
	}

	public String loadTaipei() {
		throw new UnsupportedOperationException("not written yet: BusRouteService.loadTaipei");
	}

	public static void saveLowFloorBus(String dir, String fileName) {
		throw new UnsupportedOperationException("not written yet: BusRouteService.saveLowFloorBus");
	}

	public static boolean needsNearStop(String routeId) {
		throw new UnsupportedOperationException("not written yet: BusRouteService.needsNearStop");
	}

	public static String[] fetchEncodedShape(String routeId, String s1) {
		throw new UnsupportedOperationException("not written yet: BusRouteService.fetchEncodedShape");
	}

	public static String buildRouteMapUrl(String routeId) {
		throw new UnsupportedOperationException("not written yet: BusRouteService.buildRouteMapUrl");
	}

	public static JSONArray fetchRouteSchedule(String routeId, String s1) {
		throw new UnsupportedOperationException("not written yet: BusRouteService.fetchRouteSchedule");
	}

	public static void fillEstimateTimes(String routeId, JSONArray schedule, HashMap map, int i) {
		throw new UnsupportedOperationException("not written yet: BusRouteService.fillEstimateTimes");
	}

	public static ArrayList fetchBusLocations(String routeId) {
		throw new UnsupportedOperationException("not written yet: BusRouteService.fetchBusLocations");
	}

	// every bus of the city on the road (the nearby bus-position map), from the transport API's
	// Bus/RealTimeByFrequency; route ids as the city DB names them (city code + RouteID)
	public static ArrayList getBusLocations(String city) {
		String tdxCity = CityCodeMapper.toTdxCityCode(city);
		if (tdxCity == null || tdxCity.isEmpty())
			return null;
		String url = com.calretro.busquery.util.TdxRequestSigner.getPtxBaseUrlWithVersion() + "/Bus/RealTimeByFrequency/"
				+ (tdxCity.equals("InterCity") ? "InterCity" : "City/" + tdxCity) + "?$format=JSON";
		ArrayList list = new ArrayList();
		try {
			JSONArray buses = new JSONArray(new BusEstimateDownloader().downloadWithRedirect(url, "", 1));
			for (int i = 0; i < buses.length(); i++) {
				JSONObject bus = buses.getJSONObject(i);
				JSONObject position = bus.getJSONObject("BusPosition");
				BusLocationInfo info = new BusLocationInfo(bus.getString("PlateNumb"), position.getDouble("PositionLat"),
						position.getDouble("PositionLon"), bus.optInt("Direction"), "" + bus.opt("Speed"), "" + bus.opt("Azimuth"));
				info.routeId = city + bus.getString("RouteID");
				list.add(info);
			}
		} catch (Exception e) {
			return null;
		}
		return list;
	}

	public static HashMap getNearStop(String routeId) {
		throw new UnsupportedOperationException("not written yet: BusRouteService.getNearStop");
	}

	public static HashMap getNearStopForced(String routeId, int i) {
		throw new UnsupportedOperationException("not written yet: BusRouteService.getNearStopForced");
	}

	public static void fillNearestStation(double lat, double lng, JSONObject out, double distance) {
		throw new UnsupportedOperationException("not written yet: BusRouteService.fillNearestStation");
	}

	public static String buildStationTree(String[] stations) {
		throw new UnsupportedOperationException("not written yet: BusRouteService.buildStationTree");
	}

	public static void mergeAccurateStopId(String routeId, String s1, ArrayList busLocations, HashMap map, boolean flag) {
		throw new UnsupportedOperationException("not written yet: BusRouteService.mergeAccurateStopId");
	}

	public static ArrayList parseSchedule(JSONArray schedule, String s, String s1) {
		throw new UnsupportedOperationException("not written yet: BusRouteService.parseSchedule");
	}

	public static void loadRouteData(String s) {
		throw new UnsupportedOperationException("not written yet: BusRouteService.loadRouteData");
	}

	public static ArrayList getRouteStopLocations(String routeId) {
		throw new UnsupportedOperationException("not written yet: BusRouteService.getRouteStopLocations");
	}

	public static void saveRouteData(String name, String line, ArrayList list, HashMap map, boolean flag) {
		throw new UnsupportedOperationException("not written yet: BusRouteService.saveRouteData");
	}
}
