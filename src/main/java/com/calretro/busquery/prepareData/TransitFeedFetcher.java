/*
 * Fetches GTFS-realtime trip-update and vehicle-position feeds for a few agencies, keeps the
 * latest parsed feed of each kind in static fields, and turns it into per-stop arrival estimates
 * and bus locations. An agency line is a three-letter agency code followed by a route id. start2
 * starts a ScheduledDownloadThread with this instance. loadTripFeed and loadVehicleFeed open the
 * configured URL through openFeedStream, parse protobuf (or JSON for the wel agency) and publish
 * the result under feedLock, and the await methods poll those slots. buildProtoTripDelays,
 * buildJsonTripDelays and fetchVehicleLocations read the cached feed, filter by route, resolve
 * missing trip directions through a remote endpoint and fill the shared stopTripIndex.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.util.FileUtil;
import com.google.protobuf.TextFormat;
import com.google.transit.realtime.GtfsRealtime;
import com.google.transit.realtime.GtfsRealtime.FeedEntity;
import com.google.transit.realtime.GtfsRealtime.FeedMessage;
import com.google.transit.realtime.GtfsRealtime.TripDescriptor;
import com.google.transit.realtime.GtfsRealtime.TripUpdate;
import com.google.transit.realtime.GtfsRealtime.TripUpdate.StopTimeUpdate;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one cached feed of each kind for the whole process; all state is static except running and
 * stopRequested, so every instance shares the same feeds.
 */
public class TransitFeedFetcher {
	public static final String UTF8_BOM = "\ufeff";
	/**
	 * When true, timings and responses are printed and each fetched feed is also written to
	 * tripUpdateFileName or vehicleUpdateFileName.
	 */
	public static boolean debug = false;
	/**
	 * When true, the non-wel loaders parse the protobuf text file written in debug mode instead of
	 * reading the network; the wel JSON path ignores it.
	 */
	public static boolean readFromFile =false;
	public static String tripUpdateFileName="tripUpdate.txt";
	public static String vehicleUpdateFileName="vehicleUpdate.txt";
	/**
	 * Cleared by start2 when its agency has no entry in feedSources; then the trip stream and the
	 * trip await methods return null at once.
	 */
	public static boolean tripUpdatesEnabled = true;
	public static boolean vehiclePositionsEnabled = true;
  	private final static String userAgent = "Mozilla/5.0";
	
	/**
	 * Maps agency code plus stop key and direction, such as "aus1234_0", to a HashSet of vehicle
	 * ids; cleared on every vehicle-location fetch.
	 */
	private static HashMap stopTripIndex=new HashMap();
	private static HashMap stopTimesCache=new HashMap();
	/**
	 * Guards the four cached feed fields below; writers replace the whole reference and readers
	 * copy it out under the lock.
	 */
	private static Object feedLock=new Object();
	/**
	 * Only one trip feed is kept, whichever agency was loaded last, and the await methods return
	 * it without checking which agency it came from.
	 */
	private static GtfsRealtime.FeedMessage tripUpdateFeed=null;
	private static GtfsRealtime.FeedMessage vehiclePositionFeed=null;
	private static JSONObject tripUpdateJson = null;
	private static JSONObject vehiclePositionJson = null;
	
	// triples of agency code, "type@url[@method@header:value...]" and UTC offset in hours
	public static String[] feedSources={
 	    "aus","1@https://data.texas.gov/download/rmk2-acnw/application%2Foctet-stream","-5",
 	   "ata","1@http://onebusaway.gatech.edu:8080/trip-updates","-4",
 	   "mtr","2@https://api.stm.info/pub/od/gtfs-rt/ic/v1/tripUpdates@POST@apikey:STM_API_KEY","-4",
 	   "hou","2@https://api.ridemetro.org/GtfsRealtime/TripUpdates@GET@Ocp-Apim-Subscription-Key:RIDEMETRO_API_KEY","-5",
 	   "wel","2@https://api.opendata.metlink.org.nz/v1/gtfs-rt/tripupdates@GET@x-api-key:METLINK_API_KEY","13",
  };
	
	/**
	 * Matches on the first three characters; a string shorter than three throws inside the try and
	 * yields false.
	 */
	public static boolean isWellingtonAgency(String agencyLine){
		try{
			String agency=agencyLine.substring(0, 3);
			if(agency.equals("wel"))
				return true;
	}   catch(Exception e){}	
		return false;
	}
	
	public static InputStream openTripUpdateStream(String agencyLine ){
		if(tripUpdatesEnabled==false)
			return null;
		return openFeedStream(feedSources,agencyLine);
	}
	
	/**
	 * Uses the first entry whose code equals the agency line's first three characters: type 1
	 * opens the URL directly, and type 2 opens an HTTPS connection with the given method, a fixed
	 * User-Agent and the listed headers. The caller owns and must close the returned stream; null
	 * means not found, an unknown type or an error.
	 */
	public static InputStream openFeedStream(String[] feedList, String agencyLine ){
		try{
			String agency=agencyLine.substring(0, 3);

			// Steps by three because each entry is a code, rule, offset triple.
			for(int i=0;i<feedList.length;i+=3){
				String source=feedList[i];
				if(!source.equals(agency))
					continue;
				String rule=feedList[i+1];							
				String[] arr=rule.split("@");
				if(arr[0].equals("1")){
					URL url=new URL(arr[1]);
	    			InputStream is=url.openStream();
	   				return is;
				} else if(arr[0].equals("2")){
					URL url = new URL(arr[1]);
					// The cast requires a type-2 URL to be https; an http URL throws here and the
					// method returns null.
					HttpsURLConnection con=(HttpsURLConnection)url.openConnection();
		   			con.setRequestMethod(arr[2]);
					con.setRequestProperty("User-Agent", TransitFeedFetcher.userAgent);	
					// remaining parts are request headers as name:value
					for(int j=3;j<arr.length;j++){
						// Splits on colons and uses only the first two pieces, e.g.
						// "x-api-key:ABC" sets header x-api-key to ABC.
						String [] kv=arr[j].split(":");
						con.setRequestProperty(kv[0], kv[1]);						
					}
		   			InputStream is=con.getInputStream();
		   			return is;
				}
				// A matching entry with an unknown type ends the search instead of trying later
				// entries.
				break;
			}

		}  catch(Exception e){e.printStackTrace();}		
	   	return null; 
	}
		
