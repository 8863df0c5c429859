/*
 * Extracts the routes linked to "基隆" from the busnewtpedb database into a buskeelungintercity
 * folder. exportKeelungRoutes clears and reloads the shared ReadBusInfoDB/ReadStopInfo state and
 * selects routes by route and stop names. It writes the stop, route, stop-location and subroute
 * files, records their counts through writeRouteCounts, copies idmap and zips the folder.
 * exportAll supplies the citydb base path and a timestamp tag.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.dbinfo.StopLocation;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

public class KeelungExporter {
	/**
	 * An IOException from zipping is only printed, so the method returns normally without an
	 * archive.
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
	 * Uses a fixed relative citydb base path and a yyyyMMdd-HHmmss tag taken from the current
	 * time.
	 */
	public static void exportAll(String[] args) {
		String basePath = "citydb";
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss");
		String routeTag = format.format(new Date());
		exportKeelungRoutes(basePath, routeTag);
	}

	/**
	 * Reads back the route, stoplocation and stop files, so it must run after they are saved.
	 * routecount.txt gets routes-stoplocations-stops, such as 40-900-1800.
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
	 * written to the routetag file of the output folder
	 */
	public static String exportKeelungRoutes(String basePath, String routeTag) {
		// Clearing first drops any state left by another export before this database is loaded.
		ReadBusInfoDB.clear();
		ReadStopInfo.clear();
		ReadBusInfoDB.initialize(basePath+"/busnewtpedb", null);
		// The subroute CSV comes from the loaded database and is later written unchanged as the
		// subroute file.
		String subRouteIds = ReadBusInfoDB.makeSubRouteIdCsv();

		HashSet allRouteIdList = ReadBusInfoDB.allRouteIdList;
		HashSet selectedStopLocationIdList = new HashSet();
		StringBuilder routeBuffer = new StringBuilder();
		StringBuilder stopBuffer = new StringBuilder();
		ArrayList allRouteList = new ArrayList();
		allRouteList.addAll(allRouteIdList);
		// Plain text order, so route id "10" comes before "9".
		Collections.sort(allRouteList,new RouteIdListComparator());
		for (Iterator i = allRouteList.iterator(); i.hasNext();) {
			String tmpRouteId = (String) i.next();
			RouteInfo tmpRouteInfo = ReadBusInfoDB.getRouteInfo(tmpRouteId);
			// A route is kept when "基隆" is in its departure, destination or name. Failing that, it
			// is kept when any stop name has it, or by the manual 萬里/跳蛙 rule. The flag starts
			// true, so a route matching none of these is skipped.
			boolean bNoAddRoute = true;
			if (tmpRouteInfo.departure.contains("基隆") ||
					tmpRouteInfo.destination.contains("基隆") ||
					tmpRouteInfo.name.contains("基隆")) {
				bNoAddRoute = false;
			} else {
				ArrayList stopInfoList = ReadStopInfo.getStopInfoByRouteId(tmpRouteId); 
				for (Iterator j=stopInfoList.iterator(); j.hasNext(); ) {
					StopInfo tmp = (StopInfo) j.next();
					if (tmp.name().contains("基隆")) {
						bNoAddRoute = false;
						break;
					}
				}
				// last condition - manually include 萬里 跳蛙
				if (tmpRouteInfo.name.contains("萬里") && tmpRouteInfo.name.contains("跳蛙")) {
					bNoAddRoute = false;
				}
			}
			if (bNoAddRoute) {
				continue;
			}
			System.out.println(tmpRouteInfo.name +" : "+tmpRouteInfo.departure+"-"+tmpRouteInfo.destination);
			// Stop lines follow the route's own stop order in the form
			// goBack,sequenceNo,routeId,stopId,stopLocationId.
			ArrayList stopInfoList = ReadStopInfo.getStopInfoByRouteId(tmpRouteId);
			for (int j = 0; j < stopInfoList.size(); j++) {
				if (!stopBuffer.toString().isEmpty()) {
					stopBuffer.append("\n");
				}
				StopInfo tmpStopInfo = (StopInfo) stopInfoList.get(j);
				stopBuffer.append(tmpStopInfo.goBack+","+tmpStopInfo.sequenceNo+","+tmpStopInfo.routeId+","+
						tmpStopInfo.stopId+","+tmpStopInfo.stopLocationId);
				// The set keeps each shared stop location once across all selected routes.
				selectedStopLocationIdList.add(tmpStopInfo.stopLocationId);
			}
			if (!routeBuffer.toString().isEmpty()) {
				routeBuffer.append("\n");
			}
			String company = tmpRouteInfo.companyName;
			// A non-empty company is joined as nameEng##company; an empty one leaves nameEng
			// unchanged.
			if (!company.isEmpty()) {
				company = "##" + company;
			}
			routeBuffer.append(tmpRouteInfo.destination + ","+	tmpRouteInfo.departure+","+
				tmpRouteInfo.name+","+ tmpRouteInfo.routeId+","+
				tmpRouteInfo.nameEng+company+","+tmpRouteInfo.destinationEng+","+
				tmpRouteInfo.departureEng+","+tmpRouteInfo.name);
		}
		
		StringBuilder stopLocationBuffer = new StringBuilder();
		ArrayList stopLocationList = new ArrayList();
		stopLocationList.addAll(selectedStopLocationIdList); 
		// Stop-location lines are sorted by id text and list lon before lat.
		Collections.sort(stopLocationList, new StopLocationKeyComparator());
		for (Iterator i = stopLocationList.iterator(); i.hasNext(); ) {
			String stopLocationId = (String) i.next();
			StopLocation tmpStopLocation = (StopLocation) ReadBusInfoDB.stopLocationIdMap.get(stopLocationId);
			if (!stopLocationBuffer.toString().isEmpty()) {
				stopLocationBuffer.append("\n");
			}
			stopLocationBuffer.append(tmpStopLocation.locationId+","+
					tmpStopLocation.lon+","+tmpStopLocation.name+","+
					tmpStopLocation.lat+","+tmpStopLocation.nameEng+","+
					tmpStopLocation.nameSrc);
		}
		
		String nameFolder = basePath+"/buskeelungintercity";
		File directory = new File(nameFolder);
		if (!directory.exists()) {
			directory.mkdirs();
		}
		FileUtil.writeFile(nameFolder+"/stoplocation", stopLocationBuffer.toString());
		FileUtil.writeFile(nameFolder+"/stop", stopBuffer.toString());
		FileUtil.writeFile(nameFolder+"/route", routeBuffer.toString());
		FileUtil.writeFile(nameFolder+"/subroute", subRouteIds);
		writeRouteCounts(nameFolder, routeTag);
		try {
			// idmap is copied as UTF-8 from the source database; a read failure is printed and the
			// zip still goes ahead without it.
			String content = FileUtil.read(basePath+"/busnewtpedb/idmap","UTF-8");
			FileUtil.writeFile(nameFolder+"/idmap", content);
		} catch (IOException e) {
			e.printStackTrace();
		}
		zipFolder(nameFolder, nameFolder + ".zip");

		// Returns the folder name relative to basePath; ReadBusInfoDB and ReadStopInfo are still
		// loaded afterwards.
		return "buskeelungintercity";
	}

}
