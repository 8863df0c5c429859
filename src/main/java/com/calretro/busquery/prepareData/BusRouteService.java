package com.calretro.busquery.prepareData;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.dbinfo.EstimateTimeStructure;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.util.TdxRequestSigner;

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

	// the lines of a text file on the web, or null
	public static ArrayList loadList(String url) {
		String text = HttpHelper.request(url, 1);
		if (text == null)
			return null;
		ArrayList list = new ArrayList();
		String[] lines = text.split("\r?\n");
		for (int i = 0; i < lines.length; i++)
			if (!lines[i].trim().isEmpty())
				list.add(lines[i].trim());
		return list;
	}

	// the stations of the metro line of the operator mode ("TRTC"), or, mode null or "Bus", the stops of the bus route
	// line (city prefix + RouteID), as the transport API answers them (Rail/Metro/StationOfLine, Bus/StopOfRoute)
	public static String fetchRoute(String line, String mode) {
		if (mode != null && !mode.equalsIgnoreCase("Bus"))
			return EstimateFetcher.downloadTdx(TdxRequestSigner.getPtxBaseUrlWithVersion() + "/Rail/Metro/StationOfLine/" + mode + "?$filter=" + URLEncoder.encode("LineID eq '" + line + "'") + "&$format=JSON");
		String cityCode = CityCodeMapper.cityCodeOf(line.substring(0, 3));
		return EstimateFetcher.downloadTdx(TdxRequestSigner.getPtxBaseUrlWithVersion() + "/Bus/StopOfRoute/" + (cityCode.equals("InterCity") ? "InterCity" : "City/" + cityCode) +
			"?$filter=" + URLEncoder.encode("RouteID eq '" + line.substring(3) + "'") + "&$format=JSON");
	}

	// the stops of every Taipei bus route, as the transport API's Bus/StopOfRoute answers them
	public String loadTaipei() {
		return EstimateFetcher.downloadTdx(TdxRequestSigner.getPtxBaseUrlWithVersion() + "/Bus/StopOfRoute/City/Taipei?$format=JSON");
	}

	// the low-floor buses of every Taiwan city (the transport API's Bus/Vehicle, VehicleType 1) into dir/fileName,
	// one plate a line, as the app's raw "lowfloorbus" reads it; kept when the file is there unless forceDownload
	public static void saveLowFloorBus(String dir, String fileName) {
		java.io.File file = new java.io.File(dir, fileName);
		if (file.exists() && !forceDownload)
			return;
		StringBuilder sb = new StringBuilder();
		java.util.HashSet done = new java.util.HashSet();
		for (int i = 0; i < CityConstants.cityIndexes.length; i++) {
			String cityCode = CityCodeMapper.cityCodeOf(CityConstants.cityCodes[CityConstants.cityIndexes[i]]);
			if (!done.add(cityCode))
				continue;
			String str = EstimateFetcher.downloadTdx(TdxRequestSigner.getPtxBaseUrlWithVersion() + "/Bus/Vehicle/" + (cityCode.equals("InterCity") ? "InterCity" : "City/" + cityCode) + "?$format=JSON");
			if (str == null)
				continue;
			try {
				JSONArray arr = new JSONArray(str);
				for (int k = 0; k < arr.length(); k++)
					if (arr.getJSONObject(k).optInt("VehicleType") == 1)
						sb.append(arr.getJSONObject(k).getString("PlateNumb")).append("\n");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		try {
			new java.io.File(dir).mkdirs();
			java.io.Writer out = new java.io.OutputStreamWriter(new java.io.FileOutputStream(file), "UTF-8");
			out.write(sb.toString());
			out.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// whether RouteStopActivity shows the buses at the route's stops: the cities it downloads the vehicles of
	// itself, and the Taiwan cities of the transport API (getNearStop)
	public static boolean needsNearStop(String routeId) {
		if (routeId == null || routeId.length() < 3)
			return false;
		String city = routeId.substring(0, 3);
		if (city.equals("wdc") || city.equals("edb") || city.equals("nyc") || city.equals("cta") || city.equals("ptl"))
			return true;
		String cityCode = CityCodeMapper.cityCodeOf(city);
		return !cityCode.isEmpty() && !cityCode.equals("London");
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

	// the route map's address from the maker's getRouteMapOrScheduleUrl (type 0, the map); "" when it has none (the
	// route screen then takes BusRouteMap's)
	public static String buildRouteMapUrl(String routeId) {
		RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
		String url = BusDataFetcher6.getRouteMap(routeId, ri == null ? "" : URLEncoder.encode(ri.name), "0");
		return url == null ? "" : url.split("@@@")[0].trim();
	}

	// the route's timetables in a direction ("" for both): the transport API's Bus/Schedule entries of the route
	public static JSONArray fetchRouteSchedule(String routeId, String direction) {
		JSONArray result = new JSONArray();
		try {
			String cityCode = CityCodeMapper.cityCodeOf(routeId.substring(0, 3));
			String str = EstimateFetcher.downloadTdx(TdxRequestSigner.getPtxBaseUrlWithVersion() + "/Bus/Schedule/" + (cityCode.equals("InterCity") ? "InterCity" : "City/" + cityCode) +
				"?$filter=" + java.net.URLEncoder.encode("RouteID eq '" + routeId.substring(3) + "'", "UTF-8") + "&$format=JSON");
			if (str == null)
				return null;
			JSONArray arr = new JSONArray(str);
			for (int i = 0; i < arr.length(); i++)
				if (direction == null || direction.isEmpty() || ("" + arr.getJSONObject(i).opt("Direction")).equals(direction))
					result.put(arr.getJSONObject(i));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	// minutes of the day now in Taipei
	static int nowMinutes() {
		java.util.Calendar c = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("Asia/Taipei"));
		return c.get(java.util.Calendar.HOUR_OF_DAY) * 60 + c.get(java.util.Calendar.MINUTE);
	}

	// the next time (HH:mm, at or after now plus gap minutes) the timetables of the direction reach each stop sequence
	static HashMap nextTimes(JSONArray schedule, String goBack, int gap) throws JSONException {
		HashMap next = new HashMap();
		int now = nowMinutes() + gap;
		for (int i = 0; schedule != null && i < schedule.length(); i++) {
			JSONObject r = schedule.getJSONObject(i);
			if (!("" + r.opt("Direction")).equals(goBack))
				continue;
			JSONArray tables = r.optJSONArray("Timetables");
			for (int k = 0; tables != null && k < tables.length(); k++) {
				JSONArray times = tables.getJSONObject(k).getJSONArray("StopTimes");
				for (int t = 0; t < times.length(); t++) {
					JSONObject st = times.getJSONObject(t);
					String hm = st.getString("ArrivalTime");
					int m = Integer.parseInt(hm.substring(0, 2)) * 60 + Integer.parseInt(hm.substring(3, 5));
					String old = (String) next.get(st.get("StopSequence").toString());
					if (m >= now && (old == null || hm.compareTo(old) < 0))
						next.put(st.get("StopSequence").toString(), hm);
				}
			}
		}
		return next;
	}

	// the next scheduled bus at each stop of the route in the direction, in the order of the route's stops ("" for none)
	public static ArrayList parseSchedule(JSONArray schedule, String routeId, String goBack) {
		ArrayList list = new ArrayList();
		try {
			HashMap next = nextTimes(schedule, goBack, 0);
			ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeId);
			for (int i = 0; stops != null && i < stops.size(); i++) {
				StopInfo si = (StopInfo) stops.get(i);
				if (!si.goBack.equals(goBack))
					continue;
				String hm = (String) next.get("" + si.sequenceNo);
				list.add(hm == null ? "" : hm);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return list;
	}

	// the route screen's next-bus guess (Config.smartGuessNextBus): schedule holds the next departures of each
	// direction as the route screen keeps them from getBusFrequency2 ([{"d": direction, "r": the minutes from the first
	// stop to each stop in order, "s": the next departures "HH:mm"}]), busNearStop the buses at the stops (stop id ->
	// plates). The stops before the first bus on the road that have no bus on its way get -98 with the time the next
	// departure reaches them; departures sooner than minGap minutes from now are taken as already on the road.
	public static void fillEstimateTimes(String routeId, JSONArray schedule, HashMap busNearStop, int minGap) {
		ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeId);
		if (schedule == null || stops == null)
			return;
		java.util.Calendar taipei = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("Asia/Taipei"));
		int now = taipei.get(java.util.Calendar.HOUR_OF_DAY) * 60 + taipei.get(java.util.Calendar.MINUTE);
		for (int i = 0; i < schedule.length(); i++) {
			JSONObject direction = schedule.optJSONObject(i);
			JSONArray departures = direction == null ? null : direction.optJSONArray("s");
			if (departures == null)
				continue;
			JSONArray travel = direction.optJSONArray("r");
			ArrayList inOrder = new ArrayList();
			for (int k = 0; k < stops.size(); k++) {
				StopInfo si = (StopInfo) stops.get(k);
				if (!si.goBack.equals(direction.optString("d")))
					continue;
				int pos = 0;
				while (pos < inOrder.size() && ((StopInfo) inOrder.get(pos)).sequenceNo <= si.sequenceNo)
					pos++;
				inOrder.add(pos, si);
			}
			for (int k = 0; k < inOrder.size(); k++) {
				StopInfo si = (StopInfo) inOrder.get(k);
				HashSet plates = busNearStop == null ? null : (HashSet) busNearStop.get(si.stopId);
				if (plates != null && plates.size() > 0)
					break;
				String eta = EstimateTimeInfo.getArrivalTime(routeId, si.stopId);
				if (eta != null && Integer.parseInt(eta) >= 0)
					continue;
				for (int j = 0; j < departures.length(); j++) {
					String[] hm = departures.optString(j).split(":");
					if (hm.length != 2)
						continue;
					int t = Integer.parseInt(hm[0].trim()) * 60 + Integer.parseInt(hm[1].trim());
					if (t < now - 720)
						t += 1440;
					if (t < now + minGap)
						continue;
					t = (t + (travel != null ? travel.optInt(k, 0) : 0)) % 1440;
					String time = (t / 60 < 10 ? "0" : "") + t / 60 + ":" + (t % 60 < 10 ? "0" : "") + t % 60;
					EstimateTimeStructure est = EstimateTimeInfo.getEstimateTimeStructure(routeId, si.stopId);
					if (est == null)
						EstimateTimeInfo.insertEstimateTime(routeId, si.stopId, "", time, "", -98, null);
					else {
						est.estimateTime = -98;
						est.dataTime = time;
					}
					break;
				}
			}
		}
	}

	// the route's buses on the road and where they are, from the transport API (Bus/RealTimeByFrequency)
	public static ArrayList fetchBusLocations(String routeId) {
		String cityCode = CityCodeMapper.cityCodeOf(routeId.substring(0, 3));
		String filter = URLEncoder.encode("RouteID eq '" + BusDataImporter.getVersion() + routeId.substring(3) + "'");
		String url = TdxRequestSigner.getPtxBaseUrlWithVersion() + "/Bus/RealTimeByFrequency/" +
				(cityCode.equals("InterCity") ? "InterCity" : "City/" + cityCode) + "?$filter=" + filter + "&$format=JSON";
		ArrayList<BusLocationInfo> list = new ArrayList<BusLocationInfo>();
		try {
			JSONArray buses = new JSONArray(new BusEstimateDownloader().downloadWithRedirect(url, "", 1));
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

	// the plates of the route's buses by the stop id each is at or leaving (the transport API's RealTimeNearStop),
	// or null when it can't be had
	public static HashMap getNearStop(String routeId) {
		String city = routeId.substring(0, 3);
		String cityCode = CityCodeMapper.cityCodeOf(city);
		String filter = URLEncoder.encode("RouteID eq '" + BusDataImporter.getVersion() + routeId.substring(3) + "'");
		String url = TdxRequestSigner.getPtxBaseUrlWithVersion() + "/Bus/RealTimeNearStop/" +
				(cityCode.equals("InterCity") ? "InterCity" : "City/" + cityCode) + "?$filter=" + filter + "&$format=JSON";
		String ret = new BusEstimateDownloader().downloadWithRedirect(url, "", 1);
		if (ret == null)
			return null;
		HashMap nearStop = new HashMap();
		try {
			JSONArray buses = new JSONArray(ret);
			for (int i = 0; i < buses.length(); i++) {
				JSONObject bus = buses.getJSONObject(i);
				String plate = bus.optString("PlateNumb", "");
				if (plate.isEmpty() || plate.equals("-1"))
					continue;
				String stopId = city + bus.getString("StopID");
				HashSet plates = (HashSet) nearStop.get(stopId);
				if (plates == null) {
					plates = new HashSet();
					nearStop.put(stopId, plates);
				}
				plates.add(plate);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return nearStop;
	}

	public static HashMap getNearStopForced(String routeId, int i) {
		return getNearStop(routeId);
	}

	static String[][] metroOperators = { {"tmr", "TRTC"}, {"tam", "TYMC"}, {"tcr", "TMRT"}, {"klr", "KLRT"}, {"kmr", "KRTC"} };
	static HashMap metroStations = new HashMap();

	// the nearest station of each metro and light rail within distance metres of the point, into out as
	// {"<prefix>": {"name", "lat", "lon"}}; the stations of each operator from the transport API's Rail/Metro/Station
	public static void fillNearestStation(double lat, double lng, JSONObject out, double distance) {
		for (int k = 0; k < metroOperators.length; k++) {
			try {
				JSONArray stations;
				synchronized (metroStations) {
					stations = (JSONArray) metroStations.get(metroOperators[k][1]);
				}
				if (stations == null) {
					String str = EstimateFetcher.downloadTdx(TdxRequestSigner.getPtxBaseUrlWithVersion() + "/Rail/Metro/Station/" + metroOperators[k][1] + "?$format=JSON");
					if (str == null)
						continue;
					stations = new JSONArray(str);
					synchronized (metroStations) {
						metroStations.put(metroOperators[k][1], stations);
					}
				}
				JSONObject best = null;
				double bestDistance = distance;
				for (int i = 0; i < stations.length(); i++) {
					JSONObject st = stations.getJSONObject(i);
					JSONObject pos = st.getJSONObject("StationPosition");
					double d = GPSDistance.GetDistance(lat, lng, pos.getDouble("PositionLat"), pos.getDouble("PositionLon"));
					if (d <= bestDistance) {
						bestDistance = d;
						best = st;
					}
				}
				if (best != null)
					out.put(metroOperators[k][0], new JSONObject().put("name", best.getJSONObject("StationName").optString("Zh_tw"))
						.put("lat", best.getJSONObject("StationPosition").getDouble("PositionLat")).put("lon", best.getJSONObject("StationPosition").getDouble("PositionLon")));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	// the train stations ("group,name" each) as a JSON tree: {"group": ["name", ...]}, in the order given
	public static String buildStationTree(String[] stations) {
		JSONObject tree = new JSONObject();
		try {
			for (int i = 0; i < stations.length; i++) {
				String[] parts = stations[i].split(",", 2);
				if (!tree.has(parts[0]))
					tree.put(parts[0], new JSONArray());
				tree.getJSONArray(parts[0]).put(parts.length > 1 ? parts[1] : "");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tree.toString();
	}

	// the arrival times of the bus with the plate at the stops ahead (stop id -> seconds) into stopIdArrivalTime, and,
	// when flag asks for the download, the stop each bus is at (getNearStop) into its location
	public static void mergeAccurateStopId(String routeId, String plateNum, ArrayList busLocations, HashMap stopIdArrivalTime, boolean flag) {
		try {
			if (stopIdArrivalTime != null && plateNum != null) {
				HashMap times = EstimateTimeInfo.getPlateNumEstimateTime(routeId, plateNum);
				if (times != null)
					stopIdArrivalTime.putAll(times);
			}
			if (!flag || busLocations == null || busLocations.isEmpty())
				return;
			HashMap nearStop = getNearStop(routeId);
			ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeId);
			if (nearStop == null || stops == null)
				return;
			for (Object location : busLocations) {
				BusLocationInfo info = (BusLocationInfo) location;
				for (Object stop : stops) {
					StopInfo si = (StopInfo) stop;
					HashSet plates = (HashSet) nearStop.get(si.stopId);
					if (plates != null && plates.contains(info.plateNum) && si.goBack.equals("" + info.direction)) {
						info.stopInfo = si;
						break;
					}
				}
			}
		} catch (Exception e) {
		}
	}


	// the route data saveRouteData wrote into the file s, into routeInfo ("" when there is none)
	public static void loadRouteData(String s) {
		try {
			routeInfo = com.calretro.busquery.util.FileUtil.read(s, "UTF-8");
		} catch (Exception e) {
			routeInfo = "";
		}
	}

	// the points of the route's shapes (both directions) as LocationInfo: "LATLON" + "lat,lon,..." as they are, encoded
	// polylines decoded; empty when it has none (the caller then draws the route through its stops)
	public static ArrayList getRouteStopLocations(String routeId) {
		ArrayList points = new ArrayList();
		String[] shapes = fetchEncodedShape(routeId, null);
		for (int k = 0; shapes != null && k < shapes.length; k++) {
			String enc = shapes[k];
			if (enc.startsWith("LATLON")) {
				String[] f = enc.substring(6).split(",");
				for (int i = 0; i + 1 < f.length; i += 2)
					points.add(new com.calretro.busquery.util.LocationInfo(Double.parseDouble(f[i].trim()), Double.parseDouble(f[i + 1].trim())));
				continue;
			}
			int index = 0;
			long lat = 0, lng = 0;
			while (index < enc.length()) {
				long[] delta = new long[2];
				for (int d = 0; d < 2; d++) {
					long result = 0;
					int shift = 0;
					int b;
					do {
						b = enc.charAt(index++) - 63;
						result |= (long) (b & 0x1f) << shift;
						shift += 5;
					} while (b >= 0x20);
					delta[d] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
				}
				lat += delta[0];
				lng += delta[1];
				points.add(new com.calretro.busquery.util.LocationInfo(lat / 1e5, lng / 1e5));
			}
		}
		return points;
	}

	// the route line's data into the file name: the line, the list's items and the map's "key=value" a line each;
	// appended to the file when flag
	public static void saveRouteData(String name, String line, ArrayList list, HashMap map, boolean flag) {
		StringBuilder sb = new StringBuilder(line).append("\n");
		for (int i = 0; i < list.size(); i++)
			sb.append(list.get(i)).append("\n");
		for (Object key : map.keySet())
			sb.append(key).append("=").append(map.get(key)).append("\n");
		try {
			java.io.Writer out = new java.io.OutputStreamWriter(new java.io.FileOutputStream(name, flag), "UTF-8");
			out.write(sb.toString());
			out.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
