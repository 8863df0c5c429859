package com.calretro.busquery.prepareData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.EstimateTimeStructure;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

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

	// the other buses' times that the MOTC download saved for routeId's stops, after each stop's plate
	public static void fillCachedEstimates(String routeId) {
		HashMap cached;
		synchronized(estimateCache) {
			cached = (HashMap) estimateCache.get(routeId);
		}
		if (cached != null && cached.size() > 0)
			EstimateTimeInfo.fillNextBusTime(routeId, cached);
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

	// the city's own bus system for the whole route (Taichung, Taoyuan, Kaohsiung, Kinmen); nextBusOnly (as the
	// route screen's next-bus query asks) fills only the stops that have no estimate of their own
	public boolean loadRouteEstimates(String routeId, String outFile, HashMap queue, Object lock, boolean listFlag, boolean nextBusOnly, HashSet directions) {
		JSONObject reply = downloadCityEstimates(routeId, null);
		return storeCityEstimates(routeId, reply, queue, lock, nextBusOnly, directions);
	}

	public boolean fetchEstimates(String routeId, String outFile, HashMap queue, Object lock, boolean listFlag, String option, HashSet directions) {
		throw new UnsupportedOperationException("not written yet: EstimateFetcher.fetchEstimates");
	}

	public boolean fetchRouteEstimates(String routeId, String outFile, HashMap queue, Object lock, boolean listFlag, String option, HashSet directions) {
		throw new UnsupportedOperationException("not written yet: EstimateFetcher.fetchRouteEstimates");
	}

	// Taipei's own open data, the whole city's estimates (a gzipped file), for routeId ("tpe11156"): each stop's
	// estimate goes to EstimateTimeInfo as the MOTC download puts it; the entries, or null when the file can't be
	// had or holds nothing of the route
	public ArrayList updateEstimateTimes(String routeId, String outFile, HashMap queue, Object lock, boolean flag) {
		String city = routeId.substring(0, 3);
		String rid = routeId.substring(3);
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
				if (!c.get("RouteID").toString().equals(rid))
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
				result.add(new EstimateEntry(city + c.get("StopID"), estimateTime, updateTime, "", null, -1, goBack));
			}
		} catch (Exception ex) {
			if (debug)
				ex.printStackTrace();
			return null;
		}
		if (result.size() == 0)
			return null;
		EstimateTimeInfo.clear(routeId);
		for (int i = 0; i < result.size(); i++) {
			EstimateEntry entry = (EstimateEntry) result.get(i);
			EstimateTimeInfo.insertEstimateTime(routeId, entry.id, "", entry.updateTime, "", entry.estimateTime, null);
		}
		synchronized (lock) {
			if (queue.get(routeId) != null)
				queue.put(routeId, 1);
		}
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

	public boolean fetchEta(String routeId, String outFile, HashMap queue, Object lock, String option) {
		throw new UnsupportedOperationException("not written yet: EstimateFetcher.fetchEta");
	}

	public boolean fetchEtaFull(String routeId, String outFile, HashMap queue, Object lock, boolean listFlag, String option) {
		throw new UnsupportedOperationException("not written yet: EstimateFetcher.fetchEtaFull");
	}

	public boolean loadTaipeiEstimates(String routeId, String outFile, HashMap queue, Object lock, String sourceType, String option) {
		throw new UnsupportedOperationException("not written yet: EstimateFetcher.loadTaipeiEstimates");
	}

	public boolean fetchBusLocations(String routeId, String outFile, HashMap queue, Object lock, int mode, boolean listFlag, String option) {
		throw new UnsupportedOperationException("not written yet: EstimateFetcher.fetchBusLocations");
	}

	public boolean fetchTaiwanEstimates(String routeId, String outFile, HashMap queue, Object lock, int mode, boolean listFlag) {
		throw new UnsupportedOperationException("not written yet: EstimateFetcher.fetchTaiwanEstimates");
	}

	public boolean loadBusEstimates(String routeId, String outFile, HashMap queue, Object lock, boolean listFlag, String option) {
		throw new UnsupportedOperationException("not written yet: EstimateFetcher.loadBusEstimates");
	}

	public boolean loadEstimateTimes(String routeId, HashMap queue, Object lock, boolean listFlag) {
		throw new UnsupportedOperationException("not written yet: EstimateFetcher.loadEstimateTimes");
	}

	public boolean loadEstimatesFromApi(String routeId, String outFile, HashMap queue, Object lock, boolean listFlag) {
		throw new UnsupportedOperationException("not written yet: EstimateFetcher.loadEstimatesFromApi");
	}

	public boolean fetchEstimateTimes(String routeId, String outFile, HashMap queue, Object lock) {
		throw new UnsupportedOperationException("not written yet: EstimateFetcher.fetchEstimateTimes");
	}

	public boolean loadEstimatesFromHtml(String routeId, String outFile, HashMap queue, Object lock) {
		throw new UnsupportedOperationException("not written yet: EstimateFetcher.loadEstimatesFromHtml");
	}

	// Taichung's bus system asked one direction at a time (both directions of the route)
	public boolean fetchStopEstimates(String routeId, String outFile, HashMap queue, Object lock, boolean listFlag, boolean nextBusOnly, String option) {
		JSONObject reply = downloadCityEstimates(routeId, "0");
		JSONObject reply1 = downloadCityEstimates(routeId, "1");
		if (reply == null)
			reply = reply1;
		else if (reply1 != null) {
			JSONArray data = reply1.getJSONArray("data");
			for (int i = 0; i < data.length(); i++)
				reply.getJSONArray("data").put(data.get(i));
		}
		return storeCityEstimates(routeId, reply, queue, lock, nextBusOnly, null);
	}

	public boolean loadRoutes(String routeId, String outFile, HashMap queue, Object lock) {
		throw new UnsupportedOperationException("not written yet: EstimateFetcher.loadRoutes");
	}

	// Taoyuan's bus system: "v1" the whole route in one request, "v2" one request per direction asked for
	public boolean loadTaoyuanEstimates(String routeId, String outFile, HashMap queue, Object lock, String version, String option, HashSet directions) {
		if (!"v2".equals(version))
			return loadRouteEstimates(routeId, outFile, queue, lock, false, false, directions);
		JSONObject reply = null;
		String[] goBacks = { "0", "1" };
		for (int i = 0; i < goBacks.length; i++) {
			if (directions != null && directions.size() > 0 && !directions.contains(goBacks[i]))
				continue;
			JSONObject one = downloadCityEstimates(routeId, goBacks[i]);
			if (one == null)
				continue;
			if (reply == null)
				reply = one;
			else {
				JSONArray data = one.getJSONArray("data");
				for (int k = 0; k < data.length(); k++)
					reply.getJSONArray("data").put(data.get(k));
			}
		}
		return storeCityEstimates(routeId, reply, queue, lock, false, directions);
	}

	// the Taiwan cities' own bus systems (the eBus sites whose timetables BusScheduleFetcher opens), their route
	// estimate API https://<host>/<path>api/route/<route id>/estimate[?goBack=0|1], answering
	// {"status":"OK","updateTime":"HH:mm:ss","data":[{"stopId","goBack","seq","eta" (seconds, -1 none),"status"
	// (1 not departed, 3 last bus gone, 4 no service today),"plate","nextBusTime" ("HH:mm")}]},
	// or {"status":"ERROR","message"} for a route the city doesn't run. The hosts follow config "dns" (HostResolver).
	static String[][] cityApiHosts = { { "tch", "citybus.taichung.gov.tw", "ebus/" }, { "tao", "ebus.tycg.gov.tw", "tybus/" },
			{ "tan", "busmap.tainan.gov.tw", "ebus/" }, { "ksn", "ibus.tbkc.gov.tw", "xmlbus/" }, { "kin", "ebus.kinmen.gov.tw", "" } };

	// the city's reply for routeId (one direction when goBack isn't null), or null when it can't be had or is an error
	static JSONObject downloadCityEstimates(String routeId, String goBack) {
		String city = routeId.substring(0, 3);
		for (int i = 0; i < cityApiHosts.length; i++) {
			if (!cityApiHosts[i][0].equals(city))
				continue;
			String url = "https://" + HostResolver.resolve(cityApiHosts[i][1]) + "/" + cityApiHosts[i][2] + "api/route/" + routeId.substring(3) + "/estimate"
					+ (goBack == null ? "" : "?goBack=" + goBack);
			if (debug)
				System.out.println("[BUS] Downloading ...." + url);
			String ret = HttpHelper.request(url, 2, 5000);
			if (ret == null)
				return null;
			try {
				JSONObject json = new JSONObject(ret);
				if (!json.optString("status").equals("OK") || json.optJSONArray("data") == null)
					return null;
				return json;
			} catch (Exception ex) {
				if (debug)
					ex.printStackTrace();
				return null;
			}
		}
		return null;
	}

	// the city's stops into EstimateTimeInfo under routeId's stop ids (city prefix + the city's stop id, or the id as the
	// DB has it), only the directions asked for when there are any: seconds to the bus on its way, else -1, -3 (last
	// bus gone), -4 (no service today); a stop whose first bus is still to come gets -98 with that time. The bus on its
	// way is the stop's plate. nextBusOnly fills only stops that have no estimate of their own and keeps the rest.
	// false when nothing of the route came.
	boolean storeCityEstimates(String routeId, JSONObject reply, HashMap queue, Object lock, boolean nextBusOnly, HashSet directions) {
		if (reply == null)
			return false;
		String city = routeId.substring(0, 3);
		String updateTime = reply.optString("updateTime", "");
		if (updateTime.length() >= 5)
			updateTime = updateTime.substring(0, 5);
		ArrayList stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
		if (stopInfoList == null)
			return false;
		HashMap estimates = new HashMap();
		JSONArray data = reply.getJSONArray("data");
		for (int i = 0; i < data.length(); i++) {
			JSONObject c = data.getJSONObject(i);
			String goBack = "" + c.opt("goBack");
			if (directions != null && directions.size() > 0 && !directions.contains(goBack))
				continue;
			StopInfo stopInfo = null;
			for (int k = 0; k < stopInfoList.size() && stopInfo == null; k++) {
				StopInfo s = (StopInfo) stopInfoList.get(k);
				if (s.goBack.equals(goBack) && (s.stopId.equals(city + c.optString("stopId")) || s.stopId.equals(c.optString("stopId"))))
					stopInfo = s;
			}
			if (stopInfo == null)
				continue;
			int estimateTime = c.optInt("eta", -1);
			if (estimateTime < 0) {
				int status = c.optInt("status", 1);
				estimateTime = status == 3 || status == 4 ? -status : -1;
			}
			String plate = c.optString("plate", "");
			BusEstimateDownloader.putEstimateEntry(estimates, stopInfo.stopId, plate.equals("-1") ? "" : plate, updateTime,
					estimateTime == -1 ? c.optString("nextBusTime", "") : "", estimateTime, null, stopInfo.sequenceNo, Integer.parseInt(goBack), "");
		}
		if (estimates.size() == 0)
			return false;
		if (!nextBusOnly)
			EstimateTimeInfo.clear(routeId);
		java.util.Iterator itr = estimates.values().iterator();
		while (itr.hasNext()) {
			EstimateEntry entry = (EstimateEntry) itr.next();
			EstimateTimeStructure own = EstimateTimeInfo.getEstimateTimeStructure(routeId, entry.id);
			if (nextBusOnly && own != null) {
				if (own.estimateTime >= 0 || entry.estimateTime < 0 && entry.estimateTime != -98)
					continue;
				own.estimateTime = entry.estimateTime;
				own.dataTime = entry.updateTime;
				own.plateNum = entry.busSign;
				continue;
			}
			EstimateTimeInfo.insertEstimateTime(routeId, entry.id, entry.busSign, entry.updateTime, "", entry.estimateTime, null);
		}
		if (queue != null && lock != null) {
			synchronized (lock) {
				if (queue.get(routeId) != null)
					queue.put(routeId, 1);
			}
		}
		return true;
	}

	public boolean fetchCombinedEstimates(String routeId, String outFile, HashMap queue, Object lock, boolean listFlag, boolean flag, String option, String option2) {
		throw new UnsupportedOperationException("not written yet: EstimateFetcher.fetchCombinedEstimates");
	}

	public HashMap fetchFares(String routeId, String s1, String s2, String s3) {
		throw new UnsupportedOperationException("not written yet: EstimateFetcher.fetchFares");
	}

	public HashMap fetchFares3(String routeId, String s1, String s2, String s3) {
		throw new UnsupportedOperationException("not written yet: EstimateFetcher.fetchFares3");
	}

	public HashMap getTanFares(String routeId, String s1, String s2, String s3) {
		throw new UnsupportedOperationException("not written yet: EstimateFetcher.getTanFares");
	}

	public HashMap getSegmentFares(String routeId, String s1, String s2, String s3) {
		throw new UnsupportedOperationException("not written yet: EstimateFetcher.getSegmentFares");
	}
}
