package com.calretro.busquery.prepareData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.EstimateTimeStructure;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.TdxRequestSigner;

// Taiwan city-website/app arrival-time source, the alternative to BusEstimateDownloader (MOTC/TDX).
public class EstimateFetcher {
	public static boolean debug = false;
	public static String sessionCookie = null;
	public static ArrayList cachedRouteList = null;
	public static String gzipEnabled = "";
	public static String useCachedArrivalTime = "";
	public static String nameOverrides = "";
	// estimate values per stop saved by the MOTC download, by city route id
	static HashMap estimateCache = new HashMap();

	public static void setGzipEnabled(String s) {
		gzipEnabled = s;
	}

	public static void setUseCachedArrivalTime(String s) {
		useCachedArrivalTime = s;
	}

	public void applyNameOverrides(String s) {
		nameOverrides = s;
	}

	public static void saveEstimates(String cityRouteId, HashMap estimateMap) {
		synchronized(estimateCache) {
			estimateCache.put(cityRouteId, estimateMap);
		}
	}

	// the next buses the MOTC download saved for each stop of the route (buildEstimateValue's "plate@minutes@@...")
	// go after the stops' plates in EstimateTimeInfo, as the route screen shows the next bus
	public static void fillCachedEstimates(String routeId) {
		HashMap estimateMap;
		synchronized(estimateCache) {
			estimateMap = (HashMap) estimateCache.get(routeId);
		}
		if (estimateMap == null || estimateMap.size() == 0)
			return;
		EstimateTimeInfo.fillNextBusTime(routeId, estimateMap);
	}

	public static String buildEstimateValue(String stopIdVisit, HashMap plateNumMap, JSONObject json, String prefix, String nextTripTime, String plateNumb, String estimateTime,
			String estimatesKey, String plateNumbKey, String estimateTimeKey, boolean flag) {
		// the buses of the stop's "Estimates" list as "plate@minutes@@plate@minutes" (EstimateTimeInfo.modifyStopPlateNum
		// reads it after the plate's "<>"); the first bus's plate goes to plateNumMap; null when the list has no bus
		JSONArray estimates = json.optJSONArray(estimatesKey);
		if (estimates == null || estimates.length() == 0)
			return null;
		StringBuilder value = new StringBuilder(prefix);
		for (int i = 0; i < estimates.length(); i++) {
			JSONObject bus = estimates.optJSONObject(i);
			if (bus == null)
				continue;
			String plate = bus.optString(plateNumbKey, "");
			int seconds = bus.optInt(estimateTimeKey, -1);
			if (plate.isEmpty() || plate.equals("-1"))
				continue;
			if (flag && !plateNumMap.containsKey(stopIdVisit))
				plateNumMap.put(stopIdVisit, plate);
			if (value.length() > prefix.length())
				value.append("@@");
			value.append(plate).append("@").append(seconds < 0 ? -1 : seconds / 60);
		}
		if (value.length() == prefix.length())
			return null;
		return value.toString();
	}

	// the city bus sites of Taoyuan, Taichung, Kaohsiung, Kinmen, Keelung and Tainan run on one "ebus" platform; its
	// GraphQL endpoint (https://<host>/ebus/graphql, POST JSON) answers a route's estimates ("routeEta": each stop of
	// each direction with the buses due, etime in minutes, or its next departure comeTime when no bus runs) and a
	// stop's ("stopEta")
	static String ebusHost(String city) {
		String[][] hosts = { {"tao", "ebus.tycg.gov.tw"}, {"tch", "citybus.taichung.gov.tw"}, {"ksn", "ibus.tbkc.gov.tw"},
			{"kin", "ebus.kinmen.gov.tw"}, {"kee", "ebus.klcba.gov.tw"}, {"tan", "busmap.tainan.gov.tw"} };
		for (int i = 0; i < hosts.length; i++)
			if (hosts[i][0].equals(city))
				return hosts[i][1];
		return null;
	}

	static String routeEtaQuery = "query routeEta($xno: String!, $lang: String!) { route(xno: $xno, lang: $lang) { estimateTimes { edges { node { stopId goBack sequence comeTime etas { etime busId } } } } } }";
	static String stopEtaQuery = "query stopEta($stopId: String!, $xno: String!, $lang: String!) { stop(id: $stopId, lang: $lang) { estimateTimes(routeXno: $xno) { edges { node { stopId goBack sequence comeTime etas { etime busId } } } } } }";

