package com.calretro.busquery.prepareData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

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

	public static HashMap downloadLonStopArrivalTime(String routeId, String plateNum, ArrayList busLocations) {
		throw new UnsupportedOperationException("not written yet: DataDownloadFacade.downloadLonStopArrivalTime");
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
		throw new UnsupportedOperationException("not written yet: DataDownloadFacade.downloadPortlandRouteVehicle");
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
