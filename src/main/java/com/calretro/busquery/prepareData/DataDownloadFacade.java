package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

// App-facing facade of the download code (old public name Pd): city groups, per-stop arrival refresh
// (key "routeId&stopLocationId&stopId", no download queue), vehicles near stops, and config hooks.
public class DataDownloadFacade {
	public static String extraBusData = "";
	public static String ireServerFlag = "";
	public static String routeFare = "";
	public static String routeInfo = "";

	public static boolean isNYCGroupCity(String routeId) {
		return DownloadEstimateTime.isNYCGroupCity(routeId);
	}

	public static boolean isLOSGroupCity(String routeId) {
		return DownloadEstimateTime.isLOSGroupCity(routeId);
	}

	public static String getValue1(String s) {
		return BusDataFetcher6.getHostPrefix();
	}

	public static String getValue2(String s) {
		return BusDataFetcher6.getPathSuffix();
	}

	// config "busdata": the server folder the city DB zips are downloaded from
	public static void setBusData(String s) {
		BusDataFetcher6.switchCityDb(s);
	}

	// config "extrabusdata", kept for the code that reads it
	public static void setBusData2(String s) {
		extraBusData = s;
	}

	// config "ireserver", kept for the Irish Rail client
	public static void setIREServerFlag(String s) {
		ireServerFlag = s;
	}

	public static void setRouteFare(String s) {
		routeFare = s;
	}

	public static void setRouteInfo(String s) {
		routeInfo = s;
	}

	public static ArrayList downloadTrafficCongestion() {
		TrafficDataFetcher fetcher = new TrafficDataFetcher();
		return fetcher.fetchSectionPaths();
	}

	public static void downloadEstimateTimeEDBRouteId(String key) {
		BusDataFetcher fetcher = new BusDataFetcher();
		if (DownloadEstimateTime.downloadSourceTypeEdinburgh == 0)
			fetcher.fetchStopTimes(key, null, null);
		else if (DownloadEstimateTime.downloadSourceTypeEdinburgh == 1)
			fetcher.fetchStopTimesByStopId(key, null, null);
	}

	public static void downloadEstimateTimeNYCRouteId(String key) {
		new NewYorkBusFetcher().refreshStopEstimates(key, null, null);
	}

	public static void downloadEstimateTimeCTARouteId(String key) {
		new ChicagoBusDownloader().downloadRoute(key, null, null);
	}

	public static void downloadEstimateTimeCTALTrainRouteId(String key) {
		new BusDataFetcher3().fetchArrivalsAndNotify(key, null, null);
	}

	public static void downloadEstimateTimeWDCRouteId(String key) {
		new BusDataPreparer().refreshEstimate(key, null, null);
	}

	public static void downloadEstimateTimeWDTRouteId(String key) {
		new WashingtonDcTransitFetcher().downloadRoute(key, null, null);
	}

	public static void downloadEstimateTimeSydRouteId(String key) {
		new BusDepartureFetcher().fetchStopEstimates(key, null, null);
	}

	public static void downloadEstimateTimeDUBRouteId(String key) {
		new DublinDownloader().downloadRoute(key, null, null);
	}

	public static void downloadEstimateTimeIRERouteId(String key) {
		new DublinDownloader().downloadRoute(key, null, null);
	}

	public static void downloadEstimateTimeOCTRouteId(String key) {
		new NextBusFetcher().queryStop(key, null, null);
	}

	public static void downloadEstimateTimeTOURouteId(String key) {
		new TisseoDepartureLoader().fetchEstimates(key, null, null);
	}

	public static void downloadEstimateTimeBarRouteId(String key) {
		new BusDataFetcher2().fetchStopEstimate(key, null, null);
	}

	public static void downloadEstimateTimeBruRouteId(String key) {
		new StopTimeFetcher().queryRoute(key, null, null);
	}

	public static void getLondonTubeData(String key) {
		new LondonTubeFetcher().downloadRoute(key, null, null);
	}

	public static String downloadEstimateTimeSinRouteId(String key, String language) {
		BusDataPreparer2 preparer = new BusDataPreparer2();
		preparer.setLanguage(language);
		return preparer.getArrivalInfo(key, null, null);
	}

