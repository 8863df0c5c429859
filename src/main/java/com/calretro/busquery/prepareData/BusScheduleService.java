package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusScheduleService {

	public static final String BOM = "\uFEFF"; // UTF-8 byte order mark
	
	private static final String userAgent = "Mozilla/5.0";
	public boolean debug = false;
	public String lastStatus = "";

	public HashMap stopFlags = new HashMap();
	public Object lock = new Object();
	public String lastRequestUrl = "";
	public String lastResponse = "";

	//offset of the last entry that carries one
	public static int getTimeOffset(JSONArray array){
		int offset = 0;
		try{
			for(int i=0; i<array.length(); i++){
				JSONObject o = array.getJSONObject(i);
				if(o.has("t"))offset = o.getInt("t");
			}
		}catch(Exception ex){
		}
		return offset;
	}
	/**
	 * Returns the first stop in list order whose id starts with the prefix, or null when the list
	 * is null or nothing matches.
	 */
	public static StopInfo findStopByPrefix(ArrayList stops, String prefix){
		if(stops == null)return null;
		try{
			Iterator it = stops.iterator();
			while(it.hasNext()){
				StopInfo stop = (StopInfo)it.next();
				if(stop.stopId.startsWith(prefix))
					return stop;
			}
		}catch(Exception ex){
		}
		return null;
	}	
	/**
	 * Builds a map from "stopId@sequenceNo" to up to three comma-separated times for each stop of
	 * routeId. As side effects it marks last directions in directions and records each direction's
	 * "hs" count in hasTerminalStop. Any unhandled parse error returns the entries built so far.
	 */
	private static HashMap parseSchedule(String routeId, ArrayList stops, JSONArray array, HashMap directions, HashMap hasTerminalStop, HashMap protoTripDelays){
		HashMap estimateTime = new HashMap();
		try{
			// The first three characters of the route id are the agency prefix; a shorter id
			// throws and yields an empty map.
			String agency = routeId.substring(0, 3);
			HashMap tripDelaySec = TransitFeedFetcher.buildProtoTripDelays(routeId, protoTripDelays, getTimeOffset(array));

			for(int n=0; n<array.length(); n++){
				JSONObject direction = array.getJSONObject(n);
				String r = direction.getString("r");
				
				if(!r.equals(routeId))continue;
								
				int d = direction.getInt("d");
				String direction1 = d + "";
				JSONArray s = direction.getJSONArray("s");
				int isLastDirection = direction.getInt("l");
				if(isLastDirection == 1)
					directions.put(direction1, 1);
				
				int numHours = 1;
				try{
					// A missing "hs" keeps the default of 1, so only an explicit 0 can later mark
					// the direction as terminal.
					numHours = direction.getInt("hs");
				}catch(Exception ex){
				}
				hasTerminalStop.put(direction1, numHours);
				
				//pattern position -> key of the real-time trip map
				HashMap patterns = new HashMap();
				// Each "p" entry is "position#key". An entry without "#" throws, which stops
				// reading the rest but keeps the earlier ones.
				try{
					JSONArray ps = direction.getJSONArray("p");
					for(int i=0; i<ps.length(); i++){
						String p = ps.getString(i);
						String[] toks = p.split("#");
						patterns.put(toks[0], toks[1]);
					}
				}catch(Exception ex){
				}
				
				ArrayList timetableBySequence = new ArrayList();
				HashMap stopIdCounter = new HashMap();
				for(int i=0; i<s.length(); i++){
					JSONObject li = s.getJSONObject(i);
					int ss = li.getInt("s");
					String stationId = li.getString("i");
					JSONArray sss = li.getJSONArray("t");
					ArrayList times = new ArrayList();
					ArrayList pattern = new ArrayList();
					JSONArray ps = li.getJSONArray("p");
					// "t" and "p" are parallel arrays. A shorter "p" throws out of the whole
					// parse.
					for(int z=0; z<sss.length(); z++){
						times.add(sss.getString(z));
						pattern.add(ps.getInt(z));
					}
					StopTimetableEntry entry = new StopTimetableEntry(ss, stationId, times, pattern);
					timetableBySequence.add(entry);
				}
				
				try{
					//remove scheduled times of trips that have real-time data
					for(int i=0; i<timetableBySequence.size(); i++){
						StopTimetableEntry entry = (StopTimetableEntry)timetableBySequence.get(i);
						for(int j=0; j<entry.times.size(); j++){
							String position = (String)patterns.get(entry.positions.get(j)+"");
							if(tripDelaySec.containsKey(position)){
								HashMap hm = (HashMap)tripDelaySec.get(position);
								Iterator<String> it = hm.keySet().iterator();
								while(it.hasNext()){
									String stopindirection = it.next();
									// Matches the trip's delay key for this stop in any direction,
									// so the scheduled slot is dropped once it is covered by real
									// time.
									if(stopindirection.startsWith(entry.stopKey+"_")){
										//remove realtime estimated time
										entry.times.remove(j);
										entry.positions.remove(j);
										// Step back after removing so the element shifted into
										// slot j is checked; break because this slot is already
										// gone.
										j--;
										break;
									}
								}
							}
						}
					}
					
					//inject preemption time to the head of estimate times
					for(int i=0; i<timetableBySequence.size(); i++){
						StopTimetableEntry entry = (StopTimetableEntry)timetableBySequence.get(i);
						String stopId = entry.stopKey;
						Iterator<String> it = tripDelaySec.keySet().iterator();
						while(it.hasNext()){
							String tripId = it.next();
							HashMap delays = (HashMap)tripDelaySec.get(tripId);
							Iterator<String> it2 = delays.keySet().iterator();
							while(it2.hasNext()){
								String stopDirKey = it2.next();
								if(stopDirKey.equals(stopId+"_"+direction1)){
									//insert preempt time
									String timeHHMMSS = (String)delays.get(stopDirKey);
									// Position 0 only keeps the parallel lists aligned. The sort
									// below decides the final order.
									entry.times.add(0, timeHHMMSS);
									entry.positions.add(0, 0);
								}
							}
						}
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
				
				//insert timetable into hashmap
				for(int i=0; i<timetableBySequence.size(); i++){
					StopTimetableEntry entry = (StopTimetableEntry)timetableBySequence.get(i);
					int ss = entry.sequence;
					String stationId = entry.stopKey;
					String sss = "";
					// The comparator puts numeric real-time values before "HH:MM" schedule times,
					// so live estimates lead the three kept values.
					Collections.sort(entry.times, new SequenceComparator());
					for(int z=0; z<entry.times.size(); z++){
						if(z == 3)break;//only record next three services
						String t = (String)entry.times.get(z);
						if(z>0)sss += ",";
						sss += t;
					}
					
					// A station visited twice in one direction gets a suffix on later visits. For
					// example station 123, direction 0 gives "123_0", then "123_0_2".
					Integer stopCounter = (Integer)stopIdCounter.get(stationId);
					if(stopCounter == null) stopCounter = 1;
					else stopCounter++;
					stopIdCounter.put(stationId, stopCounter);
					
					String modStopId = stationId+"_"+direction1;
					if(stopCounter > 1)
						modStopId += "_"+stopCounter;
					StopInfo stop = findStopByPrefix(stops, agency+modStopId);
					if(stop == null){
						//fall back to matching the station id
						stop = findStopByTripId(stops, stationId);
					}
					
					if(stop != null){
						// This key format must match the lookup in updateEstimates.
						String key = stop.stopId+"@"+stop.sequenceNo;
						estimateTime.put(key, sss);
					}
						
				}	
			
			}
		}catch(Exception ex){
			return estimateTime;
		}
		return estimateTime;
	}

	public static void runDemo(String[] argv){
		ArrayList<String> dbList = new ArrayList();
		dbList.add("citydb/buswellington");
		ReadBusInfoDB.initialize(dbList, "Zh_tw");
		
		BusScheduleService service = new BusScheduleService();
		service.debug = true;
		TransitFeedFetcher.debug = true;
		TransitFeedFetcher tfp = new TransitFeedFetcher();
		tfp.start2("wel", 10);
		service.refreshRouteSchedules("wel20", new HashMap(), new Object(), 4);
		
		EstimateTimeInfo.printEstimateTime();
		tfp.stop();
		
	}
	
	public static Integer indexOfStopByPrefix(ArrayList stops, String prefix){
		if(stops == null)return null;
		try{
			for(int i=0; i<stops.size(); i++){
				StopInfo stop = (StopInfo)stops.get(i);
				if(stop.stopId.startsWith(prefix))
					return i;
			}
		}catch(Exception ex){
		}
		return null;
	}
	public static StopInfo findStopByTripId(ArrayList stops, String tripId){
		if(stops == null)return null;
		try{
			Iterator it = stops.iterator();
			while(it.hasNext()){
				StopInfo stop = (StopInfo)it.next();
				// Drops the three-character prefix, then compares the part before "_" and the part
				// before "@".
				if(stop.stopId.substring(3).split("_")[0].equals(tripId))
					return stop;
				if(stop.stopId.substring(3).split("@")[0].equals(tripId))
					return stop;
			}
		}catch(Exception ex){
		}
		return null;
	}

	//true if the route's city prefix is listed with its flag not set
	public static boolean isActiveRegion(String routeId){
		try{
			String cityPrefix = routeId.substring(0, 3);
			for(int i=0; i<GtfsBusFetcher.cityPrefixes.length; i++){
				String cp = GtfsBusFetcher.cityPrefixes[i];
				boolean cf = GtfsBusFetcher.cityFlags[i];
				if(cp.equals(cityPrefix) && !cf){
					return true;
				}
			}
			return false;
		}catch(Exception ex){
		}
		return false;
	}
	
	public static boolean isKnownRegion(String routeId){
		try{
			String cityPrefix = routeId.substring(0, 3);
			for(int i=0; i<GtfsBusFetcher.cityPrefixes.length; i++){
				String cp = GtfsBusFetcher.cityPrefixes[i];
				if(cp.equals(cityPrefix)){
					return true;
				}
			}
			return false;
		}catch(Exception ex){
		}
		return false;
	}

	/**
	 * Returns the lowest-sequence stop of direction "0" and of direction "1" as "a_b", or null on
	 * error. A direction with no stops contributes the text "null".
	 */
	public String getTerminalStops(String routeid){
		try{
			ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeid);
			int minSeq0 = 99999, minSeq1 = 99999;
			String termStop0 = null, termStop1 = null;
			Iterator it = stops.iterator();
			while(it.hasNext()){
				StopInfo stop = (StopInfo)it.next();
				if(stop.goBack.equals("0") && stop.sequenceNo < minSeq0){
					minSeq0 = stop.sequenceNo;
					termStop0 = stop.stopId.substring(3).split("_")[0];
				}else if(stop.goBack.equals("1") && stop.sequenceNo < minSeq1){
					minSeq1 = stop.sequenceNo;
					termStop1 = stop.stopId.substring(3).split("_")[0];
				}
			}
			return termStop0+"_"+termStop1;
		}catch(Exception ex){
			return null;
		}

	}
	public String getTimetableHtml(String routeId, String direction, String stopId, int timetableCount, int timeout, int nextCount, String timetableMark){
		String encodedStopId = URLEncoder.encode(stopId);
		String encodedRouteId = URLEncoder.encode(routeId);
		java.util.Date d = new java.util.Date();
		String ts = String.format("%02d", d.getHours()) + ":"+ String.format("%02d", d.getMinutes());
		String time = "&ts="+ts;
		String url = HttpHelper.resolveHost(ServerPool.current() + BusDataFetcher6.getHostPrefix() + "zz*getBusScheduleGFTS" + BusDataFetcher6.getPathSuffix()) + 
				"?routeid="+encodedRouteId+"&stopid="+encodedStopId+"&direction="+direction+"&stopseq="+timetableCount+"&version=3.0"+time;
		//call v3.0 API with the device time
		String html = HttpHelper.request(url, timeout);
		JSONArray array = null;
		// Empty string on no response or a body that is not a JSON array.
		if(html == null)return "";
				
		try{
			array = new JSONArray(html);
		}catch(Exception ex){
		}
		if(array == null)return "";
		
		html = buildTimetableHtml(routeId, direction, stopId, array, nextCount, timetableMark);
		return html;
	}
	
	/**
	 * Renders all times of stopId as HTML. With no mark, times before now are grey, the first time
	 * at or after now is red, and the rest are teal. With a mark, only the equal time is red.
	 */
	public String buildTimetableHtml(String routeId, String direction, String stopId, JSONArray array, int nextCount, String timetableMark){		
		String html = "";
		String timeRef;
		try{
			
			//get time from user device
			java.util.Date d = new java.util.Date();
			timeRef = String.format("%02d", d.getHours()) + ":"+ String.format("%02d", d.getMinutes());
			
			//if server raw response has timezone offset information, try to use the sending party's local timezone
			try{
				// The offset is whole hours. For example, 12 gives "GMT+12" and -5 gives "GMT-5".
				int offset = getTimeOffset(array);
				TimeZone tz = TimeZone.getTimeZone("GMT+" + offset);
				if(offset < 0)
					tz = TimeZone.getTimeZone("GMT-" + (-offset));
				Calendar cal = Calendar.getInstance(tz);
				timeRef = String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + ":"+ String.format("%02d", cal.get(Calendar.MINUTE));
			}catch(Exception ex){
			}
			
			// Drops the agency prefix so the id compares with the server's "i" field.
			stopId = stopId.substring(3);
			for(int n=0; n<array.length(); n++){
				JSONObject direct = array.getJSONObject(n);
				String r = direct.getString("r");
				if(!r.equals(routeId))continue;
				
				int d_ = direct.getInt("d");
				String direct2 = d_ + "";
				// A null direction accepts every direction.
				if(direction != null && !direct2.equals(direction))continue;
				JSONArray s = direct.getJSONArray("s");
				for(int i=0; i<s.length(); i++){
					JSONObject li = s.getJSONObject(i);
					String stationId = li.getString("i");
					if(!stationId.equals(stopId))continue;
					
					JSONArray sss = li.getJSONArray("t");
					String sms = "";
					boolean matchNext = false;
					int col = 0;
					sms += "<font color=#ff0000><u><b>Scheduled Timetables</b></u></font><br>";
					for(int z=0; z<sss.length(); z++){
						if(col>0)sms += "&emsp;";
						String t = sss.getString(z);
						if(timetableMark == null){
							// Both values are zero-padded "HH:MM", so string order equals time
							// order.
							if(t.compareTo(timeRef) >= 0){
								if(!matchNext){
									matchNext = true;
									sms += "<font color=#ff0000><b>"+t+"</b></font>";
								}
								else sms += "<font color=#55aabb><b>"+t+"</b></font>";
							}else sms += "<font color=#888888>"+t+"</font>";
						}else{
							//deal with mark
							if(!timetableMark.equals(t)){
								sms += "<font color=#55aabb><b>"+t+"</b></font>";
							}else{
								sms += "<font color=#ff0000><b>"+t+"</b></font>";
							}
						}
						// Breaks the line after every nextCount times; with a nextCount of 0 no
						// break is added.
						if(++col == nextCount){
							sms += "<br>";
							col = 0;
						}
					}
					// If the stop appears more than once, the last match overwrites earlier ones.
					html = sms;
				}
			}
			
			return html;
		}catch(Exception ex){
			return html;
		}
		
	}
	public boolean updateEstimates(String routeid, String sgContractId, JSONArray array){
		try{
			ArrayList stops = ReadStopInfo.getStopInfoByRouteId(sgContractId);
			HashMap directions = new HashMap();
			HashMap hasTerminalStop = new HashMap();
			long start = System.currentTimeMillis();
			HashMap protoTripDelays = new HashMap();
			HashMap HashMap = parseSchedule(sgContractId, stops, array, directions, hasTerminalStop, protoTripDelays);

			long end = System.currentTimeMillis();
			if(debug)System.out.println("Total ParseBusScheduleInsied: "+(end-start));
			
			//use the stop trip index unless the route is a Wellington agency route
			start = System.currentTimeMillis();
			HashMap stopTripIndex = TransitFeedFetcher.getStopTripIndex(sgContractId);
			// For Wellington agency routes, the map passed to parseSchedule is kept.
			if(!TransitFeedFetcher.isWellingtonAgency(sgContractId))
				protoTripDelays = stopTripIndex;
			
			end = System.currentTimeMillis();
			if(debug)System.out.println("downloadGTFSRouteVehicle: "+(end-start));
			
			EstimateTimeInfo.clear(sgContractId);
			Iterator it = stops.iterator();
			while(it.hasNext()){
				StopInfo stop = (StopInfo)it.next();
				String timeList = (String)HashMap.get(stop.stopId+"@"+stop.sequenceNo);
				boolean terminal = false;
				if(timeList == null){
					// A stop with no times is terminal when its direction's "hs" count is 0 or the
					// direction is marked last.
					Integer terminalCount = (Integer)hasTerminalStop.get(stop.goBack);
					if(terminalCount != null && terminalCount == 0)
						terminal = true;
					else if(directions.get(stop.goBack) != null)
						terminal = true;
				}
				//insert "" for no more information
				if(terminal){
					EstimateTimeInfo.insertSingaporeEstimateTime(sgContractId, stop.stopId, "", "", "", -1, null);
					continue;
				}
				if(timeList == null)continue;
				//estimate time info
				String[] times = timeList.split(",");
				int nextPlus1 = -1;
				String nextBusTime = "", nextBusPlateNumber = "";
				StringBuilder html = new StringBuilder();
				for(int i=0; i<times.length; i++){
					String t = times[i];
					String plateNumber = "";
					try{
						HashSet plates = (HashSet)protoTripDelays.get(stop.stopId);
						if(plates != null){
							Iterator it2 = plates.iterator();
							while(it2.hasNext()){
								String s = (String)it2.next();
								// Takes whichever element the set's iterator yields first.
								plateNumber = s;
								break;
							}
						}
					}catch(Exception ex){}
					
					int min = -1;
					if(t.contains(":")){
						//pre-scheduled time
						min = -98;
					}else{
						//real-time tracking
						try{
							// Minutes to seconds; for example "7" gives 420, shown again as "7
							// min".
							min = Integer.parseInt(t) * 60;
						}catch(Exception ex){
							min = -1;
						}
						t = "";
					}
					if(i == 0){
						nextBusTime = t;
						nextBusPlateNumber = plateNumber;
						nextPlus1 = min;
					}					
					if(!html.toString().isEmpty())html.append("<br>");
					String next = "";
					if(i>0)next = "Next"+(i+1)+": ";
					if(min < 0){
						//pre-scheduled case
						html.append("● "+next+"<b><font color=\"#0000aa\">"+t+"</font></b>");
					}else{
						//convert seconds to minutes
						html.append("● "+next+"<b><font color=\"#0000aa\">"+Math.round(min/60.0)+" min</font></b>");
					}
				}
				
				EstimateTimeInfo.insertSingaporeEstimateTime(sgContractId, stop.stopId,
				nextBusPlateNumber, nextBusTime, nextBusTime, nextPlus1, html.toString());
			}
			
			return true;
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * busIds holds one or more route ids joined by "@". Returns false if the request or parse
	 * fails, or if any route's update fails.
	 */
	public boolean refreshRouteSchedules(String busIds, HashMap stopFlags, Object lock, int retryTimes){
		this.stopFlags = stopFlags;
		this.lock = lock;
		boolean ret = true;
		// The city prefix comes only from the start of the whole string.
		String cityPrefix = busIds.substring(0, 3);
		String[] ids = busIds.split("@");
		StringBuilder routeId = new StringBuilder();
		StringBuilder stopStopId = new StringBuilder();
		// 4 s base plus 3 s per route; two routes give 10 000 ms.
		int timeout = 4*1000;
		for(String busId : ids){
			if(!routeId.toString().isEmpty())routeId.append(",");
			routeId.append(busId);
			if(TransitFeedFetcher.isWellingtonAgency(busId)){
				String terminals = getTerminalStops(busId);
				if(!stopStopId.toString().isEmpty())stopStopId.append(",");
				stopStopId.append(terminals);
			}
			timeout += 3*1000;
		}
		routeId = new StringBuilder(URLEncoder.encode(routeId.toString()));
		String time = "";
		
		java.util.Date d = new java.util.Date();
		String ts = String.format("%02d", d.getHours()) + ":"+ String.format("%02d", d.getMinutes());
		String time2 = "&ts="+ts;
		
		String url = HttpHelper.resolveHost(ServerPool.current() + BusDataFetcher6.getHostPrefix() + "zz*getBusScheduleGFTS" + BusDataFetcher6.getPathSuffix()) + 
				"?routeid="+routeId+"&version=3.0"+time+time2;
		String html = HttpHelper.request(url, retryTimes, timeout);
		if(html == null)return false;
		if(debug){
			lastRequestUrl = url;
			lastResponse = html;
		}
		JSONArray array = null;
		try{
			array = new JSONArray(html);
		}catch(Exception ex){
		}
		if(array == null)return false;
		
		for(String stopId : ids){
			boolean update = updateEstimates(cityPrefix, stopId, array);
			if(update == false)ret = false;
		}
		// Flags are updated only when both a map and a lock were supplied.
		if(this.stopFlags != null && this.lock != null)
			for(String busId : ids){
				flagStop(busId);
			}
		return ret;
	}
	/**
	 * Sets an existing key to 1 under the lock; unknown ids are left out of the map.
	 */
	public void flagStop(String stopId){
		synchronized (lock) {
			Integer index = (Integer)stopFlags.get(stopId);
			if(index != null)
				stopFlags.put(stopId, 1);
		}
	}
}
