/*
 * Builds one bundle of intercity bus routes per city. computeCenters first loads each city folder
 * and stores the central coordinate of its stops in centers. exportIntercity then loads the
 * intercity and taoyuan databases and assigns each route to every city whose center lies near one
 * of its stops, with some name-based overrides. It inverts that into route sets per city and
 * writes stop, route and stop-location text files, counts and a tag into an "inter" folder per
 * city, then zips the folder. CITY_CODES, CITY_TOKENS and CITY_FOLDERS are all used with one
 * shared index, and the static ReadBusInfoDB/ReadStopInfo state is loaded and cleared around each
 * phase.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.dbinfo.StopLocation;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.LocationInfo;
import com.calretro.busquery.util.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class IntercityExporter {
	/**
	 * One central coordinate per CITY_FOLDERS entry, filled by computeCenters; nearestCenterIndex
	 * reads it, so computeCenters must run before exportIntercity.
	 */
	public static LocationInfo[] centers;
	public static String basePath = CityConstants.BASE_PATH;
	/**
	 * Maps a route id to the set of city tokens the route touches. It is static and is not cleared
	 * in this class, so entries from an earlier exportIntercity call remain and feed the next one.
	 */
	public static HashMap tokensByRoute = new HashMap();
	
	/**
	 * Returns the index of the closest center among the cities not excluded below, or -1 when none
	 * is closer than 30000 in the units GetDistance returns. For example, a closest allowed center
	 * at 12000 gives its index, and one at 45000 gives -1. The index also reads CITY_CODES, so
	 * CITY_CODES must have at least centers.length entries.
	 */
	public static int nearestCenterIndex(double lat, double log) {
		// Very large start value, so the first allowed center always becomes the nearest.
		double nearestDistance = 9999999999.0d;
		int nearestCityIndex = -1;
		for (int i = 0; i < centers.length; i++) {
			if (CityConstants.CITY_CODES[i].equals("int")) {
				continue;
			}
			if (CityConstants.CITY_CODES[i].equals("trp")) {
				continue;
			}
			if (CityConstants.CITY_CODES[i].equals("lon")) {
				continue;
			}
			if (CityConstants.CITY_CODES[i].equals("sin")) {
				continue;
			}
			if (CityConstants.CITY_CODES[i].equals("tmr")) { 
				continue;
			}
			if (CityConstants.CITY_CODES[i].equals("tam")) { 
				continue;
			}
			if (CityConstants.CITY_CODES[i].equals("nyc")) { 
				continue;
			}
			if (CityConstants.CITY_CODES[i].equals("los")) { 
				continue;
			}
			if (DownloadEstimateTime.isCTAGroupCity(CityConstants.CITY_CODES[i])) { // chicago
				continue;
			}
			if (CityConstants.CITY_CODES[i].equals("cra")) { 
				continue;
			}
			if (CityConstants.CITY_CODES[i].equals("lot")) { 
				continue;
			}
			if (CityConstants.CITY_CODES[i].equals("smr")) { 
				continue;
			}
			if (CityConstants.CITY_CODES[i].equals("ttc")) { 
				continue;
			}
			if (CityConstants.CITY_CODES[i].equals("kmr")) { 
				continue;
			}
			if (CityConstants.CITY_CODES[i].equals("tcr")) { 
				continue;
			}
			if (CityConstants.CITY_CODES[i].equals("sfm")) { 
				continue;
			}
			if (CityConstants.CITY_CODES[i].equals("pen")) { 
				continue;
			}
			if (CityConstants.CITY_CODES[i].equals("kin")) { 
				continue;
			}
			if (CityConstants.CITY_CODES[i].equals("len")) { 
				continue;
			}
			if (CityConstants.CITY_CODES[i].equals("sfm")) { 
				continue;
			}
			if (CityConstants.CITY_CODES[i].equals("lat")) { 
				continue;
			}
			if (CityConstants.CITY_CODES[i].equals("act")) { 
				continue;
			}
			if (CityConstants.CITY_CODES[i].equals("sct")) { 
				continue;
			}
			if (CityConstants.CITY_CODES[i].equals("sep")) { 
				continue;
			}
			if (CityConstants.CITY_CODES[i].equals("ire")) { 
				continue;
			}
			if (CityConstants.CITY_CODES[i].equals("wil")) { 
				continue;
			}
			if (CityConstants.CITY_CODES[i].equals("ptl")) { 
				continue;
			}
			if (CityConstants.CITY_CODES[i].equals("wdc")) { 
				continue;
			}
			if (CityConstants.CITY_CODES[i].equals("wdt")) { 
				continue;
			}
			if (CityConstants.CITY_CODES[i].equals("bar")) { 
				continue;
			}
			if (CityConstants.CITY_CODES[i].equals("htp")) { 
				continue;
			}
			if (CityConstants.CITY_CODES[i].equals("klr")) { 
				continue;
			}
			if (CityConstants.CITY_CODES[i].equals("dlr")) { 
				continue;
			}
			// Whole groups of codes are excluded through the DownloadEstimateTime predicates, in
			// addition to the single codes checked one by one.
			if (DownloadEstimateTime.isOCTGroupCity(CityConstants.CITY_CODES[i])) {
				continue;
			}
			if (DownloadEstimateTime.isSupportedGFTSCity(CityConstants.CITY_CODES[i])) {
				continue;
			}
			if (DownloadEstimateTime.isNYCGroupCity(CityConstants.CITY_CODES[i])) {
				continue;
			}
			if (CityConstants.CITY_CODES[i].equals("hkb")) { 
				continue;
			}
			if (CityConstants.CITY_CODES[i].equals("hkg")) { 
				continue;
			}
			if (CityConstants.CITY_CODES[i].equals("hkt")) { 
				continue;
			}
			if (CityConstants.CITY_CODES[i].equals("hkf")) { 
				continue;
			}
			// Only a strictly smaller distance replaces the best, so on a tie the earlier index is
			// kept.
			double distance = GPSDistance.GetDistance(lat, log,centers[i].latitude,centers[i].longitude);
			if (distance < nearestDistance) {
				nearestCityIndex = i;
				nearestDistance = distance;
			}
		}
		// This cutoff also returns -1 when every city was skipped, because nearestDistance then
		// still holds its start value.
		if (nearestDistance < 30*1000) {
			return nearestCityIndex;
		}
		return -1;
	}
	
	/**
	 * Linear search that returns the first CITY_TOKENS index equal to token, or -1; token must not
	 * be null.
	 */
	public static int indexOfToken(String token) {
		for (int i = 0; i < CityConstants.CITY_TOKENS.length; i++) {
			if (token.equals(CityConstants.CITY_TOKENS[i])) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Replaces centers with a new array, then for each folder loads its database, turns every stop
	 * location into a LocationInfo and stores their central coordinate. Any exception for a folder
	 * is swallowed and leaves that entry null.
	 */
	public static void computeCenters() {
		centers = new LocationInfo[CityConstants.CITY_FOLDERS.length];
		for (int i = 0; i < CityConstants.CITY_FOLDERS.length; i++) {
			try {
				System.out.println("Process center for  " + CityConstants.CITY_FOLDERS[i]);
				ReadBusInfoDB.initialize(basePath+"/"+CityConstants.CITY_FOLDERS[i],null);
				ArrayList stopLocationList = ReadBusInfoDB.stopLocationList;
				ArrayList locationList = new ArrayList();
				for (int j = 0; j< stopLocationList.size(); j++) {
					LocationInfo info = new LocationInfo(((StopLocation)(stopLocationList.get(j))).lat,
						((StopLocation)(stopLocationList.get(j))).lon);
					locationList.add(info);
				}
				centers[i] = GPSDistance.GetCentralGeoCoordinate(locationList);
			} catch (Exception e) {
			}
			// Clearing after every folder, including one that failed, keeps one city's stops out
			// of the next folder's center.
			ReadBusInfoDB.clear();
			ReadStopInfo.clear();
		}
	}
	
	/**
	 * Zip errors are printed and not rethrown, so the export goes on without that archive.
	 */
	public static void zipFolder(String srcFolder, String destZipFile) {
		System.out.println("Zipping ..." + srcFolder);
		ZipUtil zipUtil = new ZipUtil();
		try {
			zipUtil.zipDirectory(srcFolder, destZipFile);
		} catch (IOException e) {
			System.err.println(e);
		}
	}

	/**
	 * Centers must exist before routes are assigned; the route tag is the current local time
	 * formatted as yyyyMMdd-HHmmss.
	 */
	public static void exportAll(String[] args) {
		computeCenters();
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss");
		String routeTag = format.format(new Date());
		exportIntercity(routeTag);
	}

	/**
	 * Linear search of CITY_CODES that returns the first match or -1; callers use the index
	 * against CITY_TOKENS as well.
	 */
	public static int indexOfCity(String token) {
		for (int i = 0; i < CityConstants.CITY_CODES.length; i++) {
			if (token.equals(CityConstants.CITY_CODES[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Must run after route, stoplocation and stop are written, because it reads them back. Their
	 * line counts go to routecount.txt as route-stoplocation-stop, for example 12-340-560, and
	 * routeTag goes to routetag. Any read or write error is printed and the method returns
	 * normally.
	 */
	public static void writeRouteCounts(String folder, String routeTag) {
		try {
			String[] lines = FileUtil.readLine(folder+"/route");
			int routeCount = lines.length;
			lines = FileUtil.readLine(folder+"/stoplocation");
			int stopLocationCount = lines.length;
			lines = FileUtil.readLine(folder+"/stop");
			int stopCount = lines.length;
			FileUtil.writeFile(folder+"/routecount.txt",""+routeCount+"-"+stopLocationCount+"-"+stopCount);
			FileUtil.writeFile(folder+"/routetag",routeTag);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param routeTag 
	 * written to the routetag file of each intercity folder
	 */
	public static ArrayList exportIntercity(String routeTag) {
		// Collects the names of the inter folders written, in ascending city-index order.
		ArrayList intercityList = new ArrayList();
		ArrayList pathList = new ArrayList();
		pathList.add("citydb/busintercity");
		// put taoyuan as the last one
		pathList.add("citydb/bustaoyuandb");
		// Both databases load into the shared ReadBusInfoDB/ReadStopInfo state. The loop polls
		// bInitialized every 100 ms because every read below depends on a finished load.
		ReadBusInfoDB.initialize(pathList,null);
		while (!ReadBusInfoDB.bInitialized) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
		}
		// loop for each route and determine the city it belongs to
		// if a route belong to multiple cities, it belongs to multiple intercity
		HashMap stopInfoByRouteId = (HashMap) ReadStopInfo.stopInfoByRouteId.clone();
		StringBuilder routeBuffer = new StringBuilder();
		StringBuilder stopBuffer = new StringBuilder();
		ArrayList allRouteList = new ArrayList();
		allRouteList.addAll(stopInfoByRouteId.keySet());
		Collections.sort(allRouteList,new RouteIdComparator2());
		for (Iterator i = allRouteList.iterator(); i.hasNext();) {
			String tmpRouteId = (String) i.next();
			ArrayList stopInfoList = (ArrayList) stopInfoByRouteId.get(tmpRouteId);
			for (int j = 0; j< stopInfoList.size(); j++) {
				// Distance gives the default city for each stop; the name checks below can replace
				// it.
				int tmpCityIndex = nearestCenterIndex(((StopInfo)(stopInfoList.get(j))).lat(), ((StopInfo)(stopInfoList.get(j))).log());
				// substring(0, 3) needs stop ids of at least three characters. A tao stop whose
				// name matches none of the fragments is skipped even when a center is near.
				if (((StopInfo)(stopInfoList.get(j))).stopId.substring(0, 3).equals("tao")) { // taoyuan stops only count when they match these names, then for new taipei
					String name = ((StopInfo)(stopInfoList.get(j))).name();
					if (name.contains("永寧捷運") ||
							name.contains("捷運永寧") ||
							name.contains("捷運迴龍") ||
							name.contains("捷運新莊站") ||
							name.contains("林口長庚") ||
							name.contains("醒吾") ||
							name.contains("捷運丹鳳") ||
							name.contains("迴龍捷運")
							)
						tmpCityIndex = indexOfCity("ntp");
					else
						continue;
				} else 
				if (((StopInfo)(stopInfoList.get(j))).name().contains("瑞芳") ||
						((StopInfo)(stopInfoList.get(j))).name().contains("金瓜石") ||
						((StopInfo)(stopInfoList.get(j))).name().contains("福隆") ||
						((StopInfo)(stopInfoList.get(j))).name().contains("九份")) { // Rui fang will belong to new taipei
					tmpCityIndex = indexOfCity("ntp");
				} else if (((StopInfo)(stopInfoList.get(j))).name().contains("基隆")) {  // keelung
					tmpCityIndex = indexOfCity("kee");
				}
				// Reached with -1 when the stop is too far from every allowed center, or when
				// indexOfCity finds no "ntp" or "kee" code.
				if (tmpCityIndex == -1) {
					continue;
				}
				// The set holds one token per distinct city, so a route touching two cities ends
				// up in both bundles.
				HashSet hashSet = (HashSet) tokensByRoute.get(tmpRouteId);
				if (hashSet==null) {
					hashSet = new HashSet();
					hashSet.add(CityConstants.CITY_TOKENS[tmpCityIndex]);
					tokensByRoute.put(tmpRouteId, hashSet);
				} else {
					hashSet.add(CityConstants.CITY_TOKENS[tmpCityIndex]);
				}
			}
		}
		
		//	produce list of routes for each cityIndex
		HashMap constructMap = new HashMap();
		// Second phase: inverts route-to-tokens into city index to route ids, using the index
		// found for each token.
		allRouteList = new ArrayList();
		allRouteList.addAll(tokensByRoute.keySet());
		Collections.sort(allRouteList,new RouteKeyComparator2());
		for (Iterator i = allRouteList.iterator(); i.hasNext();) {
			String routeId = (String) i.next();
			RouteInfo info = ReadBusInfoDB.getRouteInfo(routeId);
			System.out.println(info.name +" : "+info.departure+"-"+info.destination);
			HashSet hashSet = (HashSet) tokensByRoute.get(routeId);
			ArrayList tokenList = new ArrayList();
			tokenList.addAll(hashSet);
			Collections.sort(tokenList, new TokenComparator());
			for (Iterator j = tokenList.iterator(); j.hasNext();) {
				String token = (String) j.next();
				// Tokens stored above come from CITY_TOKENS, so the lookup finds an index; if a
				// token appears twice in CITY_TOKENS, the first index is used.
				int tmpCityIndex = indexOfToken(token);
				if (tmpCityIndex>=0) {
					System.out.print(CityConstants.CITY_FOLDERS[tmpCityIndex] +" ");
					HashSet routeIdSet = (HashSet) constructMap.get(tmpCityIndex);
					if (routeIdSet==null) {
						routeIdSet = new HashSet();
						routeIdSet.add(routeId);
						constructMap.put(tmpCityIndex, routeIdSet);
					} else {
						routeIdSet.add(routeId);
					}
				} else {
					System.err.println("ERROR ACCESS TOKEN "+token);
				}
			}
			System.out.println();
		}

		// Third phase: writes one folder per city index, in ascending numeric order.
		ArrayList tmpCityIndexList = new ArrayList();
		tmpCityIndexList.addAll(constructMap.keySet());
		Collections.sort(tmpCityIndexList,new IntegerComparator());
		for (Iterator i = tmpCityIndexList.iterator(); i.hasNext(); ) {
			int tmpCityIndex = (Integer) i.next();
			String nameFolder = basePath + "/inter" + CityConstants.CITY_FOLDERS[tmpCityIndex];
			System.out.println("Processing new intercity folder " + nameFolder);
			// Despite its name, this set holds the route ids from constructMap, not stop
			// locations.
			HashSet allStopLocationList = (HashSet) constructMap.get(tmpCityIndex);
			HashSet allSelectedStopLocationList = new HashSet();
			// Buffers are recreated for each city, so each folder holds only its own routes.
			routeBuffer = new StringBuilder();
			stopBuffer = new StringBuilder();
			allRouteList = new ArrayList();
			allRouteList.addAll(allStopLocationList); 
			Collections.sort(allRouteList, new RouteIdComparator2());
			for (Iterator ii = allRouteList.iterator(); ii.hasNext(); ) {
				String routeId = (String) ii.next();
				ArrayList stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
				for (int j = 0; j < stopInfoList.size(); j++) {
					// A newline goes in only before a line that is not the first, so the files
					// have no trailing newline.
					if (!stopBuffer.toString().isEmpty()) {
						stopBuffer.append("\n");
					}
					StopInfo tmpStopInfo = (StopInfo) stopInfoList.get(j);
					// Stop line format: goBack,sequenceNo,routeId,stopId,stopLocationId.
					stopBuffer.append(tmpStopInfo.goBack+","+tmpStopInfo.sequenceNo+","+tmpStopInfo.routeId+","+
							tmpStopInfo.stopId+","+tmpStopInfo.stopLocationId);
					// The set records each referenced stop location once, even when many routes
					// share it.
					allSelectedStopLocationList.add(tmpStopInfo.stopLocationId);
				}
				RouteInfo tmpRouteInfo = ReadBusInfoDB.getRouteInfo(routeId);
				String company = tmpRouteInfo.companyName;
				// A non-empty company name is attached to nameEng after ##, so nameEng X with
				// company Y gives X##Y; an empty company adds nothing.
				if (!company.isEmpty()) {
					company = "##" + company;
				}
				if (!routeBuffer.toString().isEmpty()) {
					routeBuffer.append("\n");
				}
				// Route line order: destination, departure, name, routeId, nameEng with company,
				// destinationEng, departureEng, then name again.
				routeBuffer.append(tmpRouteInfo.destination + ","+	tmpRouteInfo.departure+","+
					tmpRouteInfo.name+","+ tmpRouteInfo.routeId+","+
					tmpRouteInfo.nameEng+company+","+tmpRouteInfo.destinationEng+","+
					tmpRouteInfo.departureEng+","+tmpRouteInfo.name);
			}
			
			StringBuilder stopLocationBuffer = new StringBuilder();
			ArrayList stopLocationList = new ArrayList();
			stopLocationList.addAll(allSelectedStopLocationList); 
			Collections.sort(stopLocationList, new StopLocationIdComparator());
			for (Iterator ii = stopLocationList.iterator(); ii.hasNext(); ) {
				String stopLocationId = (String) ii.next();
				StopLocation tmpStopLocation = (StopLocation) ReadBusInfoDB.stopLocationIdMap.get(stopLocationId);
				if (!stopLocationBuffer.toString().isEmpty()) {
					stopLocationBuffer.append("\n");
				}
				// Stop-location line order is locationId, lon, name, lat, nameEng, nameSrc, with
				// longitude before latitude.
				stopLocationBuffer.append(tmpStopLocation.locationId+","+
						tmpStopLocation.lon+","+tmpStopLocation.name+","+
						tmpStopLocation.lat+","+tmpStopLocation.nameEng+","+
						tmpStopLocation.nameSrc);
			}
			File directory = new File(nameFolder);
			if (!directory.exists()) {
				directory.mkdirs();
			}
			FileUtil.writeFile(nameFolder+"/stoplocation", stopLocationBuffer.toString());
			FileUtil.writeFile(nameFolder+"/stop", stopBuffer.toString());
			FileUtil.writeFile(nameFolder+"/route", routeBuffer.toString());
            // Counts are taken once all three files exist. Zipping comes last, so the archive
            // includes routecount.txt and routetag.
            writeRouteCounts(nameFolder, routeTag);
			zipFolder(nameFolder, nameFolder + ".zip");
			intercityList.add("inter" + CityConstants.CITY_FOLDERS[tmpCityIndex]);
		}
		// Releases the loaded databases; tokensByRoute keeps its entries.
		ReadBusInfoDB.clear();
		ReadStopInfo.clear();
		return intercityList;
	}
}
