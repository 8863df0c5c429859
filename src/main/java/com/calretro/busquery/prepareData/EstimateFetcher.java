package com.calretro.busquery.prepareData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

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

	public static void fillCachedEstimates(String routeId) {
		throw new UnsupportedOperationException("not written yet: EstimateFetcher.fillCachedEstimates");
	}

	public static String buildEstimateValue(String stopIdVisit, HashMap plateNumMap, JSONObject json, String prefix, String nextTripTime, String plateNumb, String estimateTime,
			String estimatesKey, String plateNumbKey, String estimateTimeKey, boolean flag) {
		throw new UnsupportedOperationException("not written yet: EstimateFetcher.buildEstimateValue");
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

	public ArrayList updateEstimateTimes(String routeId, String outFile, HashMap queue, Object lock, boolean flag) {
		throw new UnsupportedOperationException("not written yet: EstimateFetcher.updateEstimateTimes");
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
