/*
 * Fetches upcoming departures for a route at a stop from the Tisseo web API and turns up to three
 * of them into an HTML summary stored through EstimateTimeInfo. fetchEstimates splits a
 * "line&stop&direction" key and hands routes whose network is outside a fixed set to
 * BusScheduleService. For the rest it builds the stops_schedules URL with a key from nextApiKey
 * and calls loadDepartures. loadDepartures reuses a static 30-second cache per line and stop, or
 * downloads and caches the response. It then filters departures by line short name and, where the
 * stop is served in both directions, by destination. Afterwards updateStatus marks the key done in
 * a caller-shared map under the caller's lock.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TisseoDepartureLoader{
	/**
	 * Cleared at the start of each loadDepartures call; set true on its successful path or when
	 * reading departures throws a JSONException, and left false on every other failure.
	 */
	public boolean httpDownloadOk=false;
	public boolean verbose=false;
	/**
	 * Pool that nextApiKey picks from; setApiKeys replaces the whole array.
	 */
	public static String[] apiKeys= {
			  "YOUR_TISSEO_API_KEY"
			};
		/**
		 * When true, nextApiKey cycles through apiKeys in order using rotationIndex instead of
		 * picking one at random.
		 */
		public static boolean roundRobin = false;
		
		/**
		 * Picks index floor(length × random); for example, 3 keys and a random 0.7 give 2.1 and
		 * index 2, and the bound check covers the top edge. Locking on the class keeps the reads
		 * and increments of rotationIndex from interleaving across threads.
		 */
		public static String nextApiKey() {
		synchronized(TisseoDepartureLoader.class) {
			int targetIdx = 0;
			double iTmp = (double)apiKeys.length;
			
			double dTmp = Math.random();
			try{
				targetIdx =  (int)(iTmp*dTmp);
				if(targetIdx>=iTmp) {
					targetIdx = 0;
				}
			}catch(Throwable t) {
				
			}finally {
				// Round-robin overrides the random pick: with 3 keys, successive calls return
				// indexes 0, 1, 2, 0, as rotationIndex wraps to 0 on reaching the length.
				if(roundRobin) {
					targetIdx = rotationIndex;
					rotationIndex++;
					if(rotationIndex == apiKeys.length) {
						rotationIndex = 0;
					}
				}				
				return apiKeys[targetIdx];	
			}
		}	
	}

	/**
	 * Splits the raw offset into hours and leftover minutes: +5:30 gives 5 and 30, "(GMT+5:30)
	 * id"; -3:30 gives -3 and |-210 - (-180)| = 30, "(GMT-3:30) id"; zero offset gives "(GMT0:00)
	 * id".
	 */
	private static String formatTimeZone(TimeZone timeZone){
	  long hours = TimeUnit.MILLISECONDS.toHours(timeZone.getRawOffset());
	  long minutes = Math.abs(TimeUnit.MILLISECONDS.toMinutes(timeZone.getRawOffset())
									  - TimeUnit.HOURS.toMinutes(hours));
	  
	  return hours > 0? String.format("(GMT+%d:%02d) %s", hours, minutes, timeZone.getID()):
			  String.format("(GMT%d:%02d) %s", hours, minutes, timeZone.getID());
	}
	
	public static final String byteOrderMark = "\uFEFF";
	
	
	public static int maxResults = 500 ;
    private final static String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Safari/537.36";
	/**
	 * Next index for round-robin selection, shared by every caller of nextApiKey.
	 */
	public static int rotationIndex=0;
	
	/**
	 * Splits on commas without trimming, so a space after a comma stays in the next key; a null
	 * argument throws inside the try and leaves the keys unchanged.
	 */
	public static void setApiKeys(String tisseoAPIs){
		try{
			String[] apis = tisseoAPIs.split(",");
			if(apis.length>0){
				apiKeys = new String[apis.length];
				for(int i=0;i<apis.length;i++){
					apiKeys[i]=apis[i];
				}
			}
		} catch(Exception ex){}
	}
	

	/**
	 * Demo that prints minutes until a fixed Paris time, loads the city data, and fetches one
	 * sample key with an empty status map, so updateStatus finds nothing to mark.
	 */
	public static void main(String[] args){
		double nSecondsDiff = secondsUntil("2019-06-26 03:00");
		System.out.println(nSecondsDiff/60);
		
		TisseoDepartureLoader bus = new TisseoDepartureLoader();
		
		
		ReadBusInfoDB.initialize("citydb/bustoulouse", "en");
		buildStopList();
		bus.fetchEstimates("tou11821949021891621&tou3377699720882922&tou3377699720882922_0", new HashMap(), new Object());
		EstimateTimeInfo.printEstimateTime();
		
		
	}
	
	/**
	 * Reads the text as "yyyy-MM-dd HH:mm" Paris wall-clock time and returns whole seconds from
	 * now, negative once passed; a target 90.5 s away gives 90 because long division truncates. A
	 * parse failure returns 0.
	 */
	public static long secondsUntil(String targetTime) {
		long nSeconds = 0;
		try{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			sdf.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));			
			Date targetDate = sdf.parse(targetTime);
			long nowMillies = new Date().getTime();
			nSeconds = (targetDate.getTime()-nowMillies)/1000;
		} catch(Exception ex){}
		
		return nSeconds;
	}
	
	public static void printDemoDates() {
		try{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			Date targetDate = sdf.parse("2019-06-23T21:05:00Z");
			targetDate.setTime(targetDate.getTime()+10*60*60*1000);

			int day = targetDate.getDate();
			int month = targetDate.getMonth();
			
			Date date = new Date(targetDate.getTime());
			int month2 = month;
			int day2 = date.getDate();
			System.out.println(date.toString());
			Calendar calTmp = Calendar.getInstance();
			calTmp.setTimeZone(TimeZone.getTimeZone("Australia/Sydney"));			
			int iDate = calTmp.get(Calendar.DAY_OF_MONTH);
			int iMonth = calTmp.get(Calendar.MONTH);
			int iHour = calTmp.get(Calendar.HOUR_OF_DAY);
		} catch(Exception ex){}		
	}

	/**
	 * Takes characters 11 to 15, the HH:mm after a ten-character date and one separator; text
	 * shorter than 16 characters gives an empty string.
	 */
	public static String extractTime(String dateTime) {
		String time = "";
		try{
			time = dateTime.substring(11, 16);
		} catch (Exception ex){}
		return time;
	}	
	
	/**
	 * Joins the stop location ids of one sample route, each without its first three characters,
	 * into a comma-separated string, then prints the stored estimates.
	 */
	public static void buildStopList() {
		TisseoDepartureLoader bus = new TisseoDepartureLoader();
		
		String routeId = "tou11821949021891621";
		RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
		ArrayList stopInfos = ReadStopInfo.getStopInfoByRouteId(routeId);
		
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<stopInfos.size();i++){
			StopInfo sInfo = (StopInfo)stopInfos.get(i);
			String stopId = sInfo.stopId;
			String stopLocationId = sInfo.stopLocationId;
			// A comma goes only between entries, never before the first.
			if(!sb.toString().isEmpty()){
				sb.append(",");
			}
					sb.append(stopLocationId.substring(3));
		}
		
		String lineId = routeInfo.routeId.substring(3);
		String stopIds_tou = sb.toString();

		String tisseoKey = nextApiKey();
		
		EstimateTimeInfo.printEstimateTime();
	}	

	/**
	 * Prints every time zone id the JVM knows in formatTimeZone form, then the total count.
	 */
	public static void printTimeZones() {
		String[] ids = TimeZone.getAvailableIDs();
	    for (String id : ids) {
			System.out.println(formatTimeZone(TimeZone.getTimeZone(id)));
	    }
	    System.out.println("\nTotal TimeZone ID " + ids.length);
	}
	
	
	/**
	 * Decides whether a departure heads the way the key's direction suffix says. It compares the
	 * departure's destination, by character-count similarity, with the route's destination and
	 * departure names.
	 */
	public boolean matchesDirection(RouteInfo routeInfo, String key, String destination) {
		try{
			 
			HashMap mapTo = Util.stringCount(routeInfo.destination.toLowerCase());
			HashMap mapFrom = Util.stringCount(routeInfo.departure.toLowerCase());
			HashMap mapActualTo = Util.stringCount(destination.toLowerCase());
			double s1 = Util.stringSimilarity(mapTo, mapActualTo);
			double s2 = Util.stringSimilarity(mapFrom, mapActualTo);
			// Ties go to "1": the destination must be strictly closer to the route's destination
			// than to its departure to count as direction 0.
			String sRet = s1>s2?"0":"1";
			return key.split("_")[1].equals(sRet);
		} catch (Exception ex){}
		
		// Any failure, such as a direction without "_" or missing route names, accepts the
		// departure rather than dropping it.
		return true;
	}
	
	
	
	

	/**
	 * The key holds full prefixed line and stop ids plus direction, and its third part overrides
	 * the direction argument; cityCode is not read. Returns true only after writing an estimate
	 * entry. Returns false when nothing was fetched or parsed, or on any exception.
	 */
	public boolean loadDepartures(String key,String cityCode,String targetUrl,String direction){
		httpDownloadOk=false;
		try{
			ReadBusInfoDB.log("Download RouteIdStopId: " + key);
			String[] busIdStops=key.split("&");
			String lineId=busIdStops[0];
			String stopPointId=busIdStops[1];
			direction = busIdStops[2];
						
			ArrayList stopInfos=ReadStopInfo.getStopInfoByRouteId(lineId);
			// Each goBack value, 0 and 1, is counted at most once because of the inner break, so a
			// count of 2 means the stop lies on both directions of the line.
			int sameGobackCount = 0;
			String[] goBacks = {"0","1"};
			for(int i=0;i<2;i++) {
				String goBack = goBacks[i];
				for(int j=0;j<stopInfos.size();j++) {
					StopInfo sInfo = (StopInfo)stopInfos.get(j);
					if(sInfo.goBack.equals(goBack) && sInfo.stopLocationId.equals(stopPointId)) {
						sameGobackCount++;
						break;
					}					
				}
			}
			boolean bMergedRoute = sameGobackCount>=2;
			
			JSONArray nextBuses=null;
			boolean bSucc=false;
			String cacheKey = lineId + "&" + stopPointId;
			Date cachedTime = (Date)cacheTimes.get(cacheKey);
			// A hit needs an entry under "line&stop" stored less than 30,000 ms ago; a result
			// cached 12 s earlier is reused with no request.
			if(useCache && (cachedTime!=null) && ((new Date().getTime() - cachedTime.getTime())<30*1000)) {
				bSucc=true;
				ReadBusInfoDB.log("Use Cache: " + stopPointId);
				nextBuses = (JSONArray)cacheResults.get(cacheKey); 
			}
			
			if(!bSucc){
				// hide the API key in logged URLs
				String maskedUrl = targetUrl.replaceAll("([?&]key=)[^&]*", "$1***");
				if(verbose) {
					System.out.println("[BUS] Downloading ...." + maskedUrl);													
				}
				ReadBusInfoDB.log("Downloading..." + maskedUrl);
				URL	url=new URL(targetUrl);
				HttpsURLConnection httpsURLConnection=(HttpsURLConnection)url.openConnection();			
				
				
				httpsURLConnection.setRequestMethod("GET");
				httpsURLConnection.setRequestProperty("accept","application/json");						
				httpsURLConnection.setRequestProperty("User-Agent", userAgent);				
				
				// Any status other than 200 leaves nextBuses null, so the method returns false
				// below and nothing is cached.
				int responseCode = httpsURLConnection.getResponseCode();
				    
				if(responseCode==200){
					InputStream inputStream=httpsURLConnection.getInputStream();
					InputStreamReader inputStreamReader=new InputStreamReader(inputStream);			
					BufferedReader bufferedReader=new BufferedReader(inputStreamReader);			
							
					StringBuilder stringBuilder=new StringBuilder();
							
					String line;		
					// readLine drops line breaks, so the body is joined into one line before JSON
					// parsing.
					while((line=bufferedReader.readLine())!=null){			
						stringBuilder.append(line);			
					}			
								
					bufferedReader.close();			
					inputStreamReader.close();
					inputStream.close();
					
					if(verbose) {
						System.out.println(stringBuilder.toString());
					}
					ReadBusInfoDB.log(stringBuilder.toString());
					// A body without departures.departure leaves nextBuses null instead of failing
					// the method here.
					try{
						JSONObject jsonObject = new JSONObject(stringBuilder.toString());
						
						nextBuses = jsonObject.getJSONObject("departures").getJSONArray("departure");
					}catch(Exception ex) {
						
					}
					
					// Only parsed arrays are cached, so a bad response leads to a fresh request on
					// the next call.
					if(nextBuses!=null) {
						cacheTimes.put(cacheKey, new Date());
						cacheResults.put(cacheKey, nextBuses);
					}					
				}else{		
					if(verbose) {
						System.out.println("No file to download. Server replied HTTP code: " + responseCode);		
					}
				}
				httpsURLConnection.disconnect();		
			}
			
			if(nextBuses==null) return false;
											
			RouteInfo routeInfo=ReadBusInfoDB.getRouteInfo(lineId);
			if(nextBuses!=null){
				// counter counts accepted departures, and the loop stops after three.
				int counter = 0;
				String firstTimePlan="";
				String shortName="";
				StringBuilder sb = new StringBuilder();
				int iFirstMinutes = -1;
				
				String dstHead = "";
				
				boolean print_destName = true;
				
				// With no route record, shortName stays empty and only departures with an empty
				// line short name match.
				if(routeInfo!=null) {
					shortName = routeInfo.name;
				}					
				
				if(nextBuses!=null){					
					try{
						for(int i=0;i<nextBuses.length() && counter<3;i++) {
							
							JSONObject childrenObject  =nextBuses.getJSONObject(i);
							String lineName = childrenObject.getJSONObject("line").getString("shortName");
							// A stop may list other lines, so only departures whose short name
							// equals the route's name are used.
							if(shortName.equals(lineName)) {
								if(verbose) {
									System.out.println(childrenObject);
								}
								
								JSONArray destJSON = childrenObject.getJSONArray("destination");
								String destNm = destJSON.getJSONObject(0).getString("name");
								String destName = destNm;
								boolean bCheckDirOk = true;
								// Direction is checked only at stops on both directions, and only
								// when a destination name is present.
								if(bMergedRoute && !destNm.isEmpty()) {
									bCheckDirOk = matchesDirection(routeInfo, direction, destName);
								}
								
								if(bCheckDirOk) {
									String realTimeStr = childrenObject.getString("realTime");
									// A realTime value containing "no", in any case, marks the
									// departure as scheduled only.
									boolean bRealTime = !(realTimeStr.toLowerCase().contains("no"));								
									if(print_destName) {
										print_destName=false;										
										// On the first accepted departure, an entry with null
										// texts and -1 minutes is written; the full entry is
										// inserted after the loop.
										EstimateTimeInfo.insertSingaporeEstimateTime(lineId, direction, null, null, null, -1, null);
									}	
									
									String arrivalTime = "";
									// -3 stays if dateTime is missing, and -98 marks
									// scheduled-only or past departures; both take the
									// planned-time branch.
									int minute = -3;
									try{
										String dateTime = childrenObject.getString("dateTime");
										// minute holds the seconds returned by secondsUntil; the
										// display converts them to minutes below.
										minute = (int)secondsUntil(dateTime);
										if((!bRealTime) || (minute<0)) {
											minute = -98;
										}
										
										arrivalTime = extractTime(dateTime);
									} catch (Exception ex) {
										
									}
									
									String nextBuses_time="";
									// Negative values show only the planned clock time, or nothing
									// when dateTime could not be read.
									if (minute < 0) {
										String buildPrefix ="";
										// Only the first line carries the "To destination"
										// heading.
										if(counter == 0) {
											buildPrefix = "To " + destName + "<br>";
										}
										
										if(!arrivalTime.isEmpty()) {
											if(counter == 0)
											  nextBuses_time = buildPrefix + "● <b><font color=\"#0000aa\">" + "Planned depart at: " + arrivalTime + "</font></b>";	
											else
											  nextBuses_time= buildPrefix + "● next" + (counter + 1) + ": <b><font color=\"#0000aa\">" + "Planned depart at: " + arrivalTime + "</font></b>";
										}									
										
									} else {
										String buildPrefix ="";
										if(counter == 0) {
											buildPrefix = "To " + destName + "<br>";
										}
										
										// 60 seconds or less shows "<1 min"; otherwise seconds
										// round to minutes, so 150 s gives round(2.5) = 3 min.
										if (minute <= 60) {
											nextBuses_time = buildPrefix + "● <b><font color=\"#0000aa\">" + "&lt;1 min" + "</font></b>";
										} else if (counter == 0) {
											nextBuses_time = buildPrefix + "● <b><font color=\"#0000aa\">" + Math.round(minute / 60.0) + " min" + "</font></b>";
										} else {
											nextBuses_time = buildPrefix + "● next" + (counter + 1) + ": <b><font color=\"#0000aa\">" + Math.round(minute / 60.0) + " min" + "</font></b>";
										}	
										if(!arrivalTime.isEmpty()) {
										  nextBuses_time = (nextBuses_time + " (" + "" + "Depart at: " + arrivalTime + ")");
										}
									}						
									// The first accepted departure supplies the entry's headline
									// time and seconds value.
									if(counter==0) {
										firstTimePlan = arrivalTime;
										iFirstMinutes = minute; 
										dstHead = "";
									}
									
									if (!sb.toString().isEmpty()) {
										sb.append("<br>");
									}
									sb.append(nextBuses_time);
									counter++;
								}								
							}							
						}
					}catch(JSONException e){
						// A JSONException while reading departures marks the download done but
						// returns false, skipping the final insert.
						httpDownloadOk=true;
						return false;		
					}
					catch(Exception e){
						return false;
					}
					
					// One entry holds up to three departures as HTML lines joined by <br>. If none
					// matched, the text is empty and the minutes stay -1.
					EstimateTimeInfo.insertSingaporeEstimateTime(lineId, direction, dstHead, firstTimePlan, firstTimePlan, iFirstMinutes, sb.toString());					
				}
			}
		}catch(MalformedURLException ex){
			return false;
		}
		catch(IOException ex){
			return false;
		}catch(JSONException ex){
			return false;
		}
		catch(Exception ex){
			return false;
		}
		
		// Reached only after the entry above was inserted.
		httpDownloadOk=true;		
		return true;
	}
	
	/**
	 * Static, so cached responses are shared by every instance and thread; both maps are keyed
	 * "line&stop".
	 */
	static HashMap cacheTimes = new HashMap();
	static HashMap cacheResults = new HashMap();
	/**
	 * When false, every call sends a request, though fresh results are still stored.
	 */
	static boolean useCache = true;
	/**
	 * Set on each fetchEstimates call and read by updateStatus.
	 */
	HashMap statusMap;
	Object lock;
	
	/**
	 * Returns false with no request unless the key splits into exactly three parts. Only the URL's
	 * stop id loses its first three characters; loadDepartures still gets the full key, whose
	 * prefixed ids match the stop records.
	 */
	public boolean fetchEstimates(String key,HashMap statusMap, Object lock){
		this.statusMap = statusMap;
		this.lock = lock;
		
		boolean bRet=false;
		String[] keys=key.split("&");
		if(keys.length!=3)
			return false;
			String busLineNo=keys[0];
			String stopPointId=keys[1].substring(3);
			String direction = keys[2];
			
			// The line's three-character prefix, passed on but not read by loadDepartures.
			String cityCode=busLineNo.substring(0,3);
			
			
			String url = "";
						
			RouteInfo routeInfo=ReadBusInfoDB.getRouteInfo(busLineNo);															
			try{
				// The network is the company name up to the first "#". Routes not on "bus" (any
				// case), 700, 712 or 714 are refreshed by BusScheduleService with 3 passed in, and
				// return its result without touching the status map.
				String routeNetwork = routeInfo.getCompanyName().split("#")[0];
				String rn = routeNetwork;
				if(!(rn.toLowerCase().equals("bus") || rn.equals("700") || rn.equals("712") || rn.equals("714"))){
					BusScheduleService scheduleService = new BusScheduleService();
					scheduleService.debug = verbose;
					if(scheduleService.refreshRouteSchedules(busLineNo, statusMap, lock,3))
						return true;
					return false;
				}
			} catch (Exception ex){}			
			
			// A failure while choosing the network, such as a missing company name, falls through
			// to the Tisseo request.
			String lineId = routeInfo.routeId.substring(3);
			String newKey = TisseoDepartureLoader.nextApiKey();
			// The version string from BusDataImporter sits right after the path, before ".json".
			url = "https://api.tisseo.fr/v1/stops_schedules" + BusDataImporter.getVersion() + ".json?stopPointId="+stopPointId+"&lineId="+lineId+"&key=" + newKey;
			
			bRet = loadDepartures(key,cityCode,url,direction);							
			// Status is marked whether or not the download succeeded.
			if(this.statusMap!=null && this.lock!=null) {
				updateStatus(key);
			}
			
			return bRet;
		
	}
	
	/**
	 * Sets 1 only for keys the caller already put in the map, and ignores unknown keys. It holds
	 * the caller's lock object, so it serializes with other code locking the same object.
	 */
	public void updateStatus(String key) {
		synchronized(lock) {
			Integer val = (Integer)statusMap.get(key);
			
			if(val != null) {
				statusMap.put(key, 1);
			}
		}
	}
	
	String cityPrefix = "sin";
	HashMap routeCache = new HashMap();
	HashMap stopCache = new HashMap();
	HashMap scheduleCache = new HashMap();

	HashMap estimateCache = new HashMap();
	public String statusMessage = "";
	
}
