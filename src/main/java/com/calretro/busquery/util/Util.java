/*
 * Answers bus queries over the static stop and route data loaded by ReadBusInfoDB and
 * ReadStopInfo. It finds nearby stops, the next buses to arrive, routes between two named stops,
 * the stops of a route and travel-time options. It also turns Chinese query sentences into
 * "@@"-joined fields. The public get* methods hand off to private collect* helpers; most of these
 * start with findStopLocationsWithin, expand the chosen locations to StopInfo entries, refresh
 * each entry through EstimateTimeInfo.getArrivalTime, and then sort, deduplicate or filter by
 * route name, destination or MRT membership. All state is static and shared: ReadBusInfoDB must be
 * initialized first, StopLocation.distance is written both by the distance search and by name
 * matching, and StopInfo.estimateTime is refreshed and briefly shifted in place.
 */
package com.calretro.busquery.util;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopDistance;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.dbinfo.StopLocation;
import com.calretro.busquery.prepareData.ScheduleCrawler;
import com.calretro.busquery.prepareData.StopSequenceComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every member is static; nothing here creates an instance, and each lookup reads the tables that
 * ReadBusInfoDB.initialize filled.
 */
public class Util {
	
	/**
	 * Default search radius, in the units GPSDistance.GetDistance returns; getNearestStop(lag,
	 * log) and the three arrival-bus lookups use it, so changing this public field changes all of
	 * them at once.
	 */
	public static double NearestThreshold = 300;// 鄰近車站的範圍
	
	/**
	 * Fixed query point that main passes to the nearby-stop and arrival lookups.
	 */
	public static double testLag = 25.145167350750384;
	public static double testLog = 121.49349700185397;
	