	// the "estimateTimes" edges of a GraphQL reply of the platform, or null on an error reply or none
	static JSONArray ebusRequest(String city, String operation, String query, JSONObject variables) {
		String host = ebusHost(city);
		if (host == null)
			return null;
		try {
			String body = new JSONObject().put("operationName", operation).put("query", query).put("variables", variables).toString();
			if (debug)
				System.out.println("[BUS] POST https://" + host + "/ebus/graphql " + body);
			HttpURLConnection conn = (HttpURLConnection) new URL("https://" + host + "/ebus/graphql").openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json");
			conn.getOutputStream().write(body.getBytes("UTF-8"));
			if (conn.getResponseCode() != 200)
				return null;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] buff = new byte[8192];
			int n;
			while ((n = in.read(buff)) > 0)
				buffer.write(buff, 0, n);
			in.close();
			JSONObject res = new JSONObject(new String(buffer.toByteArray(), "UTF-8"));
			if (res.has("errors") || res.isNull("data"))
				return null;
			JSONObject data = res.getJSONObject("data");
			JSONObject owner = data.optJSONObject(data.has("route") ? "route" : "stop");
			return owner == null ? null : owner.getJSONObject("estimateTimes").getJSONArray("edges");
		} catch (Exception ex) {
			if (debug)
				ex.printStackTrace();
			return null;
		}
	}

	// the platform's entries into EstimateTimeInfo under the DB's stops of the route (the soonest bus; -98 with the next
	// departure as its time when only the timetable knows; -1 when neither); the directions asked for only
	static int storeEbusEstimates(String routeId, JSONArray edges, HashSet directions, boolean clearFirst) {
		String city = routeId.substring(0, 3);
		ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeId);
		int count = 0;
		for (int i = 0; i < edges.length(); i++) {
			JSONObject node = edges.getJSONObject(i).getJSONObject("node");
			String dir = "" + node.opt("goBack");
			if (directions != null && directions.size() > 0 && !directions.contains(dir))
				continue;
			StopInfo stop = null;
			for (int k = 0; stops != null && k < stops.size() && stop == null; k++) {
				StopInfo si = (StopInfo) stops.get(k);
				if (si.stopId.equals(city + node.optString("stopId")) && si.goBack.equals(dir))
					stop = si;
			}
			if (stop == null)
				continue;
			int estimate = -1;
			String plate = "";
			String dataTime = "";
			JSONArray etas = node.optJSONArray("etas");
			for (int k = 0; etas != null && k < etas.length(); k++) {
				int seconds = etas.getJSONObject(k).getInt("etime") * 60;
				if (seconds >= 0 && (estimate < 0 || seconds < estimate)) {
					estimate = seconds;
					plate = etas.getJSONObject(k).optString("busId");
				}
			}
			if (estimate < 0 && !node.optString("comeTime").isEmpty()) {
				estimate = -98;
				dataTime = node.getString("comeTime");
			}
			if (count == 0 && clearFirst)
				EstimateTimeInfo.clear(routeId);
			EstimateTimeInfo.insertSingaporeEstimateTime(routeId, stop.stopId, plate, dataTime, "", estimate, null);
			count++;
		}
		return count;
	}

	// the route's estimates into EstimateTimeInfo, in place of the ones before
	static void store(String routeId, ArrayList found) {
		EstimateTimeInfo.clear(routeId);
		for (int i = 0; i < found.size(); i++) {
			EstimateEntry e = (EstimateEntry) found.get(i);
			EstimateTimeInfo.insertEstimateTime(routeId, e.id, e.busSign, e.updateTime, "", e.estimateTime, null);
		}
	}

	static void markDone(String routeId, HashMap queue, Object lock) {
		if (queue != null && lock != null) {
			synchronized (lock) {
				if (queue.get(routeId) != null)
					queue.put(routeId, 1);
			}
		}
	}

	// a route's estimates from its city's ebus site (Taoyuan, Taichung, Kaohsiung, Kinmen), the whole route at once
	public boolean loadRouteEstimates(String routeId, String outFile, HashMap queue, Object lock, boolean listFlag, boolean flag, HashSet directions) {
		JSONArray edges = ebusRequest(routeId.substring(0, 3), "routeEta", routeEtaQuery,
			new JSONObject().put("xno", routeId.substring(3)).put("lang", "zh"));
		if (edges == null || storeEbusEstimates(routeId, edges, directions, true) == 0)
			return false;
		markDone(routeId, queue, lock);
		return true;
	}

	// the route's estimates from the Taiwan transport API by route id and direction ($filter "RouteID eq ... and
	// (Direction eq 0 or ...)", only the directions asked for when a set is given), for the counties and inter-city buses
	public boolean fetchEstimates(String routeId, String outFile, HashMap queue, Object lock, boolean listFlag, String option, HashSet directions) {
		String city = routeId.substring(0, 3);
		String cityCode = CityCodeMapper.cityCodeOf(city);
		StringBuilder filter = new StringBuilder("RouteID eq '" + routeId.substring(3) + "'");
		if (directions != null && directions.size() > 0) {
			java.util.Iterator itr = directions.iterator();
			filter.append(" and (");
			while (itr.hasNext())
				filter.append("Direction eq ").append(itr.next()).append(itr.hasNext() ? " or " : ")");
		}
		String url = TdxRequestSigner.getPtxBaseUrlWithVersion() + "/Bus/EstimatedTimeOfArrival/" + (cityCode.equals("InterCity") ? "InterCity" : "City/" + cityCode) +
			"?$filter=" + java.net.URLEncoder.encode(filter.toString()) + "&$top=100000&$format=JSON";
		return storeTdxEstimates(routeId, downloadTdx(url), queue, lock, directions);
	}

	// the route's estimates from the Taiwan transport API by the route's name (.../City/{City}/{RouteName},
	// .../InterCity/{RouteName}); the entries of other routes of that name are left out
	public boolean fetchRouteEstimates(String routeId, String outFile, HashMap queue, Object lock, boolean listFlag, String option, HashSet directions) {
		String city = routeId.substring(0, 3);
		String cityCode = CityCodeMapper.cityCodeOf(city);
		RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
		if (ri == null)
			return false;
		String name = java.net.URLEncoder.encode(ri.name).replace("+", "%20");
		String url = TdxRequestSigner.getPtxBaseUrlWithVersion() + "/Bus/EstimatedTimeOfArrival/" + (cityCode.equals("InterCity") ? "InterCity/" : "City/" + cityCode + "/") +
			name + "?$top=100000&$format=JSON";
		return storeTdxEstimates(routeId, downloadTdx(url), queue, lock, directions);
	}

	// a signed transport API request (gzip), or null
	static String downloadTdx(String urlStr) {
		try {
			if (debug)
				System.out.println("[BUS] Downloading ...." + urlStr);
			HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			TdxRequestSigner.signPtxRequest(urlStr, conn, false);
			conn.setRequestProperty("Accept-Encoding", "gzip");
			if (conn.getResponseCode() != 200)
				return null;
			InputStream in = "gzip".equals(conn.getContentEncoding()) ? new GZIPInputStream(conn.getInputStream()) : conn.getInputStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] buff = new byte[8192];
			int n;
			while ((n = in.read(buff)) > 0)
				buffer.write(buff, 0, n);
			in.close();
			return new String(buffer.toByteArray(), "UTF-8");
		} catch (Exception ex) {
			if (debug)
				ex.printStackTrace();
			return null;
		}
	}

	// the transport API's entries of the route into EstimateTimeInfo under the DB's stop of that StopID and direction:
	// EstimateTime in seconds, or -StopStatus (-1 not departed, -3 last bus gone, -4 no service today); false when
	// the reply holds nothing of the route
	boolean storeTdxEstimates(String routeId, String str, HashMap queue, Object lock, HashSet directions) {
		if (str == null)
			return false;
		String city = routeId.substring(0, 3);
		ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeId);
		ArrayList found = new ArrayList();
		try {
			JSONArray arr = new JSONArray(str);
			for (int i = 0; i < arr.length(); i++) {
				JSONObject c = arr.getJSONObject(i);
				if (!c.optString("RouteID").equals(routeId.substring(3)))
					continue;
				String dir = c.opt("Direction") == null ? "0" : c.get("Direction").toString();
				if (directions != null && directions.size() > 0 && !directions.contains(dir))
					continue;
				StopInfo stop = null;
				for (int k = 0; stops != null && k < stops.size() && stop == null; k++) {
					StopInfo si = (StopInfo) stops.get(k);
					if (si.stopId.equals(city + c.optString("StopID")) && si.goBack.equals(dir))
						stop = si;
				}
				if (stop == null)
					continue;
				int estimate = c.has("EstimateTime") ? c.getInt("EstimateTime") : -1;
				if (!c.has("EstimateTime") && c.optInt("StopStatus", 0) >= 1 && c.optInt("StopStatus", 0) <= 4)
					estimate = -c.getInt("StopStatus");
				String update = c.optString("UpdateTime");
				found.add(new EstimateEntry(stop.stopId, estimate, update.length() >= 16 ? update.substring(11, 16) : "", c.optString("PlateNumb"), null, stop.sequenceNo, Integer.parseInt(dir)));
			}
		} catch (Exception ex) {
			if (debug)
				ex.printStackTrace();
			return false;
		}
		if (found.size() == 0)
			return false;
		store(routeId, found);
		markDone(routeId, queue, lock);
		return true;
	}

	// Taipei's own open data, the whole city's estimates (a gzipped file), for routeId ("tpe11156", or a list's group
	// "tpe11156@tpe11157" as BusEstimateDownloader splits it): each stop's estimate goes to EstimateTimeInfo under its
	// route as the MOTC download puts it; the entries, or null when the file can't be had or holds nothing of the routes
	public ArrayList updateEstimateTimes(String routeId, String outFile, HashMap queue, Object lock, boolean flag) {
		String city = routeId.substring(0, 3);
		List<String> routeIds = Arrays.asList(routeId.split("@"));
		HashMap<String, ArrayList> byRoute = new HashMap<String, ArrayList>();
		String ret = downloadGzipFile(taipeiEstimateUrl);
		if (ret == null)
			return null;
		ArrayList result = new ArrayList();
		try {
			JSONObject json = new JSONObject(ret);
			String updateTime = json.getJSONObject("EssentialInfo").optString("UpdateTime", "");
			if (updateTime.length() >= 16)
				updateTime = updateTime.substring(11, 16);
			JSONArray busInfo = json.getJSONArray("BusInfo");
			for (int i = 0; i < busInfo.length(); i++) {
				JSONObject c = busInfo.getJSONObject(i);
				String rid = city + c.get("RouteID");
				if (!routeIds.contains(rid))
					continue;
				int estimateTime = -1;
				try {
					estimateTime = Integer.parseInt(c.get("EstimateTime").toString());
				} catch (Exception ex) {
				}
				int goBack = 0;
				try {
					goBack = Integer.parseInt(c.get("GoBack").toString());
				} catch (Exception ex) {
				}
				EstimateEntry entry = new EstimateEntry(city + c.get("StopID"), estimateTime, updateTime, "", null, -1, goBack);
				result.add(entry);
				if (!byRoute.containsKey(rid))
					byRoute.put(rid, new ArrayList());
				byRoute.get(rid).add(entry);
			}
		} catch (Exception ex) {
			if (debug)
				ex.printStackTrace();
			return null;
		}
		if (result.size() == 0)
			return null;
		for (String rid : byRoute.keySet())
			store(rid, byRoute.get(rid));
		for (String rid : routeIds)
			markDone(rid, queue, lock);
		return result;
	}

	public static String taipeiEstimateUrl = "https://tcgbusfs.blob.core.windows.net/blobbus/GetEstimateTime.gz";

	// a gzipped file as text, or null
	static String downloadGzipFile(String urlStr) {
		try {
			if (debug)
				System.out.println("[BUS] Downloading ...." + urlStr);
			HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(3000);
			if (conn.getResponseCode() != 200)
				return null;
			InputStream in = new GZIPInputStream(conn.getInputStream());
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] buff = new byte[8192];
			int n;
			while ((n = in.read(buff)) > 0)
				buffer.write(buff, 0, n);
			in.close();
			conn.disconnect();
			return new String(buffer.toByteArray(), "UTF-8");
		} catch (Exception ex) {
			if (debug)
				ex.printStackTrace();
			return null;
		}
	}

	// Keelung's estimates from its ebus site (the same platform)
	public boolean fetchEta(String routeId, String outFile, HashMap queue, Object lock, String option) {
		return loadRouteEstimates(routeId, outFile, queue, lock, false, false, null);
	}

	// the whole route from the city's own open data (source type 5): New Taipei's bus estimate dataset
	// (data.ntpc.gov.tw, [{"RouteID","StopID","GoBack","EstimateTime"}], seconds or -1/-3/-4), Taipei's estimate file
	public boolean fetchEtaFull(String routeId, String outFile, HashMap queue, Object lock, boolean listFlag, String option) {
		if (!routeId.startsWith("ntp"))
			return updateEstimateTimes(routeId, outFile, queue, lock, false) != null;
		String ret = HttpHelper.request(ntpcEstimateUrl + "&$filter=" + java.net.URLEncoder.encode("RouteID eq " + routeId.substring(3)), 2, 5000);
		ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeId);
		if (ret == null || stops == null)
			return false;
		ArrayList found = new ArrayList();
		try {
			JSONArray arr = new JSONArray(ret);
			for (int i = 0; i < arr.length(); i++) {
				JSONObject c = arr.getJSONObject(i);
				if (!c.optString("RouteID").equals(routeId.substring(3)))
					continue;
				for (int k = 0; k < stops.size(); k++) {
					StopInfo si = (StopInfo) stops.get(k);
					if (si.stopId.equals("ntp" + c.optString("StopID")) && si.goBack.equals(c.optString("GoBack", si.goBack)))
						found.add(new EstimateEntry(si.stopId, Integer.parseInt(c.getString("EstimateTime").trim()), "", "", null, si.sequenceNo, Integer.parseInt(si.goBack)));
				}
			}
		} catch (Exception ex) {
			if (debug)
				ex.printStackTrace();
			return false;
		}
		if (found.size() == 0)
			return false;
		store(routeId, found);
		markDone(routeId, queue, lock);
		return true;
	}

	public static String ntpcEstimateUrl = "http://data.ntpc.gov.tw/od/data/api/245793DB-0958-4C10-8D63-E7FA0D39207C?$format=json";

	// Taipei's own sources (source types 12 to 15); here each reads the city's open-data estimate file
	public boolean loadTaipeiEstimates(String routeId, String outFile, HashMap queue, Object lock, String sourceType, String option) {
		return updateEstimateTimes(routeId, outFile, queue, lock, false) != null;
	}

	// Tainan's estimates from its bus map site (the same platform)
	public boolean fetchBusLocations(String routeId, String outFile, HashMap queue, Object lock, int mode, boolean listFlag, String option) {
		return loadRouteEstimates(routeId, outFile, queue, lock, listFlag, false, null);
	}

	// Tainan's estimates from the Taiwan transport API by the route's name
	public boolean fetchTaiwanEstimates(String routeId, String outFile, HashMap queue, Object lock, int mode, boolean listFlag) {
		return fetchRouteEstimates(routeId, outFile, queue, lock, listFlag, null, null);
	}

	// every bus due at each stop of the route from its city's ebus site (Taichung): the soonest as the stop's estimate,
	// all of them after its plate as "plate@minutes@@plate@minutes" (as the MOTC download's Estimates list)
	public boolean loadBusEstimates(String routeId, String outFile, HashMap queue, Object lock, boolean listFlag, String option) {
		String city = routeId.substring(0, 3);
		JSONArray edges = ebusRequest(city, "routeEta", routeEtaQuery, new JSONObject().put("xno", routeId.substring(3)).put("lang", "zh"));
		if (edges == null || storeEbusEstimates(routeId, edges, null, true) == 0)
			return false;
		HashMap busList = new HashMap();
		for (int i = 0; i < edges.length(); i++) {
			JSONObject node = edges.getJSONObject(i).getJSONObject("node");
			JSONArray etas = node.optJSONArray("etas");
			StringBuilder value = new StringBuilder();
			for (int k = 0; etas != null && k < etas.length(); k++) {
				JSONObject bus = etas.getJSONObject(k);
				if (bus.optString("busId").isEmpty() || bus.optInt("etime", -1) < 0)
					continue;
				value.append(value.length() > 0 ? "@@" : "").append(bus.getString("busId")).append("@").append(bus.getInt("etime"));
			}
			if (value.length() > 0)
				busList.put(city + node.optString("stopId"), value.toString());
		}
		EstimateTimeInfo.fillNextBusTime(routeId, busList);
		markDone(routeId, queue, lock);
		return true;
	}

	// the Danhai light rail (city dlr): the trains due at each station of the line from the transport API's metro live
	// board (Rail/Metro/LiveBoard/NTDLRT: StationID, DestinationStationID, EstimateTime in minutes); a stop of direction d
	// counts the trains heading for the last station of d
	public boolean loadEstimateTimes(String routeId, HashMap queue, Object lock, boolean listFlag) {
		String str = downloadTdx(TdxRequestSigner.getPtxBaseUrlWithVersion() + "/Rail/Metro/LiveBoard/NTDLRT?$format=JSON");
		ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeId);
		if (str == null || stops == null)
			return false;
		try {
			HashMap terminal = new HashMap();
			for (int i = 0; i < stops.size(); i++) {
				StopInfo si = (StopInfo) stops.get(i);
				StopInfo last = (StopInfo) terminal.get(si.goBack);
				if (last == null || si.sequenceNo > last.sequenceNo)
					terminal.put(si.goBack, si);
			}
			JSONArray board = new JSONArray(str);
			EstimateTimeInfo.clear(routeId);
			for (int i = 0; i < stops.size(); i++) {
				StopInfo si = (StopInfo) stops.get(i);
				String station = si.stopLocationId.substring(3);
				String toward = ((StopInfo) terminal.get(si.goBack)).stopLocationId.substring(3);
				int best = -1;
				for (int k = 0; k < board.length(); k++) {
					JSONObject b = board.getJSONObject(k);
					if (!b.optString("StationID").equals(station) || !b.optString("DestinationStationID").equals(toward) || b.optInt("EstimateTime", -1) < 0)
						continue;
					if (best < 0 || b.getInt("EstimateTime") * 60 < best)
						best = b.getInt("EstimateTime") * 60;
				}
				EstimateTimeInfo.insertSingaporeEstimateTime(routeId, si.stopId, "", "", "", best, null);
			}
		} catch (Exception ex) {
			if (debug)
				ex.printStackTrace();
			return false;
		}
		markDone(routeId, queue, lock);
		return true;
	}

	// Kinmen's estimates from its ebus site (the same platform), the whole route
	public boolean loadEstimatesFromApi(String routeId, String outFile, HashMap queue, Object lock, boolean listFlag) {
		return loadRouteEstimates(routeId, outFile, queue, lock, listFlag, false, null);
	}

	// Kaohsiung's estimates stop by stop from its ebus site
	public boolean fetchEstimateTimes(String routeId, String outFile, HashMap queue, Object lock) {
		return fetchStopEstimates(routeId, outFile, queue, lock, false, false, null);
	}

	static java.util.regex.Pattern drivingMapStop = java.util.regex.Pattern.compile(
		"<li class=\"stop\" data-stop-id=\"([^\"]*)\" data-go-back=\"([01])\">.*?<span class=\"eta\">([^<]*)</span>(?:<span class=\"car\">([^<]*)</span>)?",
		java.util.regex.Pattern.DOTALL);

	// Taichung's ebus site, its route page (https://<host>/ebus/driving-map/{xno}, HTML: a "stop" item per stop and
	// direction with its "eta": "N 分", "即將進站" (arriving), "未發車" (not departed, -1), "末班駛離" (last bus gone, -3)
	// or "今日停駛" (no service today, -4), and the bus's plate when one is on its way)
	public boolean loadEstimatesFromHtml(String routeId, String outFile, HashMap queue, Object lock) {
		String host = ebusHost(routeId.substring(0, 3));
		if (host == null)
			return false;
		String html = BusDataFetcher6.downloadText("https://" + host + "/ebus/driving-map/" + routeId.substring(3) + "?lang=zh");
		if (html == null)
			return false;
		ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeId);
		java.util.regex.Matcher m = drivingMapStop.matcher(html);
		int count = 0;
		while (m.find()) {
			String eta = m.group(3).trim();
			int seconds = eta.equals("即將進站") ? 0 : eta.equals("末班駛離") ? -3 : eta.equals("今日停駛") ? -4 : -1;
			if (eta.endsWith("分"))
				seconds = Integer.parseInt(eta.replace("分", "").trim()) * 60;
			for (int k = 0; stops != null && k < stops.size(); k++) {
				StopInfo si = (StopInfo) stops.get(k);
				if (!si.stopId.equals(routeId.substring(0, 3) + m.group(1)) || !si.goBack.equals(m.group(2)))
					continue;
				if (count++ == 0)
					EstimateTimeInfo.clear(routeId);
				EstimateTimeInfo.insertSingaporeEstimateTime(routeId, si.stopId, m.group(4) == null ? "" : m.group(4), "", "", seconds, null);
			}
		}
		if (count == 0)
			return false;
		markDone(routeId, queue, lock);
		return true;
	}

	// a route's estimates stop by stop from its city's ebus site (Taichung's stop pages), each stop location once
	public boolean fetchStopEstimates(String routeId, String outFile, HashMap queue, Object lock, boolean listFlag, boolean flag, String option) {
		ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeId);
		HashSet asked = new HashSet();
		int count = 0;
		for (int i = 0; stops != null && i < stops.size(); i++) {
			StopInfo si = (StopInfo) stops.get(i);
			String stopId = si.stopId.substring(3);
			if (!asked.add(stopId))
				continue;
			JSONArray edges = ebusRequest(routeId.substring(0, 3), "stopEta", stopEtaQuery,
				new JSONObject().put("stopId", stopId).put("xno", routeId.substring(3)).put("lang", "zh"));
			if (edges == null)
				return false;
			count += storeEbusEstimates(routeId, edges, null, count == 0);
		}
		if (count == 0)
			return false;
		markDone(routeId, queue, lock);
		return true;
	}

	// Taoyuan's estimates with every bus due at each stop (its ebus site's route query)
	public boolean loadRoutes(String routeId, String outFile, HashMap queue, Object lock) {
		return loadBusEstimates(routeId, outFile, queue, lock, false, null);
	}

	// Taoyuan's ebus site: "v1" the whole route in one query, "v2" one query per stop of the directions asked for
	public boolean loadTaoyuanEstimates(String routeId, String outFile, HashMap queue, Object lock, String version, String option, HashSet directions) {
		if (!"v2".equals(version))
			return loadRouteEstimates(routeId, outFile, queue, lock, false, false, directions);
		ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeId);
		int count = 0;
		for (int i = 0; stops != null && i < stops.size(); i++) {
			StopInfo si = (StopInfo) stops.get(i);
			if (directions != null && directions.size() > 0 && !directions.contains(si.goBack))
				continue;
			JSONArray edges = ebusRequest(routeId.substring(0, 3), "stopEta", stopEtaQuery,
				new JSONObject().put("stopId", si.stopId.substring(3)).put("xno", routeId.substring(3)).put("lang", "zh"));
			if (edges == null)
				return false;
			count += storeEbusEstimates(routeId, edges, directions, count == 0);
		}
		if (count == 0)
			return false;
		markDone(routeId, queue, lock);
		return true;
	}

	// Taoyuan's ebus site and the transport API together: the site's time where it has one, the transport API's
	// (with its plates) for the stops the site leaves without; false when neither answers
	public boolean fetchCombinedEstimates(String routeId, String outFile, HashMap queue, Object lock, boolean listFlag, boolean flag, String option, String option2) {
		boolean site = loadRouteEstimates(routeId, outFile, null, null, listFlag, flag, null);
		HashMap siteTimes = null;
		synchronized (EstimateTimeInfo.syncKey) {
			if (site)
				siteTimes = (HashMap) EstimateTimeInfo.arrivalTime.get(routeId);
		}
		boolean tdx = fetchEstimates(routeId, outFile, null, null, listFlag, null, null);
		if (!site && !tdx)
			return false;
		synchronized (EstimateTimeInfo.syncKey) {
			HashMap times = (HashMap) EstimateTimeInfo.arrivalTime.get(routeId);
			if (!tdx || times == null)
				EstimateTimeInfo.arrivalTime.put(routeId, siteTimes);
			else if (siteTimes != null) {
				java.util.Iterator itr = siteTimes.keySet().iterator();
				while (itr.hasNext()) {
					Object stopId = itr.next();
					EstimateTimeStructure est = (EstimateTimeStructure) siteTimes.get(stopId);
					if (est.estimateTime != -1 || times.get(stopId) == null)
						times.put(stopId, est);
				}
			}
		}
		markDone(routeId, queue, lock);
		return true;
	}

	// the fares of a Taichung route from the stop getOn to each stop after it up to getOff (RouteStopActivity's fare
	// dialog), from the transport API's Bus/RouteFare; lang picks the header's language
	public HashMap fetchFares(String routeId, String getOn, String getOff, String lang) {
		return downloadRouteFares(routeId, getOn, getOff, lang);
	}

	// Taoyuan's, the same way
	public HashMap fetchFares3(String routeId, String getOn, String getOff, String lang) {
		return downloadRouteFares(routeId, getOn, getOff, lang);
	}

	// Tainan's: the route screen names the two stops by their names
	public HashMap getTanFares(String routeId, String getOn, String getOff, String lang) {
		return downloadRouteFares(routeId, getOn, getOff, lang);
	}

	// Kaohsiung's: fares by the route's fare sections (the transport API's stages)
	public HashMap getSegmentFares(String routeId, String getOn, String getOff, String lang) {
		return downloadRouteFares(routeId, getOn, getOff, lang);
	}

	// the transport API's stage fares of the route (Bus/RouteFare, a list or the v3 {"RouteFares":[...]}): for each
	// stop after getOn up to getOff (stop ids or names) in getOn's direction, "full_half_e-ticket_@" of the stage
	// between them (TicketType 1 FareClass 1, TicketType 1 FareClass 3, TicketType 3 FareClass 1), and "header" the
	// three columns; null when the route has no fares there
	static HashMap downloadRouteFares(String routeId, String getOn, String getOff, String lang) {
		String city = routeId.substring(0, 3);
		String cityCode = CityCodeMapper.cityCodeOf(city);
		String url = TdxRequestSigner.getPtxBaseUrlWithVersion() + "/Bus/RouteFare/" + (cityCode.equals("InterCity") ? "InterCity" : "City/" + cityCode) +
			"?$filter=" + java.net.URLEncoder.encode("RouteID eq '" + routeId.substring(3) + "'") + "&$top=100000&$format=JSON";
		String str = downloadTdx(url);
		ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeId);
		if (str == null || stops == null)
			return null;
		StopInfo from = null, to = null;
		for (int i = 0; i < stops.size(); i++) {
			StopInfo si = (StopInfo) stops.get(i);
			if (from == null && (si.stopId.equals(getOn) || si.nameSrc().equals(getOn)))
				from = si;
		}
		for (int i = 0; from != null && i < stops.size(); i++) {
			StopInfo si = (StopInfo) stops.get(i);
			if (si.goBack.equals(from.goBack) && si.sequenceNo > from.sequenceNo && (si.stopId.equals(getOff) || si.nameSrc().equals(getOff)))
				to = si;
		}
		if (from == null)
			return null;
		HashMap result = new HashMap();
		try {
			JSONArray routeFares = str.trim().startsWith("{") ? new JSONObject(str).getJSONArray("RouteFares") : new JSONArray(str);
			for (int r = 0; r < routeFares.length(); r++) {
				JSONObject routeFare = routeFares.getJSONObject(r);
				if (!routeFare.optString("RouteID").equals(routeId.substring(3)))
					continue;
				JSONArray stages = routeFare.optJSONArray("StageFares");
				for (int k = 0; stages != null && k < stages.length(); k++) {
					JSONObject stage = stages.getJSONObject(k);
					if (!("" + stage.opt("Direction")).equals(from.goBack))
						continue;
					JSONObject origin = stage.getJSONObject("OriginStage"), destination = stage.getJSONObject("DestinationStage");
					StopInfo dst = null;
					if (isStage(city, from, origin))
						dst = stageStop(city, stops, from, to, destination);
					else if (isStage(city, from, destination))
						dst = stageStop(city, stops, from, to, origin);
					if (dst == null)
						continue;
					String[] fare = { "", "", "" };
					JSONArray fares = stage.getJSONArray("Fares");
					for (int f = 0; f < fares.length(); f++) {
						JSONObject one = fares.getJSONObject(f);
						int column = one.optInt("TicketType") == 1 && one.optInt("FareClass") == 1 ? 0 : one.optInt("TicketType") == 1 && one.optInt("FareClass") == 3 ? 1
								: one.optInt("TicketType") == 3 && one.optInt("FareClass") == 1 ? 2 : -1;
						if (column >= 0)
							fare[column] = "" + one.get("Price");
					}
					ArrayList list = new ArrayList();
					list.add(fare[0] + "_" + fare[1] + "_" + fare[2] + "_@");
					result.put(dst.stopId, list);
				}
			}
		} catch (Exception ex) {
			if (debug)
				ex.printStackTrace();
			return null;
		}
		if (result.size() == 0)
			return null;
		ArrayList header = new ArrayList();
		boolean en = lang != null && lang.startsWith("En");
		header.add(en ? "Full" : "全票");
		header.add(en ? "Half" : "半票");
		header.add(en ? "E-ticket" : "電子票證");
		result.put("header", header);
		return result;
	}

	// whether a stage end (StopID, StopName.Zh_tw) is the stop si
	static boolean isStage(String city, StopInfo si, JSONObject end) {
		String id = end.optString("StopID");
		JSONObject name = end.optJSONObject("StopName");
		return si.stopId.equals(city + id) || si.stopId.equals(id) || name != null && si.nameSrc().equals(name.optString("Zh_tw"));
	}

	// the stop of the stage end after from (up to to when there is one) in from's direction, or null
	static StopInfo stageStop(String city, ArrayList stops, StopInfo from, StopInfo to, JSONObject end) {
		for (int i = 0; i < stops.size(); i++) {
			StopInfo si = (StopInfo) stops.get(i);
			if (si.goBack.equals(from.goBack) && si.sequenceNo > from.sequenceNo && (to == null || si.sequenceNo <= to.sequenceNo) && isStage(city, si, end))
				return si;
		}
		return null;
	}
}