	/**
	 * Returns tripId -> (stop key -> display time) for trips on the requested route, where the
	 * time is minutes to arrival when under 60 and agency-local HH:mm otherwise. It waits up to 10
	 * seconds for a cached trip feed and returns an empty map if none arrives. The stopTripIndex
	 * argument is used only on the JSON path.
	 */
	public static HashMap buildProtoTripDelays(String agencyLine,HashMap stopTripIndex, int timeZoneOffset	 ){	
		HashMap stopTimeDelays=new HashMap();			
		
		String route=agencyLine.substring(3);
		// Removes the "MTA NYCT_" prefix from the route part before it is compared with the feed's
		// route ids.
		route=route.replace("MTA NYCT_", "");
		
		String agency=agencyLine.substring(0, 3);

		// wel agencies publish JSON, handled by buildJsonTripDelays, whose result has a different
		// shape (a single "x" entry).
		if(isWellingtonAgency(agencyLine)){
			return buildJsonTripDelays(agencyLine,stopTripIndex,timeZoneOffset);
		}
		
		try{
			FeedMessage feed = awaitTripFeed(agencyLine.substring(0, 3),10000);
			if(feed==null)
				return stopTimeDelays;
			Date theDay;
			// The epoch is parsed in the JVM's default zone, so adding its millis cancels the
			// default-zone shift when formatting, and the text shows UTC plus timeZoneOffset. With
			// offset -5, a timestamp of 0 formats as 1969 12 31 19:00:00 on any server, as long as
			// the default zone's offset at the epoch equals its offset at that time.
			theDay = new SimpleDateFormat("yyyy MM dd HH:mm:ss").parse("1970 01 01 00:00:00");
			if(debug){
				long reportTimeStamp=feed.getHeader().getTimestamp();
				reportTimeStamp=theDay.getTime()+(reportTimeStamp+timeZoneOffset*3600)*1000;
				Date reportTime=new Date(reportTimeStamp);
			}
			// Built lazily at most once per call, and only when some trip lacks a direction id.
			HashMap currentTripDirections=null;
			for(FeedEntity entity : feed.getEntityList()){
				try{
				if(entity.hasTripUpdate()){			

	    			TripUpdate tripUpdate= entity.getTripUpdate();
	    			// Per-entity update timestamp in seconds; delays are measured against it, not
	    			// against the feed header or the clock.
	    			long reportTimeStamp=tripUpdate.getTimestamp();
	    			String tripId=null;
	    			TripDescriptor   trip= tripUpdate.getTrip();
	    			String thisRoute=trip.getRouteId();
	    			tripId=trip.getTripId();
	    			if(!thisRoute.equals(route)){
	    				continue;
	    			}
	    			String direction=null;
	    			if(trip.hasDirectionId()){
	        			direction=""+trip.getDirectionId();
	        			
	        		} else{
	        			if(currentTripDirections==null)
	        				currentTripDirections=tripDirectionsFromFeed(agencyLine);
	        			direction=(String)currentTripDirections.get(tripId);
	        		}
	        		if(direction==null)
	        			direction="0";
	    			
	    			for(int j=0;j<tripUpdate.getStopTimeUpdateCount();j++){
		    			StopTimeUpdate stopUpdate=tripUpdate.getStopTimeUpdate(j);
		    			String stopId=stopUpdate.getStopId();
		    			int seq=stopUpdate.getStopSequence();
		    			// Prefers the arrival time and falls back to departure; a stop with
		    			// neither (time 0) is skipped.
		    			long timeStamp=stopUpdate.getArrival().getTime();
		    			if(timeStamp==0)
		    				timeStamp=stopUpdate.getDeparture().getTime();
		    			if(timeStamp==0)
		    				continue;
		    			
        				// Seconds between the predicted time and the update timestamp; for example
        				// 1000600 minus 1000000 gives 600, which becomes 10 minutes and is shown
        				// as "10".
        				int delay=(int)(timeStamp-reportTimeStamp);
        				long millis=0;
        				try{
        				
		    				millis=timeStamp;
        					millis+=timeZoneOffset*3600;
        					millis=millis*1000+theDay.getTime();
        					
        				
        					delay=delay/60;
        					Date theTime=new Date(millis);
    						SimpleDateFormat sdf= new SimpleDateFormat("yyyy MM dd HH:mm:ss");
        					String t=sdf.format(theTime);
        					// Characters 11 to 16 of "yyyy MM dd HH:mm:ss" are the HH:mm part.
        					t=t.substring(11, 16);
        					// arrivals within the hour are shown as minutes, later ones as HH:mm
        					if(delay<0)
        						continue;
        					else if(delay>=00 && delay<60)
    							t=""+delay;
        					// nyc keys carry an "MTA_" prefix so they match the stop ids used for
        					// that agency's index keys.
        					String key="";
            				if(agency.equals("nyc"))
            					key="MTA_"+stopId+"_"+direction;
            				else
			        			key=stopId+"_"+direction;
			        			
			        		// Groups entries per trip; a later update for the same trip and key
			        		// overwrites the earlier value.
			        		HashMap hm=(HashMap)stopTimeDelays.get(tripId);
			        		if(hm==null){
			        			HashMap theMap=new HashMap();
			        			theMap.put(key, t);
			        			stopTimeDelays.put(tripId, theMap);
			        		} else							
			        		 	hm.put(key, t);			        		

        				}   catch(Exception e){}
        			}		
				}
				} catch(Exception e){}
			}

		} catch(Exception e){e.printStackTrace();}
		return stopTimeDelays;
	}	
	