	/**
	 * Manual driver that prints the results of the lookups and parsers for fixed inputs; any
	 * Throwable is caught and its stack trace printed.
	 */
	public static void main(String args[]){
		try {
			
			// Loads the database before any lookup; passing null as the second argument here
			// differs from testMatchStopName, which passes "zh_tw".
			ReadBusInfoDB.initialize("citydb/busdb", null);
			
			ArrayList stopInfoByRouteId = ReadStopInfo.getStopInfoByRouteId("tpe11156");
			// Reads the same route's list straight from the static stopInfoByRouteId map, so the
			// loops below can be compared with the list the getter returned.
			ArrayList list = (ArrayList)ReadStopInfo.stopInfoByRouteId.get("tpe11156");
			for(int x=0;x<stopInfoByRouteId.size();x++){
				System.out.println(((StopInfo)stopInfoByRouteId.get(x)).sequenceNo+" "+((StopInfo)stopInfoByRouteId.get(x)).name());
			}
			for(int x=0;x<list.size();x++){
				System.out.println(((StopInfo)list.get(x)).sequenceNo+" "+((StopInfo)list.get(x)).name());
			}
			((StopInfo)stopInfoByRouteId.get(0)).nameEng = "123123";
			for(int x=0;x<stopInfoByRouteId.size();x++){
				System.out.println(((StopInfo)stopInfoByRouteId.get(x)).sequenceNo+" "+((StopInfo)stopInfoByRouteId.get(x)).name()+((StopInfo)stopInfoByRouteId.get(x)).nameEng);
			}
			for(int x=0;x<list.size();x++){
				System.out.println(((StopInfo)list.get(x)).sequenceNo+" "+((StopInfo)list.get(x)).name()+((StopInfo)list.get(x)).nameEng);
			}

			// Traced: "到花蓮要搭什麼車" matches the two-destination pattern with an empty start and
			// prints "-@@花蓮"; "218時刻表" has no 到, falls to the timetable pattern and prints
			// "218@@時刻表".
			String parsingTwoDestination = parsingTwoDestinationSentence("到花蓮要搭什麼車");
			if(parsingTwoDestination!=null){
				System.out.println(parsingTwoDestination);
			}
			parsingTwoDestination = parsingTwoDestinationSentence("218時刻表");
			if(parsingTwoDestination!=null){
				System.out.println(parsingTwoDestination);
			}
			// Traced: the first sentence parses to "BEST@@這裡@@木柵@@TRAVELTIME"; the second parses
			// to "218@@老松國小@@臺北車站@@TRAVELTIME".
			testTwoStationTravelTime("到木柵要多久");
			testTwoStationTravelTime("218從老松國小到臺北車站要多久");
			System.exit(1);
			StopInfo stopInfo = null;
			ArrayList transferStopInfo = getTransferStopInfo(25.1452880512553, 121.493826634438, 500.0, false);
			for(int x=0;x<transferStopInfo.size();x++){
				stopInfo = (StopInfo)transferStopInfo.get(x);
				double distanceDouble = GPSDistance.GetDistance(25.1452880512553, 121.493826634438, stopInfo.lat(), stopInfo.log());
				
				System.out.println(stopInfo.name()+" "+distanceDouble);
				RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(stopInfo.routeId);
				System.out.println(routeInfo.routeId+" "+routeInfo.name+" "+stopInfo.goBack);
			}
			
			System.out.println("最近一班到達的公車依序為");
			printStopInfoList(getNearestArrivalBus(testLag, testLog, null),true);
			System.out.println("最近一班到達的218公車依序為");
			printStopInfoList(getNearestArrivalBus(testLag, testLog, "218"),true);
			System.out.println("到士林最近一班到達的公車依序為");
			printStopInfoList(getNearestArrivalBusToSomewhere(testLag, testLog, "士林", null),true);
			System.out.println("到士林最近一班到達的218公車依序為");
			printStopInfoList(getNearestArrivalBusToSomewhere(testLag, testLog, "士林", "218"),true);
			System.out.println("北投到關渡可搭的公車依序為");
			printStopInfoList(getRouteInfoFromTo("關渡", "士林"),false);
			System.out.println("北投到關渡的公車扺達時間");
			printStopInfoList(getNearestArrivalBusFromToSomewhere(testLag, testLog, "關渡", "士林", null),true);
			System.out.println("附近有那些公車站牌");
			printStopPassedList(getNearestStop(testLag,testLog));
			System.out.println("附近有那些公車站牌位置");
			printStopInfoList(getNearestStopInfo(testLag,testLog,NearestThreshold),false);
			
			System.out.println("218有哪些站");
			printStopInfoList(getRouteStop("218"), false);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	public static String parsingTwoDestinationSentence(String sentence){
		String result = null;
		try{
			Pattern r = twoDestinationPattern;
			Matcher matcher = r.matcher(sentence);
			String startStation = null;
			String endStation = null;
			boolean isTimetble = false;
			
			// The two-destination pattern is tried first, so a sentence containing 到 is never read
			// as a timetable query even if it also holds 時間.
			if(matcher.find()){
				startStation = matcher.group(1);
				endStation = matcher.group(2);
			}else{
				matcher = timetablePattern.matcher(sentence);
				if(matcher.find()){
					isTimetble = true;
					startStation = matcher.group(1);
				}else{
					return null;
				}
			}
			// Only the destination is stripped of trailing route phrases; in the timetable branch
			// an empty group 1 stays an empty string and is not turned into "-".
			if(!isTimetble){
				endStation = endStation.replaceAll(routeWordRegex,"$1");
				if(startStation.isEmpty()){
					startStation = "-";
				}
			}else{
				endStation = "時刻表";
			}
			if(endStation.isEmpty()){
				endStation = "-";
			}
			// Callers split on "@@", so a stop name that contains "@@" would shift the fields.
			result = startStation+"@@"+endStation;
		}catch(Exception e){
		}
		return result;
	}
	
	public static String parsingTwoDestinationTravelTime(String sentence){
		String result = null;
		try{
			Matcher matcher = travelTimePattern.matcher(sentence);
			if(matcher.find()){
				String startStation = matcher.group(1);
				String endStation = matcher.group(3);
				String travelTimeSentence = matcher.group(4);
				// Group 1 is the text before an optional 從 clause; when it is empty, "BEST" asks
				// findPossibleTravelTimeRoute to pick routes from nearby buses instead of from a
				// named route.
				if(startStation == null || startStation.isEmpty()){
					startStation = "BEST";
				}
				// Group 3 is null when no 從 clause is present, and "這裡" then marks the start as
				// the caller's own position.
				if(endStation == null || endStation.isEmpty()){
					endStation = "這裡";
				}
				// Group 4 is lazy and may be empty, as in "到要多久", which yields "-".
				if(travelTimeSentence.isEmpty()){
					travelTimeSentence = "-";
				}
				result = startStation+"@@"+endStation+"@@"+travelTimeSentence+"@@TRAVELTIME";
			}
		}catch(Exception e){
		}
		return result;
	}
	
	/**
	 * Parses a travel-time sentence, replaces "這裡" with a fixed "lat@lon" string, and prints every
	 * RouteOption that findPossibleTravelTimeRoute builds. Any other field count is ignored.
	 */
	public static void testTwoStationTravelTime(String sentence){
		String travelTime = Util.parsingTwoDestinationTravelTime(sentence);
		if(travelTime != null){
			System.out.println(travelTime);
			String[] travelTimeSplit = travelTime.split("@@");
			if(travelTimeSplit.length == 4){
				// The "lat@lon" form is what findPossibleStopName and findPossibleTravelTimeRoute
				// detect through the "@" character.
				if(travelTimeSplit[1].equals("這裡")){
					travelTimeSplit[1] = 25.06934+"@"+121.49806;
				}
				ArrayList travelTimeRoute = Util.findPossibleTravelTimeRoute(travelTimeSplit[0],travelTimeSplit[1],travelTimeSplit[2]);
				for(int x=0;x<travelTimeRoute.size();x++){
					RouteOption routeOption = (RouteOption)travelTimeRoute.get(x);
					routeOption.printTravelTime();
				}
				
			}
		}
	}
	
	/**
	 * Title-cases words split on single whitespace characters and rejoins them with one space.
	 * Example: "hELLO  wORLD" gives "Hello World", because the empty piece between the two spaces
	 * is dropped.
	 */
	public static String toCap(String string) {
		String[] split = string.split("\\s");
	    StringBuilder stringBuilder = new StringBuilder();
	    for(int x=0;x<split.length;x++){
	    	String word = split[x];
	        if (!word.isEmpty()) {
	            String first = word.substring(0, 1);
	            String caped = first.toUpperCase();
	            String rest = "";
	            if(word.length()>1){
		            rest = word.substring(1).toLowerCase();
	            }
	            String wordCaped = caped +rest;
	            // The separator is chosen from the builder's contents rather than from x, so
	            // skipped empty pieces never add leading or doubled spaces.
	            if(!stringBuilder.toString().isEmpty()){
	            	stringBuilder.append(" ");
	            }
	            stringBuilder.append(wordCaped);
	        }
	    }
	    return stringBuilder.toString();
	}
	
	/**
	 * Runs getArrivalTime for each entry with that entry's own route, stop and direction; any
	 * return value is discarded, so callers see only what the call does to the StopInfo it
	 * receives.
	 */
	public static void refreshArrivalTime(ArrayList stopInfoList){
		for(int x=0;x<stopInfoList.size();x++){
			StopInfo stopInfo = (StopInfo)stopInfoList.get(x);
			EstimateTimeInfo.getArrivalTime(stopInfo, stopInfo.routeId, stopInfo.stopId, stopInfo.goBack);
		}
	}
	
	/**
	 * Prints route name, direction, stop name, sequence and estimate; every entry's routeId must
	 * be a key of routeInfoMap, because a missing key leaves routeInfo null and the print throws.
	 */
	public static void printStopInfoList(ArrayList stopInfoList, boolean filterNegative1){
		for(int x=0;x<stopInfoList.size();x++){
			StopInfo stopInfo = (StopInfo)stopInfoList.get(x);
			RouteInfo routeInfo = (RouteInfo)ReadBusInfoDB.routeInfoMap.get(stopInfo.routeId);
			// An entry is skipped only when filtering is on and its estimateTime is exactly -99;
			// with filtering off every entry prints.
			if(!filterNegative1 || (filterNegative1 && stopInfo.estimateTime!=-99)){
				System.out.println(routeInfo.name+"("+stopInfo.goBack+") "+stopInfo.name()+" "+stopInfo.sequenceNo+" EstimateTime:"+stopInfo.estimateTime);
			}
		}
	}
	/**
	 * Returns every stop on the route whose name equals the given name exactly, which can be
	 * several entries, such as one per direction. The result is empty, never null, when nothing
	 * matches.
	 */
	public static ArrayList findPossibleStopIdByName(String routeId, String inputStopName){
		ArrayList stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
		ArrayList result = new ArrayList();
		for(int x=0;x<stopInfoList.size();x++){
			StopInfo stopInfo = (StopInfo)stopInfoList.get(x);
			if(inputStopName.equals(stopInfo.name())){
				result.add(stopInfo);
			}
		}
		return result;
	}
	
	/**
	 * Resolves free text or a "lat@lon" string to one stop name on the route. It returns null when
	 * nothing qualifies, or the best name found so far if an exception, such as a bad number,
	 * interrupts the work.
	 */
	public static String findPossibleStopName(String routeId, String inputStopName){
		String result = null;
		try {
			ArrayList stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
			
			HashMap inputStopNameMap = null;
			int inputStopNameSize = inputStopName.length();
			double gpsDistance = 100000000;
			double lowestValue = -10000;
			double gpsLag = 0;
			double gpsLog = 0;
			// With "@", the input is parsed as latitude then longitude; otherwise it is reduced to
			// character counts for the fuzzy score below.
			if(inputStopName.contains("@")){
				gpsLag = Double.parseDouble(inputStopName.split("@")[0]);
				gpsLog = Double.parseDouble(inputStopName.split("@")[1]);
			}else{
				inputStopNameMap = ScheduleCrawler.charCounts(inputStopName);
			}
			for(int x=0;x<stopInfoList.size();x++){
				StopInfo stopInfo = (StopInfo)stopInfoList.get(x);
				if(inputStopName.contains("@")){
					double distance = GPSDistance.GetDistance(stopInfo.lat(), stopInfo.log(), gpsLag, gpsLog);
					// GPS mode keeps the closest stop strictly under 500; when several stops share
					// that distance, the earliest in the list wins.
					if(distance < gpsDistance && distance<500){
						gpsDistance = distance;
						result = stopInfo.name();
					}
				}else{
					HashMap charCounts = ScheduleCrawler.charCounts(stopInfo.name());
					double shareCount = ScheduleCrawler.sharedCharScore(inputStopNameMap, charCounts);
					// Text mode requires the shared-character score to reach at least the input's
					// length and to beat the best so far, with the best starting at -10000. Ties
					// keep the earlier stop, and a score below the input length never qualifies
					// however good it is.
					if(shareCount>lowestValue && shareCount>=inputStopNameSize){
						lowestValue = shareCount;
						result = stopInfo.name();
					}
				}
			}
			return result;
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Builds one RouteOption per candidate route on which both the start and the end resolve to a
	 * stop name. Start and end may each be a name or "lat@lon".
	 */
	public static ArrayList findPossibleTravelTimeRoute(String routeName, String startStationName, String endStationName){
		ArrayList result = new ArrayList();
		ArrayList possibleRouteList;
		// "BEST" works only with a GPS start; with a named start it returns an empty list, because
		// there is no named route to search.
		if(routeName.equals("BEST")){
			if(startStationName.contains("@")){
				possibleRouteList = getPossibleRouteFromHere(startStationName);
				if(possibleRouteList == null){
					return result;
				}
			}else{
				return result;
			}
		}else{
			// A route name can map to several route IDs, and each is tried separately.
			possibleRouteList = ReadBusInfoDB.getRouteId(routeName);
		}
		if(possibleRouteList != null){
			for(int y=0;y<possibleRouteList.size();y++){
				String routeId = (String)possibleRouteList.get(y);
				String bestmatchStartStationName = Util.findPossibleStopName(routeId, startStationName);
				ArrayList possibleStartStationIdList = null;
				// A null name means the stop could not be resolved on this route, and the route is
				// skipped. findPossibleStopIdByName itself never returns null.
				if(bestmatchStartStationName != null){
					possibleStartStationIdList = Util.findPossibleStopIdByName(routeId, bestmatchStartStationName);
				}
				if(possibleStartStationIdList == null){
					continue;
				}
				String bestMatchEndStationName = Util.findPossibleStopName(routeId, endStationName);
				ArrayList possibleEndStationList = null;
				if(bestMatchEndStationName != null){
					possibleEndStationList = Util.findPossibleStopIdByName(routeId, bestMatchEndStationName);
				}
				if(possibleEndStationList == null){
					continue;
				}
				// Each option carries all stops sharing the matched names, so a name served in
				// both directions gives both entries.
				RouteOption routeOption = new RouteOption(routeId, possibleStartStationIdList, possibleEndStationList);
				result.add(routeOption);
			}
		}
		return result;
	}
	
	/**
	 * Prints every list in the map; HashMap key order is unspecified, so groups appear in no fixed
	 * order.
	 */
	public static void printStopPassedList(HashMap stopPassedList){
		Iterator iterator = stopPassedList.keySet().iterator();
		while(iterator.hasNext()){
			String routeId = (String)iterator.next();
			ArrayList stopInfoList = (ArrayList)stopPassedList.get(routeId);
			for(int x=0;x<stopInfoList.size();x++){
				StopInfo stopInfo = (StopInfo)stopInfoList.get(x);
				System.out.println(stopInfo.name()+":"+stopInfo.routeName()+"("+stopInfo.goBack+") "+stopInfo.name()+" "+stopInfo.sequenceNo+" EstimateTime:"+stopInfo.estimateTime);
			}
		}
	}
	
	/**
	 * For each location ID, prints a header and then each route and direction that stops there.
	 */
	public static void printStopLocationId(ArrayList stopLocationIdList){
		for(int x=0;x<stopLocationIdList.size();x++){
			String stopLocationId = (String)stopLocationIdList.get(x);
			System.out.println(stopLocationId+"-------");
			ArrayList stopInfoByStopLocationId = ReadStopInfo.getStopInfoByStopLocationId(stopLocationId);
			for(int y=0;y<stopInfoByStopLocationId.size();y++){
				StopInfo stopInfo = (StopInfo)stopInfoByStopLocationId.get(y);
				System.out.println(stopInfo.name()+"\t"+stopInfo.routeName()+"\t"+stopInfo.goBack);
			}
		}
	}

	/*****公車功能****/

	public static ArrayList getPossibleRouteFromHere(String startStation){
		// Turns a "lat@lon" string into the distinct route IDs of buses at stops within
		// NearestThreshold. Deduplication goes through a HashSet, so the order of the returned IDs
		// is unspecified.
		ArrayList result = new ArrayList();
		String startStationGPS = startStation;
		// The string must contain "@" with numbers on both sides, or parsing throws to the caller.
		ArrayList nearestArrivalBusInfo = getNearestArrivalBus(Double.parseDouble(startStationGPS.split("@")[0]), Double.parseDouble(startStationGPS.split("@")[1]), null);
		HashSet hashSet = null;
		if(nearestArrivalBusInfo==null){
			return result;
		}else{
			hashSet = new HashSet();
			for(int x=0;x<nearestArrivalBusInfo.size();x++){
				StopInfo stopInfo = (StopInfo)nearestArrivalBusInfo.get(x);
				hashSet.add(stopInfo.routeId);
			}
		}
		result.addAll(hashSet);
		return result;
	}
	
	public static ArrayList getRouteStopById(String routeId){
		return collectRouteStopsById(routeId);
	}
	
	public static ArrayList getRouteStop(String routeName){
		return collectRouteStops(routeName);
	}
	
	public static ArrayList getStopInfoByStopLocationId(ArrayList stopLocationIdList,int direction){
		return collectStopInfoByStopLocationIds(stopLocationIdList, direction);
	}
	
	public static ArrayList getStopInfoByStopName(String stopName){
		return collectStopInfoByStopName(stopName);
	}
	
	//GET ROUTE INFO FROM THE STATION
	public static ArrayList getRouteInfoFromTo(String from, String to){
		return collectRouteInfoFromTo(from, to);
	}
	
	public static ArrayList getNearestArrivalBusFromToSomewhere(double lag, double log, String from, String to, String routeName){
		return collectNearestArrivalBusFromToSomewhere(lag, log, from, to, routeName);
	}
	
	/**
	 * The third argument is compared with RouteInfo.name rather than a route ID; main passes
	 * "218".
	 */
	public static ArrayList getNearestArrivalBus(double lag, double log, String routeId){
		return collectNearestArrivalBus(lag, log, routeId);
	}
	
	public static ArrayList getNearestArrivalBusToSomewhere(double lag, double log, String stopName, String routeName){
		return collectNearestArrivalBusToSomewhere(lag, log, stopName, routeName);
	}
	public static ArrayList getTransferStopInfo(double lag, double log, double radius, boolean filterSameRoute){
		return collectTransferStopInfo(lag, log, radius, filterSameRoute);
	}
	/**
	 * The three-argument form always filters so that at most one entry per route and direction
	 * remains.
	 */
	public static ArrayList getTransferStopInfo(double lag, double log, double radius){
		return collectTransferStopInfo(lag, log, radius, true);
	}
	
	/**
	 * Defaults to no name filter and the NearestThreshold radius.
	 */
	public static HashMap getNearestStop(double lag, double log){
		return collectNearestStopsByName(lag, log, null, NearestThreshold);
	}
	public static HashMap getNearestStop(double lag, double log, String stationName, double radius){
		return collectNearestStopsByName(lag, log, stationName, radius);
	}
	public static ArrayList getNearestStopInfo(double lag, double log, double radius){
		return collectNearestStopInfo(lag, log, radius);
	}
	public static ArrayList getNearestStopLocation(double gpsLag, double gpsLog, double radius){
		return findStopLocationsWithin(gpsLag, gpsLog, radius);
	}

	
	/**
	 * Scans every stop location, keeps those strictly within the radius, sorts them with
	 * StopDistanceComparator and returns their location IDs in that order.
	 */
	private static ArrayList findStopLocationsWithin(double lag, double log, double radius){
		ArrayList stopList = new ArrayList();
		
		for(int x=0;x<ReadBusInfoDB.stopLocationList.size();x++){
			StopLocation stopLocation = (StopLocation)ReadBusInfoDB.stopLocationList.get(x);
			// A location whose latitude and longitude are both 0 is skipped; one with just one
			// coordinate at 0 is still measured.
			if(stopLocation.lat != 0 || stopLocation.lon != 0){
				double dis = GPSDistance.GetDistance(lag, log, stopLocation.lat, stopLocation.lon);
				if(dis < radius){
					stopList.add(new StopDistance(x, dis));
				}
			}
		}
		// StopDistance holds the index into stopLocationList, so the list must not change between
		// this scan and the lookup below.
		Collections.sort(stopList,new StopDistanceComparator());
		ArrayList returnList = new ArrayList();
		for(int x=0;x<stopList.size();x++){
			StopLocation stopLocation = (StopLocation)ReadBusInfoDB.stopLocationList.get(((StopDistance)stopList.get(x)).stopLocationIndex);
			// Writes the distance into the shared StopLocation; matchStopName later reuses this
			// same field for a similarity score, so the value reflects whichever of the two ran
			// last.
			stopLocation.distance = ((StopDistance)stopList.get(x)).distance;
			returnList.add(stopLocation.locationId);
		}
		return returnList;
	}
	
	/**
	 * Returns the StopInfo entries ReadStopInfo gives for this name, each refreshed through
	 * getArrivalTime, or an empty list when the name is unknown.
	 */
	private static ArrayList collectStopInfoByStopName(String stopName){
		ArrayList stopInfo = ReadStopInfo.getStopInfoByStopName(stopName);
		if(stopInfo == null){
			return new ArrayList();
		}
		for(int y=0;y<stopInfo.size();y++){
			StopInfo stopInfoThis = (StopInfo)stopInfo.get(y);
			EstimateTimeInfo.getArrivalTime(stopInfoThis, stopInfoThis.routeId, stopInfoThis.stopId, stopInfoThis.goBack);
		}
		return stopInfo;
	}
	
	/**
	 * Finds routes that serve from before to in the same direction, returning one from-stop per
	 * route ID. Example: if from has sequence 3 and to has sequence 7 on route R with equal
	 * goBack, R's from-stop is added.
	 */
	private static ArrayList collectRouteInfoFromTo(String from, String to){
		long currentTimeMillis = System.currentTimeMillis();
		ArrayList stopInfoByFrom = getStopInfoByStopName(from);
		ArrayList stopInfoByTo = getStopInfoByStopName(to);
		
		ArrayList routeInfoList = new ArrayList();
		
		for(int y=0;y<stopInfoByFrom.size();y++){
			StopInfo fromStopInfo = (StopInfo)stopInfoByFrom.get(y);
			for(int z=0;z<stopInfoByTo.size();z++){
				StopInfo toStopInfo = (StopInfo)stopInfoByTo.get(z);
				// Equal sequence numbers pass, so a stop counts as reaching itself.
				if(fromStopInfo.routeId.equals(toStopInfo.routeId) && fromStopInfo.sequenceNo <= toStopInfo.sequenceNo){
					if(fromStopInfo.goBack.equals(toStopInfo.goBack)){
						int x=0;
						// Linear search for the route ID among the results; reaching the end of
						// the list means the route is new.
						for(x=0;x<routeInfoList.size();x++){
							if(((StopInfo)routeInfoList.get(x)).routeId.equals(fromStopInfo.routeId)){
								break;
							}
						}
						// Deduplication is by route ID alone, so a route that qualifies in both
						// directions keeps only the first direction found.
						if(x==routeInfoList.size()){
							routeInfoList.add(fromStopInfo);
						}
						// After the first matching to-stop for this from-stop, the remaining
						// to-stops are skipped.
						break;
					}
				}
			}
		}

		long currentTimeMillis2 = System.currentTimeMillis();
		System.out.println("[Bus] getRouteInfoFromTo takes "+(currentTimeMillis2-currentTimeMillis)+" ms");
		return routeInfoList;
	}
	
	/**
	 * Gathers every route stop at the locations within the radius, sorted by estimated time, and
	 * optionally keeps one per route and direction.
	 */
	private static ArrayList collectTransferStopInfo(double lag, double log, double radius, boolean filterSameRoute){
		long currentTimeMillis = System.currentTimeMillis();
		ArrayList nearestStopLocation = getNearestStopLocation(lag, log, radius);
		// Sorting happens before deduplication, so the kept entry for each route and direction is
		// the one EstimateTimeComparator ranks first.
		ArrayList stopInfoByStopLocationId = collectStopInfoByStopLocationIdsFiltered(nearestStopLocation, null);
		
		ArrayList nonDuplicateStopInfo = new ArrayList();
		for(int x=0;x<stopInfoByStopLocationId.size();x++){
			StopInfo stopInfo = (StopInfo)stopInfoByStopLocationId.get(x);
			boolean passed = true;
			// The check is quadratic in the number of entries, comparing each one with every entry
			// already kept.
			if(filterSameRoute){
				for(int y=0;y<nonDuplicateStopInfo.size();y++){
					StopInfo secondStopInfo = (StopInfo)nonDuplicateStopInfo.get(y);
					if(stopInfo.routeId.equals(secondStopInfo.routeId) && stopInfo.goBack.equals(secondStopInfo.goBack)){
						passed = false;
						break;
					}
				}
			}
			if(passed){
				nonDuplicateStopInfo.add(stopInfo);
			}
		}
		
		long currentTimeMillis2 = System.currentTimeMillis();
		System.out.println("[Bus] getTransferStopInfo takes "+(currentTimeMillis2-currentTimeMillis)+" ms");
		
		return nonDuplicateStopInfo;
	}
	
	/**
	 * Expands location IDs to their StopInfo entries, keeping only names that contain name when it
	 * is non-null. Unlike collectStopInfoByStopLocationIds, it does no deduplication. All kept
	 * entries are refreshed, then sorted with EstimateTimeComparator.
	 */
	private static ArrayList collectStopInfoByStopLocationIdsFiltered(ArrayList stopLocationIdList, String name){
		ArrayList stopInfoList = new ArrayList();
		for(int x=0;x<stopLocationIdList.size();x++){
			String stopLocationId = (String)stopLocationIdList.get(x);
			ArrayList stopInfoByStopLocationId = ReadStopInfo.getStopInfoByStopLocationId(stopLocationId);
			if(stopInfoByStopLocationId != null){
				
				for(int y=0;y<stopInfoByStopLocationId.size();y++){
					StopInfo stopInfo = (StopInfo)stopInfoByStopLocationId.get(y);
					// The name test is a substring match, so a name filter can keep several
					// differently named stops.
					if(name != null){
						if(!stopInfo.name().contains(name)){
							continue;
						}
					}
					stopInfoList.add(stopInfo);
				}
			}
		}
		for(int y=0;y<stopInfoList.size();y++){
			StopInfo stopInfoThis = (StopInfo)stopInfoList.get(y);
			EstimateTimeInfo.getArrivalTime(stopInfoThis, stopInfoThis.routeId, stopInfoThis.stopId, stopInfoThis.goBack);
		}
		Collections.sort(stopInfoList,new EstimateTimeComparator());
		return stopInfoList;
	}
	
	/**
	 * Groups nearby non-MRT stops by name, with each group ordered by CircularTimeComparator. Key
	 * order in the returned HashMap is unspecified.
	 */
	private static HashMap collectNearestStopsByName(double lag, double log, String name, double radius){
		ArrayList nearestStopLocation = getNearestStopLocation(lag, log, radius);
		ArrayList stopInfoByStopIds = collectStopInfoByStopLocationIdsFiltered(nearestStopLocation, name);
		
		HashMap stopInfoGroup = new HashMap();
		for(int x=0;x<stopInfoByStopIds.size();x++){
			// Grouping goes by StopInfo.name(), so separate locations that share a name end up in
			// one list.
			if(MRTRoute.isMRTStop((StopInfo)stopInfoByStopIds.get(x))){
				continue;
			}
			ArrayList collectedStopInfo = (ArrayList)stopInfoGroup.get(((StopInfo)stopInfoByStopIds.get(x)).name());
			if(collectedStopInfo == null){
				collectedStopInfo = new ArrayList();
				collectedStopInfo.add((StopInfo)stopInfoByStopIds.get(x));
				stopInfoGroup.put(((StopInfo)stopInfoByStopIds.get(x)).name(), collectedStopInfo);
			}else{
				collectedStopInfo.add((StopInfo)stopInfoByStopIds.get(x));
			}
		}

		Iterator iterator = stopInfoGroup.keySet().iterator();
		while(iterator.hasNext()){
			String stationName = (String)iterator.next();
			ArrayList stopInfoList = (ArrayList)stopInfoGroup.get(stationName);
			// shift negative estimates up so they sort after real arrival times, then shift them back
			for(int y=0;y<stopInfoList.size();y++){
				StopInfo stopInfo = (StopInfo)stopInfoList.get(y);
				if(stopInfo.estimateTime < 0){
					stopInfo.estimateTime += 999999;
				}
			}
			Collections.sort(stopInfoList, new CircularTimeComparator());
			for(int y=0;y<stopInfoList.size();y++){
				StopInfo stopInfo = (StopInfo)stopInfoList.get(y);
				// Example: an estimate of -1 becomes 999998 for the sort and is then restored to
				// -1; this restore assumes real estimates stay at or below 900000, since any
				// larger value would also be lowered by 999999.
				if(stopInfo.estimateTime > 900000){
					stopInfo.estimateTime -= 999999;
				}
			}
		}
		return stopInfoGroup;
	}
	
	/**
	 * Returns the nearby route stops sorted by estimate, keeping one entry per stop name and
	 * direction, namely the first in that order.
	 */
	private static ArrayList collectNearestStopInfo(double lag, double log, double radius){
		long currentTimeMillis = System.currentTimeMillis();
		ArrayList nearestStopLocation = getNearestStopLocation(lag, log, radius);
		ArrayList stopInfoByStopIds = collectStopInfoByStopLocationIdsFiltered(nearestStopLocation, null);
		ArrayList nonDuplicateStopInfo = new ArrayList();
		for(int x=0;x<stopInfoByStopIds.size();x++){
			StopInfo stopInfo = (StopInfo)stopInfoByStopIds.get(x);
			boolean passed = true;
			// Duplicates are detected by name plus goBack, not by route, so two routes at the same
			// stop and direction collapse into one entry.
			for(int y=0;y<nonDuplicateStopInfo.size();y++){
				StopInfo secondStopInfo = (StopInfo)nonDuplicateStopInfo.get(y);
				if(stopInfo.name().equals(secondStopInfo.name())){
					if(stopInfo.goBack.equals(secondStopInfo.goBack)){
						passed = false;
						break;
					}
				}
			}
			if(passed){
				nonDuplicateStopInfo.add(stopInfo);
			}
		}
		long currentTimeMillis2 = System.currentTimeMillis();
		System.out.println("[Bus] getNearestStopInfo takes "+(currentTimeMillis2-currentTimeMillis)+" ms");
		return nonDuplicateStopInfo;
	}
	
	/**
	 * Keeps the nearby stops of routes that continue on to a stop named stopName in the same
	 * direction, optionally limited to one route name. MRT stops are skipped on both sides.
	 */
	private static ArrayList collectNearestArrivalBusToSomewhere(double lag, double log, String stopName, String routeName){
		long currentTimeMillis = System.currentTimeMillis();
		ArrayList nearestStopLocation = getNearestStopLocation(lag, log, NearestThreshold);
		// These entries come one per route and direction, sorted by ArrivalTimeComparator with
		// direction type 2.
		ArrayList stopInfoByStopIds = getStopInfoByStopLocationId(nearestStopLocation, 2);
		
		// Destination entries get their arrival times refreshed as well, though only their route,
		// sequence and direction are used below.
		ArrayList stopInfoBySomewhere = getStopInfoByStopName(stopName);

		ArrayList passedNearestStopInfo = new ArrayList();
		
		for(int x=0;x<stopInfoByStopIds.size();x++){
			StopInfo nearestStopInfo = (StopInfo)stopInfoByStopIds.get(x);
			if(MRTRoute.isMRTStop(nearestStopInfo)){
				continue;
			}

			for(int y=0;y<stopInfoBySomewhere.size();y++){
				StopInfo stopInfoInfo = (StopInfo)stopInfoBySomewhere.get(y);
				if(MRTRoute.isMRTStop(stopInfoInfo)){
					continue;
				}
				// The nearby stop must come no later than the destination stop; for example,
				// nearby sequence 4 with destination sequence 9 on the same route and direction
				// passes, while 9 and 4 would not.
				if(nearestStopInfo.routeId.equals(stopInfoInfo.routeId)){
					if(nearestStopInfo.sequenceNo <= stopInfoInfo.sequenceNo){
						if(nearestStopInfo.goBack.equals(stopInfoInfo.goBack)){
							passedNearestStopInfo.add(nearestStopInfo);
							break;
						}
					}
				}
			}
		}
		
		ArrayList result = new ArrayList();
		// routeName is matched against RouteInfo.name; a routeId absent from routeInfoMap would
		// make this lookup throw.
		if(routeName != null){
			for(int x=0;x<passedNearestStopInfo.size();x++){
				StopInfo stopInfo = (StopInfo)passedNearestStopInfo.get(x);
				RouteInfo routeInfo = (RouteInfo)ReadBusInfoDB.routeInfoMap.get(stopInfo.routeId);
				if(routeInfo.name.equals(routeName)){
					result.add(stopInfo);
				}
			}
		}else{
			result.addAll(passedNearestStopInfo);
		}
		long currentTimeMillis2 = System.currentTimeMillis();
		System.out.println("[Bus] getNearestArrivalBusToSomewhere takes "+(currentTimeMillis2-currentTimeMillis)+" ms");
		return result;
	}
	
	/**
	 * Like collectNearestArrivalBusToSomewhere, but the candidate routes are those that
	 * getRouteInfoFromTo finds running from fromName to toName.
	 */
	private static ArrayList collectNearestArrivalBusFromToSomewhere(double lag, double log, String fromName, String toName, String routeName){
		long currentTimeMillis = System.currentTimeMillis();
		ArrayList nearestStopLocation = getNearestStopLocation(lag, log, NearestThreshold);
		ArrayList stopInfoByStopIds = getStopInfoByStopLocationId(nearestStopLocation, 2);
		
		// Each element is the from-stop of one qualifying route, so the loop below matches only by
		// route and direction.
		ArrayList stopInfoBySomewhere = getRouteInfoFromTo(fromName, toName);

		ArrayList passedNearestStopInfo = new ArrayList();
		
		for(int x=0;x<stopInfoByStopIds.size();x++){
			StopInfo nearestStopInfo = (StopInfo)stopInfoByStopIds.get(x);
			if(MRTRoute.isMRTStop(nearestStopInfo)){
				continue;
			}
			
			for(int y=0;y<stopInfoBySomewhere.size();y++){
				StopInfo stopInfoInfo = (StopInfo)stopInfoBySomewhere.get(y);
				if(MRTRoute.isMRTStop(stopInfoInfo)){
					continue;
				}
				// No sequence check is made here, so a nearby stop matches even if it lies after
				// fromName on the route.
				if(nearestStopInfo.routeId.equals(stopInfoInfo.routeId)){
					if(nearestStopInfo.goBack.equals(stopInfoInfo.goBack)){
						passedNearestStopInfo.add(nearestStopInfo);
						break;
					}
				}
			}
		}
		
		ArrayList result = new ArrayList();
		if(routeName != null){
			for(int x=0;x<passedNearestStopInfo.size();x++){
				StopInfo stopInfo = (StopInfo)passedNearestStopInfo.get(x);
				RouteInfo routeInfo = (RouteInfo)ReadBusInfoDB.routeInfoMap.get(stopInfo.routeId);
				if(routeInfo.name.equals(routeName)){
					result.add(stopInfo);
				}
			}
		}else{
			result.addAll(passedNearestStopInfo);
		}
		long currentTimeMillis2 = System.currentTimeMillis();
		System.out.println("[Bus] getNearestArrivalBusFromToSomewhere takes "+(currentTimeMillis2-currentTimeMillis)+" ms");
		return result;
	}

	/**
	 * Returns nearby route stops within NearestThreshold, one per route and direction, in arrival
	 * order, and optionally filters them by route name.
	 */
	private static ArrayList collectNearestArrivalBus(double lag, double log, String routeName){
		long currentTimeMillis = System.currentTimeMillis();
		ArrayList nearestStopLocation = getNearestStopLocation(lag, log, NearestThreshold);
		ArrayList stopInfoByStopIds = getStopInfoByStopLocationId(nearestStopLocation, 2);
		ArrayList result = new ArrayList();
		// MRT entries are dropped only on the filtered path; with a null routeName every entry,
		// MRT included, is returned.
		if(routeName != null){
			for(int x=0;x<stopInfoByStopIds.size();x++){
				StopInfo stopInfo = (StopInfo)stopInfoByStopIds.get(x);
				if(MRTRoute.isMRTStop(stopInfo)){
					continue;
				}
				RouteInfo routeInfo = (RouteInfo)ReadBusInfoDB.routeInfoMap.get(stopInfo.routeId);
				if(routeInfo.name.equals(routeName)){
					result.add(stopInfo);
				}
			}
		}else{
			result.addAll(stopInfoByStopIds);
		}
		long currentTimeMillis2 = System.currentTimeMillis();
		System.out.println("[Bus] getNearestArrivalBus takes "+(currentTimeMillis2-currentTimeMillis)+" ms");
		return result;
	}
	
	/**
	 * Expands location IDs to StopInfo entries, keeping the first entry met for each route and
	 * direction, refreshes their times and sorts them with ArrivalTimeComparator(directionType).
	 */
	private static ArrayList collectStopInfoByStopLocationIds(ArrayList stopLocationIdList,int directionType){
		ArrayList stopInfoList = new ArrayList();
		for(int x=0;x<stopLocationIdList.size();x++){
			String stopLocationId = (String)stopLocationIdList.get(x);
			ArrayList stopInfoByStopLocationId = ReadStopInfo.getStopInfoByStopLocationId(stopLocationId);
			if(stopInfoByStopLocationId != null){
				
				for(int y=0;y<stopInfoByStopLocationId.size();y++){
					int z;
					// Locations are visited in the order given, so the entry kept for a route and
					// direction is the one from the earliest listed location.
					for(z=0;z<stopInfoList.size();z++){
						if(
								(((StopInfo)stopInfoByStopLocationId.get(y)).routeId.equals(((StopInfo)stopInfoList.get(z)).routeId))
								&&
								((StopInfo)stopInfoByStopLocationId.get(y)).goBack.equals(((StopInfo)stopInfoList.get(z)).goBack))
						{
							break;
						}
					}
					// z reaches the list size only when no earlier entry shares both routeId and
					// goBack.
					if(z==stopInfoList.size()){
						stopInfoList.add((StopInfo)stopInfoByStopLocationId.get(y));
					}
				}
			}
		}
		
		for(int y=0;y<stopInfoList.size();y++){
			StopInfo stopInfo = (StopInfo)stopInfoList.get(y);
			EstimateTimeInfo.getArrivalTime(stopInfo, stopInfo.routeId, stopInfo.stopId, stopInfo.goBack);
		}
		Collections.sort(stopInfoList,new ArrivalTimeComparator(directionType));
		return stopInfoList;
	}
	
	/**
	 * Refreshes every stop of one route and sorts the list ReadStopInfo returned, in place, with
	 * StopSequenceComparator; an unknown ID gives an empty list.
	 */
	private static ArrayList collectRouteStopsById(String routeId){
		ArrayList stopInfoByRouteId = ReadStopInfo.getStopInfoByRouteId(routeId);
		if(stopInfoByRouteId == null){
			return new ArrayList();
		}
		for(int y=0;y<stopInfoByRouteId.size();y++){
			StopInfo stopInfo = (StopInfo)stopInfoByRouteId.get(y);
			EstimateTimeInfo.getArrivalTime(stopInfo, stopInfo.routeId, stopInfo.stopId, stopInfo.goBack);
		}
		Collections.sort(stopInfoByRouteId,new StopSequenceComparator());
		return stopInfoByRouteId;
	}
	
	/**
	 * Concatenates the refreshed stop lists of every route ID registered under this name, one ID
	 * after another; an unknown name gives an empty list.
	 */
	private static ArrayList collectRouteStops(String routeName){
		ArrayList stopInfoList = new ArrayList();
		
		ArrayList routeId = ReadBusInfoDB.getRouteId(routeName);
		if(routeId == null){
			return stopInfoList;
		}
		for(int x=0;x<routeId.size();x++){
			String string = (String)routeId.get(x);
			stopInfoList.addAll(getRouteStopById(string));
		}
		
		
		return stopInfoList;
	}
    
    /**
     * Groups: 1 is the text before an optional 從 clause, 3 is the text after 從, 4 is the lazy text
     * between 到 and one of the duration phrases, and 5 is that phrase.
     */
    private static Pattern travelTimePattern = Pattern.compile("(.*?)"+"(從(.*))?"+"到(.*?)"+"(要?多久|的?時間|要多久時間|時間多久|時間多長)");
    /**
     * The greedy first group splits at the last 到; for example, "從士林到北投到關渡" gives group 1 "士林到北投"
     * and group 2 "關渡".
     */
    private static Pattern twoDestinationPattern = Pattern.compile("從?(.*)到(.*)");
    /**
     * Used with replaceAll and "$1", so each listed phrase is removed and the text before it kept;
     * for example, "花蓮要搭什麼車" becomes "花蓮".
     */
    private static String routeWordRegex = "(.*?)(的公車|的車|有什麼車|要搭什麼車|要怎麼去|要怎麼走|要如何搭車|要怎麼搭車)";
    /**
     * Because 表 is optional, a bare 時刻 or 時間 also counts as a timetable request; group 1 is the
     * lazy text before the optional 的 and 開車/發車.
     */
    private static Pattern timetablePattern = Pattern.compile("(.*?)的?(開車|發車)?(時刻表?|時間表?)");
    /**
     * Returns the stop locations whose names best match the input, or what was collected so far if
     * an exception occurs.
     */
    public static ArrayList matchStopName(String inputString){

        ArrayList matchedStopList = new ArrayList();

        try{
        	// find() matches the request phrase anywhere, and the text after it, group 2, becomes
        	// the query.
        	Matcher matcher = Pattern.compile("(我要查|我想查|幫我查|幫我找)"+"(.*)").matcher(inputString);

        	if(matcher.find()){
        		inputString = matcher.group(2);
        	}

        	HashMap stopLocationIdMap = ReadBusInfoDB.stopLocationIdMap;
        	Iterator iterator = stopLocationIdMap.keySet().iterator();
        	while(iterator.hasNext()){
        		String stopLocationId = (String)iterator.next();
        		StopLocation stopLocation = (StopLocation)stopLocationIdMap.get(stopLocationId);
        		// Containment is tested both ways, so "我要查北投公園" reduced to "北投公園" matches a
        		// location named "北投" as well as longer names that contain the query.
        		if(stopLocation.name.contains(inputString) || inputString.contains(stopLocation.name)){
        			matchedStopList.add(stopLocation);
        		}
        	}

        	// drop matches lying within 200 m of an earlier match
        	int pivotIndex=0;
        	// The first location in each cluster survives; the distance test uses the location
        	// coordinates and the 200 threshold.
        	while(pivotIndex<matchedStopList.size()){
        		StopLocation pivotStopLocation = (StopLocation)matchedStopList.get(pivotIndex);
        		pivotIndex++;
        		int x=pivotIndex;
        		while(x<matchedStopList.size()){
        			StopLocation compareStopLocation = (StopLocation)matchedStopList.get(x);
        			double gpsDist = GPSDistance.GetDistance(pivotStopLocation.lat, pivotStopLocation.lon, compareStopLocation.lat, compareStopLocation.lon);
        			if(gpsDist < 200){
        				matchedStopList.remove(x);
        				// Decrementing x before the shared increment re-examines the element that
        				// slid into the removed slot.
        				x--;
        			}
        			x++;
        		}
        	}
        	//分析
        	HashMap inputStringCharCount = stringCount(inputString);
        	for(int x=0;x<matchedStopList.size();x++){
        		StopLocation stopLocation = (StopLocation)matchedStopList.get(x);
        		HashMap stringCharCount = stringCount(stopLocation.name);

        		double distanceSimilarities = stringSimilarity( stringCharCount, inputStringCharCount);
        		double differenceSimilarities = stringSimilarity( inputStringCharCount, stringCharCount);
        		stopLocation.distance = distanceSimilarities;
        		// Stored in StopLocation.distance, the same field findStopLocationsWithin writes,
        		// so any earlier GPS distance is overwritten.
        		if(stopLocation.distance > differenceSimilarities){
        			stopLocation.distance = differenceSimilarities;
        		}
        	}
        	Collections.sort(matchedStopList,new NameSimilarityComparator());
        	// Each entry is compared with the last kept one, so after this loop only entries whose
        	// score equals the first entry's score remain.
        	for(int x=1;x<matchedStopList.size();x++){
        		if(((StopLocation)matchedStopList.get(x)).distance != ((StopLocation)matchedStopList.get(x-1)).distance){
        			matchedStopList.remove(x);
        			x--;
        		}
        	}

        }catch(Exception e){

        }

        return matchedStopList;
    }

    /**
     * Returns the fraction of the first map's characters that also occur in the second, counting
     * each character at most as often as the smaller count. Example: {a:2,b:1} against {a:1,c:3}
     * gives 1/3. An empty first map gives 0.0/0.0, which is NaN.
     */
    public static double stringSimilarity( HashMap firstString, HashMap secondString){
        int commonCharCount = 0;
        int fullStringLength = 0;
        Iterator iterator = firstString.keySet().iterator();
        while(iterator.hasNext()){
            Character key = (Character)iterator.next();
            Integer firstCount = (Integer)firstString.get(key);
            Integer secondCount = (Integer)secondString.get(key);
            if(secondCount != null){
                // Capping at the first count keeps the score at or below 1.
                if(secondCount > firstCount){
                    secondCount = firstCount;
                }
                commonCharCount = commonCharCount + secondCount;
            }
            fullStringLength = fullStringLength + firstCount;
        }
        return (double)commonCharCount/(double)fullStringLength;
    }

    /**
     * Counts each char of the string, keyed by the autoboxed Character that stringSimilarity casts
     * back to. Example: "北投北" gives {北:2, 投:1}.
     */
    public static HashMap stringCount(String string1){
        HashMap result = new HashMap();
        int x=0;
        while(x<string1.length()){
            char currentChar = string1.charAt(x);
            // The first occurrence gets no entry yet, so the count starts from 0 before the
            // increment.
            Integer currentCharCount = (Integer)result.get(currentChar);
            if(currentCharCount == null){
                currentCharCount = 0;
            }
            currentCharCount++;
            result.put(currentChar,currentCharCount);
            x++;
        }
        return result;
    }

    /**
     * Loads the database with "zh_tw" and prints each test input's matches together with their
     * similarity scores.
     */
    public static void testMatchStopName(){


        ReadBusInfoDB.initialize("citydb/busdb","zh_tw");
        ArrayList<String> testList = new ArrayList<String>(Arrays.asList("新北投","我要查北投","Ha Ha","我要查北投公園"));
        for(String inputString:testList){
            ArrayList list = matchStopName(inputString);
            for(int x=0;x<list.size();x++){
                StopLocation stopLocation = (StopLocation)list.get(x);
                System.out.println(inputString+" -> "+stopLocation.name+" "+stopLocation.distance);

            }
        }

    }
}