	// bus positions of the route into busLocations; returns stopId -> seconds until plateNum reaches it
	public static HashMap downloadCTAStopArrivalTime(String routeId, String plateNum, ArrayList busLocations) {
		HashMap arrivalTimes = new HashMap();
		new ChicagoBusDownloader().fetchLocations(routeId, plateNum, busLocations, arrivalTimes);
		return arrivalTimes;
	}

	// a London bus's predictions (TfL Unified API, Vehicle/{id}/Arrivals): stopId ("lon" + naptan id + "_" + direction)
	// -> seconds until it gets there; the bus itself into busLocations, at the stop it reaches next
	public static HashMap downloadLonStopArrivalTime(String routeId, String plateNum, ArrayList busLocations) {
		HashMap arrivalTimes = new HashMap();
		try {
			String str = BusDataFetcher6.downloadText("https://api.tfl.gov.uk/Vehicle/" + plateNum + "/Arrivals");
			if (str == null)
				return arrivalTimes;
			RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
			String line = ri != null ? ri.name : routeId.substring(3);
			JSONArray arr = new JSONArray(str);
			String nextStop = null;
			int nextTime = -1;
			for (int i = 0; i < arr.length(); i++) {
				JSONObject a = arr.getJSONObject(i);
				if (!a.optString("lineName").equalsIgnoreCase(line) || a.getInt("timeToStation") < 0)
					continue;
				String stopId = "lon" + a.getString("naptanId") + "_" + (a.optString("direction").equals("inbound") ? "1" : "0");
				arrivalTimes.put(stopId, a.getInt("timeToStation"));
				if (nextTime == -1 || a.getInt("timeToStation") < nextTime) {
					nextTime = a.getInt("timeToStation");
					nextStop = stopId;
				}
			}
			ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeId);
			for (int i = 0; busLocations != null && stops != null && nextStop != null && i < stops.size(); i++) {
				StopInfo si = (StopInfo) stops.get(i);
				if (!si.stopId.equals(nextStop))
					continue;
				BusLocationInfo bus = new BusLocationInfo(plateNum, si.lat(), si.log(), Integer.parseInt(si.goBack), "", "REALTIME");
				bus.routeId = routeId;
				bus.stopInfo = si;
				busLocations.add(bus);
			}
		} catch (Exception ex) {
		}
		return arrivalTimes;
	}

	// stopId -> vehicles near that stop
	public static HashMap downloadWDCRouteVehicle(String routeId) {
		return new BusDataPreparer().fetchRouteBusPositions(routeId, null);
	}

	public static HashMap downloadEDBRouteVehicle(String routeId, HashMap stopIdArrivalTime) {
		HashMap vehiclesByStop = new HashMap();
		BusDataFetcher.fetchVehiclesAsync(routeId, vehiclesByStop);
		return vehiclesByStop;
	}

	public static HashMap downloadNYCRouteVehicle(String routeId, HashMap stopIdArrivalTime) {
		return vehiclesNearStops(routeId, BusDataFetcher5.fetchInBackground(routeId, stopIdArrivalTime));
	}

	public static HashMap downloadCTARouteVehicle(String routeId, HashMap stopIdArrivalTime) {
		ArrayList busLocations = new ArrayList();
		new ChicagoBusDownloader().fetchLocations(routeId, null, busLocations, stopIdArrivalTime);
		return vehiclesNearStops(routeId, busLocations);
	}

	public static HashMap downloadPortlandRouteVehicle(String routeId) {
		return vehiclesNearStops(routeId, BusDataFetcher5.fetchPortlandVehicles(routeId));
	}

	private static HashMap vehiclesNearStops(String routeId, ArrayList busLocations) {
		HashMap vehiclesByStop = new HashMap();
		if (busLocations == null)
			return vehiclesByStop;
		BusDataPreparer preparer = new BusDataPreparer();
		for (int i = 0; i < busLocations.size(); i++) {
			BusLocationInfo bus = (BusLocationInfo) busLocations.get(i);
			String stopId = preparer.findNearestStopId(routeId, "" + bus.direction, bus.lat, bus.log);
			if (stopId == null)
				continue;
			HashSet plates = (HashSet) vehiclesByStop.get(stopId);
			if (plates == null) {
				plates = new HashSet();
				vehiclesByStop.put(stopId, plates);
			}
			plates.add(bus.plateNum);
		}
		return vehiclesByStop;
	}
}