	/**
	 * Returns a map whose single key "x" holds stop key (stopId_direction) -> minutes between the
	 * earliest delayed scheduled arrival at that stop and the current agency-local time. Each JSON
	 * entity gives one trip's current stop, vehicle and delay. Scheduled stop times for all trips
	 * come from one fetchStopTimes request, and each trip contributes only the stops from its
	 * current stop onward. Also adds the vehicle ids to the stopTripIndex argument under agency
	 * code plus stop key.
	 */
	public static HashMap buildJsonTripDelays(String agencyLine,HashMap stopTripIndex, int timeZoneOffset	 ){
		String routeId=agencyLine.substring(3);
		String agency=agencyLine.substring(0, 3);
		
		
		HashMap myTripDelays=new HashMap();
		HashMap stopTimeDelays=new HashMap();			
		
		try{
			// Trips the server does not list for this agency line are dropped, which is how
			// entities are filtered by route here.
			HashMap tripDirections=fetchTripDirectionMap(agencyLine);
			JSONObject feed = awaitTripJson(agencyLine.substring(0, 3),10000);
			if(feed==null)
				return myTripDelays;

			JSONArray entityList=feed.getJSONArray("entity");

			
			
			// Stop key -> earliest HH:mm arrival across all trips processed so far.
			HashMap latestTripTimes=new HashMap();
			
			ArrayList all=new ArrayList();
			HashMap tripStopIndex=new HashMap();
					
			for(int i=0;i<entityList.length();i++){

				try{
	    			JSONObject trip_upate= entityList.getJSONObject(i).getJSONObject("trip_update");
	    			JSONObject trip= trip_upate.getJSONObject("trip");
	   				String tripId=trip.getString("trip_id");
	   				if(!tripDirections.containsKey(tripId))
	   					continue;	
	   				String vehicleId=trip_upate.getJSONObject("vehicle").get("id").toString();
	    			// stop_time_update is read as a single object; an entity where it is anything
	    			// else throws and is skipped.
	    			JSONObject stopTimeUpdate= trip_upate.getJSONObject("stop_time_update");
	    			String stopId=stopTimeUpdate.getString("stop_id");
	    			JSONObject arrival= stopTimeUpdate.getJSONObject("arrival");
	    			long timeStamp=arrival.getLong("time");
	    			int delay=arrival.getInt("delay");
	    			all.add(tripId);
	    			// Packed as stopId_delay_vehicleId and split on underscores below, with the
	    			// delay in seconds.
	    			tripStopIndex.put(tripId, stopId+"_"+delay+"_"+vehicleId);
	    		} catch(Exception e){continue;}

			}
			// One request for all kept trips; each value is "direction,record@record...", where a
			// record split on "*" has an HH:mm time in field 1 and the stop id in field 2.
			HashMap stopTimes=fetchStopTimes(all);
			
			// Iterates only trips that got a stop-times line; a trip missing from the response is
			// not used.
			Iterator tit=stopTimes.keySet().iterator();
			while(tit.hasNext()){
				String tripId=(String)tit.next();
				String[] arr=((String)tripStopIndex.get(tripId)).split("_");
				String stopId=arr[0];
				Integer delay=Integer.parseInt(arr[1]);
				String vehicleId=arr[2];
				arr=((String)stopTimes.get(tripId)).split(",");
				String direction=arr[0];
				String[] stopRecords=arr[1].split("@");
				
				String routeDirection=stopId+"_"+direction;
        		HashSet oneVehicles=(HashSet)stopTripIndex.get(agency+routeDirection);
        		if(oneVehicles==null){
        			HashSet newVehields=new HashSet();
        			newVehields.add(vehicleId);
        			stopTripIndex.put(agency+routeDirection,newVehields);
        		} else {
        			oneVehicles.add(vehicleId);
        		}
        		// from the vehicle's current stop on, keep the earliest delayed arrival per stop
        		boolean foundStop=false;
        		// Records are taken in travel order, so stops before the vehicle's current stop
        		// are skipped. Times compare as strings, which orders zero-padded HH:mm correctly.
        		for(int j=0;j<stopRecords.length;j++){
        			String[]stopArr=stopRecords[j].split("\\*");
        			String arrivalTime=stopArr[1];
        			// delay/60 truncates toward zero, so a 150-second delay passes 2 minutes and
        			// -90 seconds passes -1.
        			arrivalTime=BusDataImporter.addMinutes(arrivalTime, delay/60);	
        			String keyRouteDir=stopArr[2]+"_"+direction;
        			if(routeDirection.equals(keyRouteDir))
        				foundStop=true;
        			if(!foundStop)
        				continue;
        			String theTime=(String)latestTripTimes.get(keyRouteDir);
        			if(theTime==null||arrivalTime.compareTo(theTime)<0){
        				latestTripTimes.put(keyRouteDir, arrivalTime);
        			} else
        				continue;
        		}
	
				// Zone ids need an explicit sign, so 13 becomes "GMT+13" and -5 becomes "GMT-5".
				TimeZone tz= TimeZone.getTimeZone("GMT+"+timeZoneOffset);
				if(timeZoneOffset<0)
					tz=TimeZone.getTimeZone("GMT-"+(-timeZoneOffset));
				// This pass runs after every trip and recomputes all stops seen so far; the pass
				// after the last trip leaves values based on all trips.
				Iterator sit=latestTripTimes.keySet().iterator();
				while(sit.hasNext()){
					String stopKey=(String)sit.next();
					String latestTime=(String)latestTripTimes.get(stopKey);
		            Calendar calendar = Calendar.getInstance(tz);

		            // Current HH:mm in the agency zone; the date part below comes from the JVM's
		            // default zone.
		            String currentSimpleTime=String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY))+":"+String.format("%02d", calendar.get(Calendar.MINUTE));
		            Date currentDate=new Date();
		            String currentDay=String.format("%04d",currentDate.getYear()+1900)+"/"+String.format("%02d",currentDate.getMonth()+1)+"/"+String.format("%02d",currentDate.getDate());
		
					SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					// Both times are put on the same date and their minute difference is taken by
					// BusEstimateDownloader.minutesBetween; only non-negative results are stored,
					// as strings.
					int period=BusEstimateDownloader.minutesBetween(
							sdf.parse(currentDay+" "+latestTime+":"+"00"),						
		            		sdf.parse(currentDay+" "+currentSimpleTime+":00")
		            		);
					if(period>=0)
						stopTimeDelays.put(stopKey, period+"");
				}
			}
			myTripDelays.put("x", stopTimeDelays);

