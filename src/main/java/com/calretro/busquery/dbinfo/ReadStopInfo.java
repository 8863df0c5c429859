/*
 * Loads stop records from a comma-separated stop database, merged with a diff file, into static
 * indexes shared by every caller: one keyed by stop location id, one keyed by route id, and two
 * sets recording which routes have stops in direction "0" and in direction "1". readStopInfo must
 * run before the lookup methods return anything, since they only read these maps.
 * getStopInfoByStopName joins ReadBusInfoDB's name-to-location-id map with the location index.
 * clear empties everything for a reload, while reset drops only the two maps.
 */
package com.calretro.busquery.dbinfo;

import com.calretro.busquery.prepareData.StopSequenceComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class ReadStopInfo {
	/**
	 * Each value is an ArrayList of StopInfo in file order; the same StopInfo objects also appear
	 * in stopInfoByRouteId.
	 */
	public static HashMap stopInfoByStopLocationId = new HashMap();
	public static HashMap stopInfoByRouteId = new HashMap();
	public static HashSet usedStopLocationId = new HashSet();
	public static HashSet routeHasDirection0 = new HashSet(); //if a route has direction0, put its routeId into this set
	public static HashSet routeHasDirection1 = new HashSet();
	public ReadStopInfo() {
	}
	public static void clear() {
		stopInfoByStopLocationId.clear();
		stopInfoByRouteId.clear();
		usedStopLocationId.clear();
		routeHasDirection0.clear();
		routeHasDirection1.clear();
	}
	/**
	 * Returns a new sorted copy, so callers can reorder it without touching the index; an unknown
	 * or empty route gives a fresh empty list, and if copying or sorting throws, the stored list
	 * itself is returned unsorted.
	 */
	public static ArrayList getStopInfoByRouteId(String routeId) {
		//need sort by sequenceNo
		ArrayList stopInfoList = (ArrayList )stopInfoByRouteId.get(routeId);
		if(stopInfoList == null || stopInfoList.size() == 0)
			return new ArrayList();
		else {
			try {
				ArrayList tempList = new ArrayList();
				Iterator iter = stopInfoList.iterator();
				while(iter != null && iter.hasNext()) {
					StopInfo sinfo = (StopInfo)iter.next();
					tempList.add(sinfo);
				}
				Collections.sort(tempList, new StopSequenceComparator());
				return tempList;
			} catch(Exception e) {
				return stopInfoList;
			}
		}
	}
	/**
	 * Returns the stored list itself, not a copy, or null for an unknown location id.
	 */
	public static ArrayList getStopInfoByStopLocationId(String stopLocationId) {
		return (ArrayList )stopInfoByStopLocationId.get(stopLocationId);
	}
	/**
	 * One stop name can map to several location ids; their lists are concatenated, and an unknown
	 * name yields an empty list rather than null.
	 */
	public static ArrayList getStopInfoByStopName(String stopName) {
		ArrayList stopInfoList = new ArrayList();
		ArrayList stopLocationIdList = (ArrayList)ReadBusInfoDB.stopLocationNameMap.get(stopName);
		if(stopLocationIdList == null)
			return stopInfoList;
		ArrayList templist;
		Iterator iter = stopLocationIdList.iterator();
		while(iter != null && iter.hasNext()) {
			String stopLocationId = (String)iter.next();
			templist = (ArrayList)stopInfoByStopLocationId.get(stopLocationId);
			if(templist != null)
				stopInfoList.addAll(templist);
		}
		return stopInfoList;
	}
	public static HashSet getStopNameList() {
		return ReadBusInfoDB.stopLocationNameList; //return all bus station names
	}
	/**
	 * True only when the route has at least one loaded stop in each of the two directions.
	 */
	public static boolean isTwoDirectionRoute(String routeId) {
		if(routeHasDirection0.contains(routeId) && routeHasDirection1.contains(routeId))
			return true;
		else
			return false;
	}
	/**
	 * Loads with no routes excluded.
	 */
	public static boolean readStopInfo(String stopInfo_db_filename, String db_name, String diff_filename) {
		return readStopInfo(stopInfo_db_filename, db_name, null, diff_filename);
	}
	//readStopInfo can skip the routes of some cities (routeId prefixes)
	public static boolean readStopInfo(String stopInfo_db_filename, String db_name, ArrayList excludeCityList, String diff_filename) {
		// Any exception aborts the whole load and returns false, but records added before the
		// failing line stay in the maps.
		boolean result = true;
		try {
			String[] stopinfolines = ReadBusInfoDB.mergeDiffFile(stopInfo_db_filename, diff_filename); //include diff change info
			// Counts how often each route plus original stop id pair has been seen, to number
			// repeated visits.
			HashMap cischedule = new HashMap();
			for(int i=0; i<stopinfolines.length; i++) {
				if(stopinfolines[i].equals("-")) //placeholder line, skip it
					continue;
				// Fields by position: 0 direction, 1 sequence number, 2 route id, 3 original stop
				// id, 4 location id with an optional @@ suffix; a line with fewer than five fields
				// throws and ends the load.
				String[] stopinfoarray = stopinfolines[i].split(",");
				String routeId = stopinfoarray[2];
				if(excludeCityList != null) {
					boolean check = false;
					Iterator iter = excludeCityList.iterator();
					while(iter != null && iter.hasNext()) {
						String city = (String)iter.next();
						// Prefix match, so an excluded entry "abc" skips routes "abc1" and
						// "abc22".
						if(routeId.startsWith(city)) {
							check = true;
							break;
						}
					}
					if(check)
						continue;
				}
				String originalStopId = stopinfoarray[3];
				String stopLocationId = stopinfoarray[4];
				int sequenceNo = 0;
				try {
					// An unparsable sequence number is left at 0 instead of failing the load.
					sequenceNo = Integer.parseInt(stopinfoarray[1]);
				}catch(Exception e) {
					
				}
				String gobackString = stopinfoarray[0];
				String estimateTime = null;
				if(stopLocationId.contains("@@")) {
					//format: stopLocationId@@estimateTime
					String[] estimateTimeList = stopLocationId.split("@@");
					// If the split does not give exactly two parts, the whole string, @@ included,
					// stays as the location id and no estimate is set.
					if(estimateTimeList.length == 2) {
						stopLocationId = estimateTimeList[0];
						estimateTime = estimateTimeList[1];
					}
				}
				StopInfo stopinfo = new StopInfo(routeId,originalStopId,stopLocationId,gobackString,sequenceNo,-99,null,null);
				if(estimateTime != null) {
					// A non-numeric estimate throws here and ends the load; without a suffix the
					// -99 passed to the constructor stays.
					stopinfo.estimateTime = Integer.parseInt(estimateTime);
				}
				// A route id shorter than three characters throws here and ends the load.
				String index = routeId.substring(0, 3);
				if(index.equals("tai") || index.equals("hua") || index.equals("yil") || index.equals("nan") || index.equals("chc") ||
						index.equals("cyc") || index.equals("cyi") || index.equals("yun") || index.equals("mia") || index.equals("hsn") ||
						index.equals("hsc") || index.equals("pin")) {
					//count repeated visits of the same stop on this route
					String tempIndex = routeId+"_"+originalStopId;
					// For a pair seen three times, the count goes 0, 1, 2, so visit is 0, 1 and 2
					// for the three records.
					Integer stopNum = (Integer)cischedule.get(tempIndex);
					if(stopNum != null) {
						cischedule.put(tempIndex, stopNum.intValue() + 1);
						stopinfo.setVisit(stopNum.intValue() + 1);
					} else
						cischedule.put(tempIndex, 0);
				}
				ArrayList stopinfolist = (ArrayList )stopInfoByStopLocationId.get(stopLocationId);
				if(stopinfolist == null) {
					stopinfolist = new ArrayList();
					stopinfolist.add(stopinfo);
					stopInfoByStopLocationId.put(stopLocationId, stopinfolist);
				}
				else
					stopinfolist.add(stopinfo);
				stopinfolist = (ArrayList )stopInfoByRouteId.get(routeId);
				if(stopinfolist == null) {
					stopinfolist = new ArrayList();
					stopinfolist.add(stopinfo);
					stopInfoByRouteId.put(routeId, stopinfolist);
				}
				else
					stopinfolist.add(stopinfo);
				if(gobackString.equals("0") && !routeHasDirection0.contains(routeId))
					routeHasDirection0.add(routeId);
				if(gobackString.equals("1") && !routeHasDirection1.contains(routeId))
					routeHasDirection1.add(routeId);
			}
		}catch(Exception exc) {
			result = false;
			exc.printStackTrace();
		}
		return result;
	}
	/**
	 * Unlike clear, this leaves the two maps null and keeps the direction sets and
	 * usedStopLocationId.
	 */
	public static void reset() {
		stopInfoByStopLocationId = null;
		stopInfoByRouteId = null;
	}
}
