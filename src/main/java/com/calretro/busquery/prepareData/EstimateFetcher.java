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

	public boolean loadRouteEstimates(String routeId, String outFile, HashMap queue, Object lock, boolean listFlag, boolean flag, HashSet directions) {
		throw new UnsupportedOperationException("not written yet: EstimateFetcher.loadRouteEstimates");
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

	// Taipei's own sources (source types 12 to 15); here each reads the city's open-data estimate file
	public boolean loadTaipeiEstimates(String routeId, String outFile, HashMap queue, Object lock, String sourceType, String option) {
		return updateEstimateTimes(routeId, outFile, queue, lock, false) != null;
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

	public boolean fetchStopEstimates(String routeId, String outFile, HashMap queue, Object lock, boolean listFlag, boolean flag, String option) {
		throw new UnsupportedOperationException("not written yet: EstimateFetcher.fetchStopEstimates");
	}

	public boolean loadRoutes(String routeId, String outFile, HashMap queue, Object lock) {
		throw new UnsupportedOperationException("not written yet: EstimateFetcher.loadRoutes");
	}

	public boolean loadTaoyuanEstimates(String routeId, String outFile, HashMap queue, Object lock, String version, String option, HashSet directions) {
		throw new UnsupportedOperationException("not written yet: EstimateFetcher.loadTaoyuanEstimates");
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