			return myTripDelays;
		} catch(Exception e){e.printStackTrace();}		
		return myTripDelays;
	}
	
	/**
	 * Sends all trip ids comma-joined in one request and maps the i-th response line to the i-th
	 * trip id, so it relies on the server answering in request order. Lines beyond the trip list
	 * throw, leaving the map with the lines already matched.
	 */
	public static HashMap fetchStopTimes(ArrayList trips){
		HashMap stopTimes=new HashMap();
		try{
			long t1=System.currentTimeMillis();
			StringBuilder sb=new StringBuilder();
			Iterator tite=trips.iterator();
			while(tite.hasNext()){
				String tripId=(String)tite.next();
				if(sb.toString().isEmpty()==false)
					sb.append(",");
				sb.append(tripId);
			}
			String query=buildUrl(ServerPool.current()+BusDataFetcher6.getHostPrefix()+"yy*getGTFSTripDirection"+BusDataFetcher6.getPathSuffix());
			// URLEncoder turns spaces into "+", so those are replaced by %20 for the query string.
			query+="?gettripid=stoptimes&tripid="+URLEncoder.encode(sb.toString()).replace("+", "%20");
			// The query variable is reused to hold the response text, or null.
			query=BusDataFetcher6.downloadWithLog(query,500,2500);
			if(debug)
				System.out.println(query);
			long t2=System.currentTimeMillis();
			// one response line per requested trip, in request order
			if(query!=null){
				String[] lines=query.split("\n");
				for(int i=0;i<lines.length;i++){
					lines[i].split(",");
					stopTimes.put((String)trips.get(i), lines[i]);
				}
			}
			long t3=System.currentTimeMillis();
			if(debug)
				System.out.println("Getting TRipStopTimes: "+(t2-t1)+" "+(t3-t1));
			return stopTimes;
		}   catch(Exception e){
			e.printStackTrace();
		}
		return stopTimes;
	}

	/**
	 * Polls the shared trip feed every 250 ms until it is non-null or the budget runs out; with
	 * 10000 that is at most 40 sleeps. Returns null at once when trip updates are disabled or the
	 * code is not in feedSources. An interruption ends the wait with whatever was read.
	 */
	public static GtfsRealtime.FeedMessage awaitTripFeed(String source,int milliseconds){
		
		FeedMessage ret=null;
		try{
			if(tripUpdatesEnabled==false)
				return null;
			
			boolean found=false;
			for(int i=0;i<feedSources.length;i+=3){
				if(source.equals(feedSources[i])){
					found=true;
					break;
				}
			}
			if(!found)
				return null;
			
			
			int r=0;
			int step=250;
			while(r<milliseconds){
				synchronized(feedLock){
					ret = tripUpdateFeed;
				}
				if(ret!=null)
					break;
				Thread.sleep(step);
				r+=step;
			}

			return ret;
		}  catch(Exception e){}	
		return ret;
	}
	
	/**
	 * Same polling as awaitTripFeed, but for the JSON trip feed used by wel.
	 */
	public static JSONObject awaitTripJson(String source,int milliseconds){
		JSONObject ret=null;
		try{
			if(tripUpdatesEnabled==false)
				return null;
			boolean found=false;
			for(int i=0;i<feedSources.length;i+=3){
				if(source.equals(feedSources[i])){
					found=true;
					break;
				}
			}
			if(!found)
				return null;

			int r=0;
			int step=250;
			while(r<milliseconds){
				synchronized(feedLock){
					ret = tripUpdateJson;
				}
				if(ret!=null)
					break;
				Thread.sleep(step);
				r+=step;
			}

			return ret;
		}  catch(Exception e){}	
		return ret;
	}
		
	/**
	 * Polls the JSON vehicle feed; the code is checked against vehicleFeedSources, which also
	 * lists nyc.
	 */
	public static JSONObject awaitVehicleJson(String source,int milliseconds){
		JSONObject ret=null;
		try{
			if(vehiclePositionsEnabled==false)
				return null;
			boolean found=false;
			for(int i=0;i<vehicleFeedSources.length;i+=3){
				if(source.equals(vehicleFeedSources[i])){
					found=true;
					break;
				}
			}
			if(!found)
				return null;
			
			int r=0;
			int step=250;
			while(r<milliseconds){
				synchronized(feedLock){
					ret = vehiclePositionJson;
				}
				if(ret!=null)
					break;
				Thread.sleep(step);
				r+=step;
			}
			return ret;
		}  catch(Exception e){}	
		return ret;
	}
	
	/**
	 * Polls the protobuf vehicle feed with the same 250 ms steps, checking the code against
	 * vehicleFeedSources.
	 */
	public static GtfsRealtime.FeedMessage awaitVehicleFeed(String source,int milliseconds){
		GtfsRealtime.FeedMessage ret=null;
		try{
			if(vehiclePositionsEnabled==false)
				return null;
			boolean found=false;
			for(int i=0;i<vehicleFeedSources.length;i+=3){
				if(source.equals(vehicleFeedSources[i])){
					found=true;
					break;
				}
			}
			if(!found)
				return null;
			
			
			int r=0;
			int step=250;
			while(r<milliseconds){
				synchronized(feedLock){
					ret = vehiclePositionFeed;
				}
				if(ret!=null)
					break;
				Thread.sleep(step);
				r+=step;
			}

			return ret;
		}  catch(Exception e){}	
		return ret;
	}	
	// same triple layout as feedSources, without a time zone entry
	public static String[] vehicleFeedSources={
	   "aus","1@https://data.texas.gov/download/eiei-9rpf/application%2Foctet-stream",null,
	   "ata","1@http://onebusaway.gatech.edu:8080/vehicle-positions",null,
	   "mtr","2@https://api.stm.info/pub/od/gtfs-rt/ic/v1/vehiclePositions@POST@apikey:STM_API_KEY",null,
	   "nyc","1@http://gtfsrt.prod.obanyc.com/vehiclePositions?key=MTA_BUSTIME_API_KEY",null,
	   "wel","2@https://api.opendata.metlink.org.nz/v1/gtfs-rt/vehiclepositions@GET@x-api-key:METLINK_API_KEY",null,
	};
	

	/**
	 * Returns the hour offset from the first feedSources entry matching the first three
	 * characters, e.g. "wel20" gives 13 and "aus7" gives -5; an agency not in feedSources, such as
	 * nyc, gives 0.
	 */
	public static int timeZoneOffset(String agencyLine){
		try{
			int ret=0;
			String agency=agencyLine.substring(0, 3);
			boolean isAgencyLine=false;
			int i;
			for(i=0;i<feedSources.length;i+=3){
				if(agency.equals(feedSources[i])){
					isAgencyLine=true;
					break;
				}
			}
			if(isAgencyLine)			
				ret=Integer.parseInt(feedSources[i+2]);

			return ret;
	}   catch(Exception e){}	
		return 0;
	}	
	public static InputStream openVehicleStream(String agencyLine ){
		if(vehiclePositionsEnabled==false)
			return null;
		return openFeedStream(vehicleFeedSources,agencyLine);
	}

	/**
	 * Refreshes the shared index through fetchVehicleLocations and returns that same static map,
	 * so the caller sees later clears and refills; the location list is discarded.
	 */
	public static HashMap getStopTripIndex(String agencyLine){		
		ArrayList bli=fetchVehicleLocations(agencyLine);
		return stopTripIndex;
	}
	
	/**
	 * Returns a BusLocationInfo for each vehicle on the route (all routes when the route part is
	 * empty) from the cached protobuf vehicle feed, waiting up to 10 seconds for it. Rebuilds
	 * stopTripIndex from each vehicle's current stop, and clears it first, before branching to
	 * wel.
	 */
	public static ArrayList fetchVehicleLocations(String agencyLine){
		ArrayList ret=new ArrayList();
		String agency=agencyLine.substring(0, 3);
		String route=agencyLine.substring(3);
		route=route.replace("MTA NYCT_", "");
		stopTripIndex.clear();
		
		// The JSON path clears the index and adds nothing, so entries buildJsonTripDelays put
		// there are lost if this runs afterwards.
		if(isWellingtonAgency(agencyLine)){
			return fetchJsonVehicleLocations(agencyLine);
		}
			
		try{

				HashMap currentTripDirections=null;
				FeedMessage fm=awaitVehicleFeed(agencyLine.substring(0, 3),10000);	
				if(fm==null)
					return ret;
				String prefix="";
				for (FeedEntity fe : (List<GtfsRealtime.FeedEntity>)fm.getEntityList()){	
					try{
						
						if(!fe.hasVehicle())
							continue;
						GtfsRealtime.VehiclePosition vp= fe.getVehicle();
						GtfsRealtime.TripDescriptor tripDescriptor=vp.getTrip();
						String routeId=tripDescriptor.getRouteId();
						if(route.equals("")==false && routeId.equals(route)==false)
							continue;
						
						String tripId=tripDescriptor.getTripId();
						GtfsRealtime.Position pos = vp.getPosition();
						double lat=pos.getLatitude();
						double lng=pos.getLongitude();
						double orientation=pos.getBearing();
						double speed=pos.getSpeed();
						String stopId=vp.getStopId();
						GtfsRealtime.VehicleDescriptor vehicledesc=vp.getVehicle();
						String vehicleId=vehicledesc.getLabel();
						
						String direction=null;
						
						
						// Falls back to the descriptor id when the vehicle has no label.
						if(vehicleId.isEmpty())
							vehicleId=vehicledesc.getId();
						prefix="";

						// For nyc, the text before the first underscore of the raw vehicle id,
						// plus the underscore, becomes part of the bus's route id.
						if(agency.equals("nyc")){
							prefix=vehicleId.split("_")[0]+"_";
						}
						
						vehicleId=vehicleId.replace("MTA NYCT_", "");
						vehicleId=vehicleId.replace("MTABC_", "");
						// compass bearing to counter-clockwise angle from east
						int  magnetDegree=(int)orientation;
						if(orientation!=0){
							// 450 minus the bearing, wrapped below 360: bearing 90 gives 0, 180
							// gives 270 and 270 gives 180. A bearing of exactly 0 is left at 0.
							magnetDegree=450-magnetDegree;
							if(magnetDegree>=360)
								magnetDegree-=360;
						}
						
			    		if(tripDescriptor.hasDirectionId()){
			    			direction=""+tripDescriptor.getDirectionId();
			    			
			    		} else{
			    			if(currentTripDirections==null)
			    				currentTripDirections=tripDirectionsFromFeed(agencyLine);
			    			direction=(String)currentTripDirections.get(tripId);
		    			
			    			if(direction==null)
			    				direction="0";
			    		}
			    		
			    		// A non-numeric direction throws and drops only this vehicle.
			    		int iDirection=Integer.parseInt(direction);
			    		BusLocationInfo theBus=new BusLocationInfo(vehicleId,lat,lng,iDirection,""+speed,""+magnetDegree,tripId);
			    		
						theBus.routeId=agencyLine.substring(0,3)+prefix+routeId;
			    		ret.add(theBus);

			    		// The key is the agency code plus the same stop key buildProtoTripDelays
			    		// uses, e.g. "nycMTA_" followed by stop and direction.
			    		if(stopId.isEmpty()==false && vehicleId!=null){
			    			String sn="";
			    			if(agencyLine.substring(0,3).equals("nyc"))
			    				sn=agencyLine.substring(0,3)+"MTA_"+stopId+"_"+iDirection;
			    			else
			    				sn=agencyLine.substring(0,3)+stopId+"_"+iDirection;
		    			
			    			HashSet vi=(HashSet)stopTripIndex.get(sn);
			    			if(vi==null){
			    				vi=new HashSet();
			    				vi.add(vehicleId);
			    				stopTripIndex.put(sn, vi);
			    			} else {
			    				vi.add(vehicleId);
			    			}
		    			}				    			
					} catch(Exception e){}	    				
				}		
		} catch(Exception e){e.printStackTrace();}		
		
		return ret;
	}
	
	/**
	 * JSON counterpart for wel: keeps only vehicles whose trip the server lists for this agency
	 * line, takes the direction from that list, reports speed 0 and uses the whole agency line as
	 * route id. It clears stopTripIndex but does not add to it.
	 */
	public static ArrayList fetchJsonVehicleLocations(String agencyLine){
		ArrayList ret=new ArrayList();
		String agency=agencyLine.substring(0, 3);
		String route=agencyLine.substring(3);
		route=route.replace("MTA NYCT_", "");
		stopTripIndex.clear();

		try{

			JSONObject feed = awaitVehicleJson(agencyLine.substring(0, 3),10000);
			if(feed==null)
				return ret;

			HashMap currentTripDirections=fetchTripDirectionMap(agencyLine);
			JSONArray entityList=feed.getJSONArray("entity");
						
			for(int i=0;i<entityList.length();i++){
				try{
	    			JSONObject vehicle= entityList.getJSONObject(i).getJSONObject("vehicle");
	
    				String tripId=vehicle.getJSONObject("trip").getString("trip_id");
    				
	    				if(!currentTripDirections.containsKey(tripId))
	    					continue;
	    				
   					double lat=vehicle.getJSONObject("position").getDouble("latitude");
   					double lng=vehicle.getJSONObject("position").getDouble("longitude");
   					// A position without a bearing throws and skips this vehicle.
   					double orientation=vehicle.getJSONObject("position").getDouble("bearing");
   					double speed=0;
   					String vehicleId=vehicle.getJSONObject("vehicle").getString("id");				
					int  magnetDegree=(int)orientation;
					
					if(orientation!=0){
						magnetDegree=450-magnetDegree;
						if(magnetDegree>=360)
							magnetDegree-=360;
					}
						
			    	String	direction=(String)currentTripDirections.get(tripId);
		    			
			    	if(direction==null)
			    		direction="0";						
			    		
			    	int iDirection=Integer.parseInt(direction);
			    	try{
				    		
			    		BusLocationInfo theBus=new BusLocationInfo(vehicleId,lat,lng,iDirection,""+speed,""+magnetDegree,tripId);
			    		theBus.routeId=agencyLine;
			    		ret.add(theBus);
		    	
			    	} catch(Exception e){
			    		
			    	}
				} catch(Exception e){}	
			}
			return ret;
		} catch(Exception e){e.printStackTrace();}		
		return ret;
	}
	
	// expands the marker tokens into an http URL
	private static String buildUrl(String u){
		String ht="ht";
		String tp="tp";
		String hp=ht+tp+"://";
		u=hp+u;
		u=u.replace("xx*", ".");	
		u=u.replace("yy*", "/");	
		u=u.replace("aa+", ".");	
		u=u.replace("bb-", ".");	
		u=u.replace("zz*","/");
		return u;
	}
	

	/**
	 * Collects direction ids from the cached trip feed for trips on the route, then asks the
	 * server once for all trips lacking one. Reads tripUpdateFeed without feedLock and compares
	 * the route part exactly as given; entities without a trip update have an empty route id and
	 * are skipped unless the route is empty.
	 */
	private static HashMap tripDirectionsFromFeed(String agencyLine){
		
		HashMap tripDirections=new HashMap();

		String route=agencyLine.substring(3);
		try{
			
			FeedMessage fm=tripUpdateFeed;
			if(fm==null)
				return tripDirections;
			HashSet themissing=new HashSet();
			for (FeedEntity fe : (List<GtfsRealtime.FeedEntity>)fm.getEntityList()){	
	    			TripUpdate tripUpdate= fe.getTripUpdate();
	    			TripDescriptor   trip= tripUpdate.getTrip();
	    			String thisRoute=trip.getRouteId();
	    			if(!route.equals(thisRoute)){
	    				continue;
	    			}
	    			String tripId=trip.getTripId();

	    			if(trip.hasDirectionId()){
	    				int direction=trip.getDirectionId();
	    				tripDirections.put(tripId,""+direction);
	    			} else
	    				themissing.add(tripId);
			}
			
			// No server call when every trip already carries a direction id.
			if(themissing.size()==0)
				return tripDirections;
			
			StringBuilder sb=new StringBuilder();
			ArrayList tl=new ArrayList();
			tl.addAll(themissing);
			Iterator tite=tl.iterator();
			while(tite.hasNext()){
				String tripId=(String)tite.next();
				if(sb.toString().isEmpty()==false)
					sb.append(",");
				sb.append(tripId);
			}
			fillTripDirections(tripDirections,agencyLine,sb.toString());
		} catch(Exception e){}	
		
		return tripDirections;
	}
	
	/**
	 * Asks the server for every trip of the agency line, one "tripId,direction" line each; the
	 * agency line goes into the query unencoded. A line without a comma throws and ends parsing,
	 * keeping the entries read so far.
	 */
	public static HashMap fetchTripDirectionMap(String agencyLine){		
		HashMap tripDirections=new HashMap();
		
		try{
			String route=agencyLine;
			long t1=System.currentTimeMillis();

			String query=buildUrl(ServerPool.current()+BusDataFetcher6.getHostPrefix()+"yy*getGTFSTripDirection"+BusDataFetcher6.getPathSuffix());
			query+="?routeid="+route+"&gettripid=1";
			query=BusDataFetcher6.downloadWithLog(query,500,2500);
			long t2=System.currentTimeMillis();
			if(query!=null){
				String[] lines=query.split("\n");
				for(int i=0;i<lines.length;i++){
					String[] arr=lines[i].split(",");
					tripDirections.put(arr[0], arr[1]);							
				}
			}
			long t3=System.currentTimeMillis();
			if(debug)
				System.out.println("Getting TRipDirection: "+(t2-t1)+" "+(t3-t1));
					
		}   catch(Exception e){
			e.printStackTrace();
		}
		return tripDirections;
	}
	
	/**
	 * The response must be exactly one character per requested trip; for example, trips "a,b,c"
	 * with the answer "011" give a=0, b=1 and c=1. Any other length leaves the map unchanged.
	 */
	public static void fillTripDirections(HashMap tripDirections, String agencyLine,String trips){
		
		try{
			String route=agencyLine;
			long t1=System.currentTimeMillis();

			String query=buildUrl(ServerPool.current()+BusDataFetcher6.getHostPrefix()+"yy*getGTFSTripDirection"+BusDataFetcher6.getPathSuffix());
			query+="?routeid="+route+"&tripid="+URLEncoder.encode(trips);
			query=BusDataFetcher6.downloadWithLog(query,500,2500);
			long t2=System.currentTimeMillis();
			// the response holds one direction character per requested trip
			if(query!=null){
				String[] ta=trips.split(",");
				if(ta.length==query.length()){
					for(int i=0;i<ta.length;i++){
						String key=ta[i];
						String value=query.substring(i,i+1);
						tripDirections.put(key,value);
					}
				}
			}
			long t3=System.currentTimeMillis();
			if(debug)
				System.out.println("Getting TRipDirection: "+(t2-t1)+" "+(t3-t1));
					
		}   catch(Exception e){e.printStackTrace();}
	}
	
	/**
	 * Loads the wel database, starts the download thread with 10 as its minutes argument, then
	 * prints the trip delays and the stop index 100 times before requesting a stop.
	 */
	public static void benchmark(){
		TransitFeedFetcher tff;

		tff=new TransitFeedFetcher();
		ReadBusInfoDB.initialize("citydb/buswellington","Zh_tw");						
		// Passes the bare code because start2 compares the whole string with the agency codes.
		tff.start2("wel",10);	
		int timeoffset=timeZoneOffset("wel20");
		for(int i=0;i<100;i++){
		
			debug=true;
			HashMap stopTimeDelays=new HashMap();						
			String agencyLine="wel20";
			HashMap  hm=buildProtoTripDelays(agencyLine,stopTripIndex,timeoffset	);
			System.out.println(hm);

			HashMap stopTripIndex=getStopTripIndex(agencyLine);	
			System.out.println(stopTripIndex);
		}
		tff.stop();
	}
	
	public static void main(String[] args){
		benchmark();
		debug=true;
		HashMap stopTimeDelays=new HashMap();
		int timeoffset=timeZoneOffset("wel20");
		HashMap  hm=buildProtoTripDelays("wel20",stopTripIndex,timeoffset);
		System.out.println(hm);
		System.out.println(stopTripIndex);
	}	

	public boolean running=false;
	
	/**
	 * Compares the whole argument with the agency codes, so it needs a bare code such as "wel". A
	 * code absent from a list turns off that feed kind for the whole process, and start2 only ever
	 * clears these flags. It then starts a ScheduledDownloadThread with this instance.
	 */
	public void start2(String agencyLine, int minutes){
		boolean isAgencyLine=false;
		for(int i=0;i<feedSources.length;i+=3){
			if(agencyLine.equals(feedSources[i])){
				isAgencyLine=true;
				break;
			}
		}
		if(isAgencyLine==false)
			tripUpdatesEnabled=false;
		
		isAgencyLine=false;
		for(int i=0;i<vehicleFeedSources.length;i+=3){
			if(agencyLine.equals(vehicleFeedSources[i])){
				isAgencyLine=true;
				break;
			}
		}
		if(isAgencyLine==false)
			vehiclePositionsEnabled=false;
		(new ScheduledDownloadThread(this,agencyLine,minutes)).start();
	}
	
	boolean stopRequested=false;
	/**
	 * Only sets stopRequested; it neither waits for nor interrupts the download thread.
	 */
	public void stop(){
		try{
			stopRequested=true;
		}   catch(Exception e){}		
	}
	
	/**
	 * Fetches and parses the vehicle feed for the agency and publishes it under feedLock,
	 * replacing the previous one; when the open fails it returns and the old feed stays. wel is
	 * read as UTF-8 JSON text, and the others as binary protobuf, or from the debug text file when
	 * readFromFile is set.
	 */
	public void loadVehicleFeed(String agencyLine){
		InputStream is=null;
		try{			
			long t1=System.currentTimeMillis();
			if(this.isWellingtonAgency(agencyLine)){
				is=openVehicleStream(agencyLine);
	    		if(is==null)
	    			return ;
	    		String content=this.readStreamToString(is);
				if(debug&&readFromFile==false&&content!=null)
					FileUtil.writeFile(vehicleUpdateFileName,content);
	    		JSONObject json=new JSONObject(content);
	    			
	    		synchronized(feedLock){
	    			vehiclePositionJson=json;
	    		}
			} else{
				FeedMessage feed = null;
				if(readFromFile==true){
	    			String s=FileUtil.read(vehicleUpdateFileName,"UTF-8");
	    			FeedMessage.Builder builder = FeedMessage.newBuilder();
	    			TextFormat.getParser().merge(s, builder);
	    			feed=builder.build();
	    		} else{
	    			is=openVehicleStream(agencyLine);
	          		if(is==null)
	        			return ;
	
	    			feed=FeedMessage.parseFrom(is);
		    				
	    		}
	    		// Written in protobuf text format, which is what the readFromFile branch parses
	    		// back.
	    		if(debug&&readFromFile==false&&feed!=null)
					FileUtil.writeFile(vehicleUpdateFileName,feed.toString());
		    	
				long t2=System.currentTimeMillis();
				if(this.debug)
					System.out.println("Getting feed: "+(t2-t1));
				
				synchronized(feedLock){
					this.vehiclePositionFeed=feed;
				}							
			}
			
		}   catch(Exception e)	{
			e.printStackTrace();
		} finally{
			// Closes the network stream on every path, including parse failures.
			try{
				if(is!=null)
					is.close();
			}   catch(Exception e){}	
		}
	}
	
	/**
	 * Same flow as loadVehicleFeed but for trip updates; for wel a failed read stores null, so
	 * awaitTripJson waits again.
	 */
	public void loadTripFeed(String agencyLine){
		InputStream is=null;
		try{			
			long t1=System.currentTimeMillis();
			
			if(this.isWellingtonAgency(agencyLine)){
				is=openTripUpdateStream(agencyLine);
	    		if(is==null)
	    			return ;
	    		String content=this.readStreamToString(is);
				if(debug&&readFromFile==false&&content!=null)
					FileUtil.writeFile(tripUpdateFileName,content);
				JSONObject json=null;
				if(content!=null)
					json=new JSONObject(content);

				synchronized(feedLock){
					tripUpdateJson=json;
				}
			} else{
				FeedMessage feed=null;
				if(readFromFile==true){
		    		String s=FileUtil.read(tripUpdateFileName,"UTF-8");
	
					FeedMessage.Builder builder = FeedMessage.newBuilder();
					TextFormat.getParser().merge(s, builder);
					feed=builder.build();
			
				} else{
					is=openTripUpdateStream(agencyLine);
	          		if(is==null)
	        			return ;
	    			feed=FeedMessage.parseFrom(is);
	    				
	    		}
	    		if(debug&&readFromFile==false&&feed!=null)
					FileUtil.writeFile(tripUpdateFileName,feed.toString());
		    	
				long t2=System.currentTimeMillis();
				if(this.debug)
					System.out.println("Getting feed: "+(t2-t1));
				synchronized(feedLock){
					this.tripUpdateFeed=feed;
				}				
			}
			
		}   catch(Exception e)	{
			e.printStackTrace();
		} finally{
			try{
				if(is!=null)
					is.close();
			}   catch(Exception e){}	
		}
	
	}

 	/**
 	 * Reads the whole stream in 8 KB chunks until read reports no bytes and decodes it as UTF-8;
 	 * any error gives null. The stream is left open for the caller.
 	 */
 	public static String readStreamToString(InputStream is){
    	String ret=null;
    	try{
    		int nRead;
    		byte[] data = new byte[8 * 1024];
    		ByteArrayOutputStream baos=new ByteArrayOutputStream();
    		while((nRead = is.read(data, 0, data.length)) > 0){
    			baos.write(data, 0, nRead);
    		}
    		data=baos.toByteArray();
    		ret= new String(data,"UTF-8");
    		baos.close();	    		
    	}   catch(Exception e){}	
    	return ret;
    }
 	
 	/**
 	 * Returns the type field ("1" or "2") of the first entry for the agency, or null when there is
 	 * none or the line is shorter than three characters.
 	 */
 	public static String feedType(String[] feedSources,String agencyLine){
 		try{
 			String agency=agencyLine.substring(0, 3);
 			for(int i=0;i<feedSources.length;i+=3){
 				String source=feedSources[i];
 				if(!source.equals(agency))
 					continue;
 				return feedSources[i+1].split("@")[0];			
 			}
 		} catch(Exception e){}	
 		return null;
 		}
 	
 		
 
}
