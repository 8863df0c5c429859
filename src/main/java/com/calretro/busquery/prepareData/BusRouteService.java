package com.calretro.busquery.prepareData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.zip.GZIPInputStream;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.TdxRequestSigner;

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

	// the buses near the stops come from the transport API for the Taiwan cities, and from their own sources elsewhere
	public static boolean needsNearStop(String routeId) {
		if (routeId == null || routeId.length() < 3)
			return false;
		String city = routeId.substring(0, 3);
		return !CityCodeMapper.toTdxCityCode(city).isEmpty() || city.equals("wdc") || city.equals("edb") || city.equals("nyc") || city.equals("cta") || city.equals("ptl");
	}

	// the route's shapes from the maker's server: encoded polylines, or "LATLON" + "lat,lon,lat,lon,..."
	public static String[] fetchEncodedShape(String routeId, String direction) {
		try {
			JSONArray shapes = new JSONArray(BusDataFetcher6.getRouteShape(routeId, direction));
			String[] result = new String[shapes.length()];
			for (int i = 0; i < shapes.length(); i++)
				result[i] = shapes.getString(i);
			return result;
		} catch (Exception e) {
			return null;
		}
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

	// the route's buses on the road and where they are, from the transport API (Bus/RealTimeByFrequency)
	public static ArrayList fetchBusLocations(String routeId) {
		ArrayList<BusLocationInfo> list = new ArrayList<BusLocationInfo>();
		try {
			JSONArray buses = new JSONArray(downloadPtx(cityUrl("RealTimeByFrequency", routeId)));
			for (int i = 0; i < buses.length(); i++) {
				JSONObject bus = buses.getJSONObject(i);
				JSONObject position = bus.getJSONObject("BusPosition");
				BusLocationInfo info = new BusLocationInfo(bus.getString("PlateNumb"), position.getDouble("PositionLat"), position.getDouble("PositionLon"),
						bus.getInt("Direction"), "" + bus.opt("Speed"), "" + bus.opt("Azimuth"));
				info.routeId = routeId;
				list.add(info);
			}
		} catch (Exception e) {
			return null;
		}
		return list;
	}

	public static ArrayList getBusLocations(String city) {
		throw new UnsupportedOperationException("not written yet: BusRouteService.getBusLocations");
	}

	// stop id -> plate numbers of the route's buses near that stop, from the transport API (Bus/RealTimeNearStop); null when it can't be had
	public static HashMap getNearStop(String routeId) {
		HashMap<String, HashSet<String>> nearStop = new HashMap<String, HashSet<String>>();
		try {
			ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId(routeId);
			JSONArray buses = new JSONArray(downloadPtx(cityUrl("RealTimeNearStop", routeId)));
			for (int i = 0; i < buses.length(); i++) {
				JSONObject bus = buses.getJSONObject(i);
				String goBack = "" + bus.getInt("Direction");
				String stopId = bus.getString("StopID");
				for (StopInfo si : stops) {
					String id = si.stopId.split("_")[0];
					if (si.goBack.equals(goBack) && (id.equals(stopId) || id.equals(routeId.substring(0, 3) + stopId))) {
						HashSet<String> plates = nearStop.get(si.stopId);
						if (plates == null) {
							plates = new HashSet<String>();
							nearStop.put(si.stopId, plates);
						}
						plates.add(bus.getString("PlateNumb"));
					}
				}
			}
		} catch (Exception e) {
			return null;
		}
		return nearStop;
	}

	public static HashMap getNearStopForced(String routeId, int i) {
		return getNearStop(routeId);
	}

	// <root>/Bus/<type>/City/<city>?$filter=RouteID eq '<id>' for a city route, .../InterCity for an "int" one
	static String cityUrl(String type, String routeId) throws Exception {
		String city = routeId.substring(0, 3);
		String area = city.equals("int") ? "InterCity" : "City/" + CityCodeMapper.toTdxCityCode(city);
		return TdxRequestSigner.getPtxBaseUrlWithVersion() + "/Bus/" + type + "/" + area + "?$filter=" + URLEncoder.encode("RouteID eq '" + routeId.substring(3) + "'", "UTF-8").replace("+", "%20") + "&$format=JSON";
	}

	// a signed GET of the transport API, gzipped when it answers so
	static String downloadPtx(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		TdxRequestSigner.signPtxRequest(url, conn, false);
		conn.setRequestProperty("Accept-Encoding", "gzip");
		InputStream in = conn.getInputStream();
		if ("gzip".equals(conn.getContentEncoding()))
			in = new GZIPInputStream(in);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		in.close();
		return new String(out.toByteArray(), "UTF-8");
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
