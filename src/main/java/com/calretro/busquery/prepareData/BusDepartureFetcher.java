/*
 * Fetches live bus departures for one stop from a transit departure-monitor web API, keeps only
 * those of the requested route and direction, and stores up to three of them as HTML text through
 * EstimateTimeInfo. fetchStopEstimates parses a "route&stop&direction" pattern and either hands
 * routes of certain operator codes to BusScheduleService or calls fetchDepartures, which reuses a
 * per-stop response cached for 30 seconds in static maps shared by every instance. Requests are
 * signed with keys picked from static arrays, either at random or round-robin under the class
 * lock. ReadBusInfoDB must be initialized first, as main does. A traffic-camera lookup and a raw
 * departure download share the same HTTP steps.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusDepartureFetcher {
	/**
	 * Primary keys, sent by getNearbyCameras and fetchRawDepartures; setApiKeys replaces the whole
	 * array.
	 */
	public static String apiKeys[] = 
	{
		"YOUR_API_KEY"
	};
	
	/**
	 * Keys for departure-monitor requests in fetchDepartures; setSecondaryApiKeys replaces the
	 * whole array.
	 */
	public static String secondaryApiKeys[] = 
	{
		"YOUR_SECONDARY_API_KEY"
	};
	
	public static int requestLimit = 500;
	/**
	 * Next round-robin position. getApiKey and getSecondaryApiKey both use it.
	 */
	public static int keyIndex = 0;
	/**
	 * When true, both key getters use round-robin instead of a random index.
	 */
	public static boolean rotateKeys = false;
	private final static String USER_AGENT = "Mozilla/5.0";
	public static final String byteOrderMark = "\uFEFF";
	/**
	 * Cleared when fetchDepartures starts. Set again on success, and also when a JSON exception
	 * ends the run.
	 */
	public boolean lastSuccess = false;
	public boolean debug = false;
	String transportMode = "sin";
	HashMap routeCache = new HashMap();
	HashMap stopCache = new HashMap();
	HashMap estimateCache = new HashMap();
	HashMap nameCache = new HashMap();
	public String lastResponse = "";
	
	/**
	 * Returns a random key, or the key at keyIndex when rotateKeys is set. The class lock keeps
	 * keyIndex from being read and advanced by two threads at once.
	 */
	public static String getApiKey() 
	{
		synchronized (BusDepartureFetcher.class) 
		{
			int i;
			int count = apiKeys.length;
			
			i = (int)(Math.random() * (double)count);
			// Math.random() is below 1, so i is at most count - 1 and this only guards the cast.
			if (i >= count) i = 0;
			if (rotateKeys) 
			{
				// Takes the current index and then advances it, wrapping to 0 once it reaches the
				// array length; with 3 keys it yields 0, 1, 2, 0.
				i = keyIndex++;
				if (keyIndex == count) keyIndex = 0;
			}
			return apiKeys[i];
		}
	}
	 
	/**
	 * Splits a comma-separated list into the primary key array. Parts are kept as is, so "a, b"
	 * stores " b" with its leading space. A null list throws inside the try and leaves the keys
	 * unchanged.
	 */
	public static void setApiKeys(String keyList)
	{
		try
		{
			String arr[] = keyList.split(",");
			// split never returns an empty array for a non-null string ("" gives [""]), so this
			// check always passes.
			if (arr.length > 0)
			{
				apiKeys = new String[arr.length];
				for (int i = 0; i < arr.length; i++) 
				{
					apiKeys[i] = arr[i];
				}
			}
		}
		catch (Exception e) {}
	}
	
	/**
	 * Debug entry point. It prints a time, loads the city database, fetches one sample pattern and
	 * prints the stored estimates.
	 */
	public static void main(String args[])
	{
		printTimeZoneInfo();
		
		BusDepartureFetcher fetcher = new BusDepartureFetcher();
		fetcher.debug = true;
		ReadBusInfoDB.initialize("citydb/bussydney", "en");
		HashMap callback = new HashMap();
		Object obj = new Object();
		{
			// Pattern parts are the route id, the stop location id and the direction id, joined by
			// '&'.
			fetcher.fetchStopEstimates("syd61-50-sj2-1&syd225636&syd225636_0", callback, obj);
			EstimateTimeInfo.printEstimateTime();
		}
	}
	
	/**
	 * Same selection as getApiKey but over secondaryApiKeys. The modulo keeps the index inside
	 * this array even though keyIndex is shared with the primary getter.
	 */
	public static String getSecondaryApiKey() 
	{
		synchronized (BusDepartureFetcher.class) 
		{
			int i;
			int count = secondaryApiKeys.length;
			
			i = (int)(Math.random() * (double)count);
			if (i >= count) i = 0;
			if (rotateKeys) 
			{
				i = keyIndex++;
				if (keyIndex == count) keyIndex = 0;
			}
			return secondaryApiKeys[i % count];
		}
	}
	
	/**
	 * Replaces secondaryApiKeys with the comma-separated parts of keyList. Input that throws
	 * leaves the old keys in place.
	 */
	public static void setSecondaryApiKeys(String keyList)
	{
		try
		{
			String arr[] = keyList.split(",");
			if (arr.length > 0)
			{
				secondaryApiKeys = new String[arr.length];
				for (int i = 0; i < arr.length; i++) 
				{
					secondaryApiKeys[i] = arr[i];
				}
			}
		}
		catch (Exception e) {}
	}
	
	/**
	 * Returns whole seconds from now until a UTC timestamp such as "2030-01-01T08:00:00Z". The
	 * value is negative for past times. Integer division truncates toward zero, so 1.9 s gives 1.
	 * An unparseable string returns 0.
	 */
	public static long secondsUntil(String sndSince1970) 
	{
		long diff = 0;
		try
		{
			Date date = Calendar.getInstance().getTime();
			long now = date.getTime();
			
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			// TimeZone.getTimeZone falls back to GMT for IDs it does not know, so the text is read
			// as UTC either way.
			formatter.setTimeZone(TimeZone.getTimeZone("GMT/UTC"));  
			date  = formatter.parse(sndSince1970);  
			long target = date.getTime();
			
			diff = (target - now) / 1000;
		}
		catch (Exception e) 
		{}
		
		return diff;
	}
		
	/**
	 * Formats a UTC timestamp as "HH:mm" in the JVM default time zone. It appends " MM/dd" when
	 * that day-of-month differs from today's, for example "06:05 03/14". On a parse error it
	 * returns "".
	 */
	public static String formatTime(String time)
	{
		String str = "";
		try
		{
			Calendar calendar  = Calendar.getInstance();
			Date date;
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			formatter.setTimeZone(TimeZone.getTimeZone("GMT/UTC"));  
			date  = calendar.getTime();  
			Date estimated = formatter.parse(time);
			int hours = estimated.getHours();
			int minutes = estimated.getMinutes();
			str = String.format("%02d:%02d", hours, minutes);
			int estimateDay = estimated.getDate();
			// Compares only the day-of-month, so the same day number in another month counts as
			// today.
			if (date.getDate() != estimateDay)
			{
				int month = estimated.getMonth() + 1;
				String dateInfo = String.format("%02d/%02d", month, estimateDay);
				str += " " + dateInfo;
			}
		}
		catch (Exception e)
		{
		}
		return str;
	}
	
	/**
	 * Prints one fixed timestamp shifted forward by ten hours. The local Calendar values it
	 * computes afterwards are not printed or returned.
	 */
	public static void printTimeZoneInfo()
	{
		try
		{
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			long localStart = formatter.parse("2019-06-23T21:05:00Z").getTime();
			long offsetAhead = 10 * 60 * 60 * 1000;
			Date realTime = new Date(localStart + offsetAhead);
			int month = realTime.getMonth() + 1;
			int day = realTime.getDate();
			System.out.println(realTime.toString());
			
			Calendar calendar  = Calendar.getInstance();
			TimeZone tz = TimeZone.getTimeZone("Australia/Sydney");
			calendar.setTimeZone(tz);
			day = calendar.get(Calendar.DATE);
			month = calendar.get(Calendar.MONTH) + 1;
			int hours = calendar.get(Calendar.HOUR_OF_DAY);
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Fetches and prints estimates for every stop of one fixed route. The pattern for each stop is
	 * built from the route id, the stop's location id and its stopId.
	 */
	public static void fetchAllStopEstimates()
	{
		BusDepartureFetcher fetcher = new BusDepartureFetcher();
		String pattern = "syd67-11-sj2-1";
		ArrayList list = ReadStopInfo.getStopInfoByRouteId(pattern);
		pattern += "&";
		for (int i = 0; i < list.size(); i++)
		{
			StopInfo stopInfo = (StopInfo) list.get(i);
			String stopLocationId = stopInfo.stopId;
		
			HashMap callback = new HashMap();
			Object obj = new Object();
			fetcher.fetchStopEstimates(pattern + stopInfo.stopLocationId + "&" + stopLocationId, callback, obj);
			EstimateTimeInfo.printEstimateTime();
		}
	}
	
	/**
	 * Returns false only when the direction id's suffix after '_' disagrees with the
	 * better-matching terminus. Any exception, such as a null field or an id without '_', returns
	 * true and keeps the departure.
	 */
	public boolean matchesDirection(RouteInfo routeInfo, String goBack, String stopTitle)
	{
		try
		{
			// Pick the direction whose terminus best matches the title
			HashMap map1 = Util.stringCount(routeInfo.destination.toLowerCase());
			HashMap map2 = Util.stringCount(routeInfo.departure.toLowerCase());
			HashMap map3 = Util.stringCount(stopTitle.toLowerCase());
			double similarity1 = Util.stringSimilarity(map1, map3);
			double similarity2 = Util.stringSimilarity(map2, map3);
			// Ties go to direction 1. Direction 0 wins only when the destination is strictly more
			// similar than the departure terminus.
			int selected = (similarity1 > similarity2) ? 0 : 1;
			String arr[] = goBack.split("_");
			// For "syd225636_0", arr[1] is "0", so the departure passes only when selected is 0.
			if (!arr[1].equals("" + selected)) return false;
		}
		catch (Exception e)
		{
		}
		return true;
	}
	
	/**
	 * Downloads or reuses the stop's departure list, keeps up to three departures whose line
	 * number and transportation id match the route, and writes a header row plus a summary row to
	 * EstimateTimeInfo. The goBack argument is replaced by the pattern's third part, and prefix is
	 * not read.
	 */
	public boolean fetchDepartures(String pattern, String prefix, String urlStr, String goBack)
	{
		lastSuccess = false;
		JSONArray result = null;
		
		try 
		{
			ReadBusInfoDB.log("Download RouteIdStopId: " + pattern);
			String arr[] = pattern.split("&");
			String routeId = arr[0];
			String obscode = "";
			String arr2[] = routeId.split("-");
			// A third route part starting with "sj" contributes nothing after the last colon of
			// obscode.
			if (arr2[2].startsWith("sj")) arr2[2] = "";
			
			// Route number is zero-padded to three digits in the transportation id
			try
			{
				int number = Integer.parseInt(arr2[1]);
				arr2[1] = String.format("%03d", number);
			}
			catch (Exception e) {}
			// Example: "syd61-50-sj2-1" gives parts syd61, 50, sj2 and 1. Part two is padded to
			// "050" and part three cleared, so obscode is ":61050:". A route id with fewer than
			// three '-' parts throws and returns false.
			obscode = ":" + arr2[0].substring(3) + arr2[1] + ":" + arr2[2];
			
			String stopLocationId = arr[1];
			
			goBack = arr[2];
			
			ArrayList list = ReadStopInfo.getStopInfoByRouteId(routeId);
			int totalSameGoBack = 0;
			// Counts how many of the two directions of this route serve the stop, stopping at the
			// first match in each direction. The result is 0, 1 or 2.
			String directions[] = {"0", "1"};
			for (int i = 0; i < 2; i++)
			{
				String direction = directions[i];
				for (int s = 0; s < list.size(); s++)
				{
					StopInfo stopInfo = (StopInfo) list.get(s);
					if (stopInfo.goBack.equals(direction) && stopInfo.stopLocationId.equals(stopLocationId))
					{
						totalSameGoBack++;
						break;
					}
				}
			}
			// Direction filtering applies only to stops served in both directions, where the same
			// stop id lists buses heading both ways.
			boolean checkDirection = (totalSameGoBack >= 2);
			
			Date now = new Date();
			Date last = (Date) lastFetchTimes.get(stopLocationId);
			boolean useCache = false;
			// A stop fetched less than 30 seconds ago reuses its stored stopEvents array without a
			// request. The maps are static, so the cache is shared across instances.
			long maxCachePeriod = 30 * 1000;
			if (cacheEnabled)
			{
				if (last != null && ((now.getTime() - last.getTime()) < maxCachePeriod))
				{
					useCache = true;
					ReadBusInfoDB.log("Use Cache: " + stopLocationId);
					result = (JSONArray) cachedResults.get(stopLocationId);
				}
			}
			if (!useCache)
			{
				if (debug) System.out.println("[BUS] Downloading ...." + urlStr);
				ReadBusInfoDB.log("Downloading..." + urlStr);
			
				URL url = new URL(urlStr);
				HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
				con.setRequestMethod("GET");
				con.setRequestProperty("accept", "application/json");
				con.setRequestProperty("Authorization", "apikey " + getSecondaryApiKey());
				con.setRequestProperty("User-Agent", USER_AGENT);
				
				int responseCode = con.getResponseCode();
				if (responseCode == HttpsURLConnection.HTTP_OK) 
				{
					InputStream in = con.getInputStream();
					InputStreamReader isr = new InputStreamReader(in);
					BufferedReader reader = new BufferedReader(isr);
					String line;
					StringBuilder strBld = new StringBuilder();
					while ((line = reader.readLine()) != null) {
						strBld.append(line);
					}
					reader.close();
					isr.close();
					in.close();
					if (debug) System.out.println(strBld.toString());
					ReadBusInfoDB.log(strBld.toString());
					try {
						JSONObject jsonObject=new JSONObject(strBld.toString());  
						// A body without a "stopEvents" array leaves result null, nothing is
						// cached, and the method returns false below.
						result = jsonObject.getJSONArray("stopEvents");
					}
					catch (Exception e) {}
					{
						if (result != null)
						{
							lastFetchTimes.put(stopLocationId, new Date());
							cachedResults.put(stopLocationId, result);
						}
					}
				} 
				else 
				{
					if (debug) System.out.println("No file to download. Server replied HTTP code: " + responseCode);
				}
				con.disconnect();
			}
			// Covers a non-200 reply, an unparseable body and a missing array. lastSuccess stays
			// false in all three cases.
			if (result == null) return false;

			RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
			String routeName = "";
			if (routeInfo != null)
			{
				routeName = routeInfo.name;
			}
			
			JSONObject stopEvent;
			JSONObject transportObject;
			JSONObject destObject;
			String destinationName;
			String estimatedTime = "";
			String busTime = "";
			String busTimeplus = "";
			// -3 marks "no usable estimate" and -98 marks "planned time used". Only values of 0 or
			// more are shown as minutes.
			int diffSeconds = -3;
			int displayCount = 0;

			StringBuilder scheduledTimes = new StringBuilder();
			int firstEstimatedDiffSeconds = -1;
			String firstEstimatedBusTime = "";
			boolean needInsertDB = true;
			if (result != null)
			{
				// Stops after three departures have been formatted, including any that produced
				// empty text.
				for (int i = 0; i < result.length() && displayCount < 3; i++) 
				{
					stopEvent = result.getJSONObject(i);
					transportObject = stopEvent.getJSONObject("transportation");
					// Both the displayed line number and the route code inside the transportation
					// id must match; the number alone can be shared by other routes.
					boolean selected = transportObject.getString("number").equals(routeName) && transportObject.getString("id").contains(obscode);

					if (selected)
					{
						if (debug) System.out.println(stopEvent);
					
						destObject = transportObject.getJSONObject("destination");
						destinationName = destObject.getString("name");
						
						// Departures with an empty destination name are never filtered by
						// direction.
						if (checkDirection && !destinationName.isEmpty() && !matchesDirection(routeInfo, goBack, destinationName)) 
						{
							continue;
						}
						
						// Header
						if (needInsertDB)
						{
							// Writes a header row with null fields once per fetch, before the
							// first kept departure. If no departure is kept, only the final
							// summary row is written.
							EstimateTimeInfo.insertSingaporeEstimateTime(routeId, goBack, null, null, null, -1, null);
							needInsertDB = false;
						}
						
						diffSeconds = -3;
						busTime = "";
						try
						{
							estimatedTime = stopEvent.getString("departureTimeEstimated");
							// If the key is missing, diffSeconds stays -3. An unparseable value
							// gives 0 from secondsUntil, which displays as "<1 min".
							diffSeconds = (int) secondsUntil(estimatedTime);
							busTime = formatTime(estimatedTime);
						}
						catch (Exception e) {}
						try
						{
							String plannedTime = stopEvent.getString("departureTimePlanned");
							// Fall back to the planned time when no upcoming estimate exists
							if (diffSeconds < 0)
							{
								busTime = formatTime(plannedTime);
								// Happens when the estimate is missing or already past and a
								// planned time exists. The entry is then shown as a planned
								// departure.
								diffSeconds = -98;
							}
						}
						catch (Exception e) {}
						// A departure 150 seconds away rounds 2.5 up and shows "3 min". Sixty
						// seconds or less shows "<1 min".
						if (diffSeconds >= 0) 
						{
							// Show destination name on the first entry
							String destInfo = "";
							if (displayCount == 0)
								destInfo = "To " + destinationName + "<br>";

							// Only the first kept departure carries the "To <destination>" line.
							if (diffSeconds <= 60)	// Within a min
								busTimeplus = destInfo + ((char)9679) + " <b><font color=\"#0000aa\">&lt;1 min</font></b>";
							else
							{
								// Entries after the first are labelled with their position, so the
								// second reads "next2".
								if (displayCount == 0)
									busTimeplus = destInfo + ((char)9679) + " <b><font color=\"#0000aa\">" + Math.round((double)diffSeconds / 60) + " min</font></b>";
								else
									busTimeplus = destInfo + ((char)9679) + " next" + (displayCount + 1) + ": <b><font color=\"#0000aa\">" + Math.round((double)diffSeconds / 60) + " min</font></b>";
							}
							if (!busTime.isEmpty())
								busTimeplus += " (" + "" + "Depart at: " + busTime + ")";
						}
						else if (busTime.isEmpty())
						{
							// A past estimate without a planned time yields empty text, but the
							// entry still counts toward the three.
							busTimeplus = "";
						}
						else
						{
							String destInfo = "";
							if (displayCount == 0)
								destInfo = "To " + destinationName + "<br>";
						
							if (displayCount == 0)
								busTimeplus = destInfo + ((char)9679) + " <b><font color=\"#0000aa\">Planned depart at: " + busTime + "</font></b>";
							else
								busTimeplus = destInfo + ((char)9679) + " next" + (displayCount + 1) + ": <b><font color=\"#0000aa\">Planned depart at: " + busTime + "</font></b>";
						}
				
						// The first kept departure supplies the summary time and seconds. They
						// stay "" and -1 if nothing was kept.
						if (displayCount == 0)
						{
							firstEstimatedDiffSeconds = diffSeconds;
							firstEstimatedBusTime = busTime;
						}
						// Entries are joined with "<br>" and none is put before the first.
						if (!scheduledTimes.toString().isEmpty())
							scheduledTimes.append("<br>");
						scheduledTimes.append(busTimeplus);
						displayCount++;
					}
				}
				// The summary row carries the first time in two fields, the first departure's
				// seconds and the joined HTML lines.
				EstimateTimeInfo.insertSingaporeEstimateTime(routeId, goBack, "", firstEstimatedBusTime, firstEstimatedBusTime, firstEstimatedDiffSeconds, scheduledTimes.toString());
			}
			lastSuccess = true;
			return true;
		}
		catch (MalformedURLException e) 
		{
			return false;
		} 
		catch (JSONException e) 
		{
			// A JSON exception counts as a completed fetch in lastSuccess, even though the method
			// returns false.
			lastSuccess = true;
			return false;
		}
		catch (IOException e) 
		{
			return false;
		}
		 catch (Exception e) 
		{
			return false;
		}
	}
	
	HashMap callbackMap;
	Object lock;
	/**
	 * Stores callbackMap and lock in fields so markComplete can use them after the fetch. A
	 * pattern without exactly three '&' parts returns false at once.
	 */
	public boolean fetchStopEstimates(String pattern, HashMap callbackMap, Object lock)
	{
		this.callbackMap = callbackMap;
		this.lock = lock;
		String arr[] = pattern.split("&");
		if (arr.length != 3) return false;
		String routeId = arr[0];
		// Drops the three-character city prefix, so "syd225636" becomes stop "225636" for the
		// request.
		String stopId = arr[1].substring(3);
		String goBack = arr[2];
		
		String prefix = routeId.substring(0, 3);
		boolean hasEstimatedTime = false;
		
		try
		{
			RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
			String businesscode = routeInfo.getCompanyName().split("#")[0];
			// Routes whose first '#' field of the company name is not "bus", "700", "712" or "714"
			// go to BusScheduleService. That path returns its result directly and never calls
			// markComplete.
			if (!businesscode.toLowerCase().equals("bus") && !businesscode.equals("700") && !businesscode.equals("712") && !businesscode.equals("714"))
			{
				BusScheduleService service = new BusScheduleService();
				service.debug = debug;
				hasEstimatedTime = service.refreshRouteSchedules(routeId, callbackMap, lock, 3);
				if (!hasEstimatedTime) return false;
				return true;
			}
		}
		catch (Exception e) {}
		
		hasEstimatedTime = fetchDepartures(pattern, prefix, "https://api.transport.nsw.gov.au/v1/tp/departure_mon" + BusDataImporter.getVersion() + "?outputFormat=rapidJSON&coordOutputFormat=EPSG%3A4326&mode=direct&type_dm=stop&name_dm=" + stopId + "&departureMonitorMacro=true&TfNSWDM=true&version=10.2.1.42", goBack);
		// Only this path marks the pattern complete, and only when a map and lock were given.
		if (this.callbackMap != null && this.lock != null) markComplete(pattern);
		return hasEstimatedTime;
	}
	
	/**
	 * Downloads the camera feed with a primary key and converts it with parseCameras. A non-200
	 * reply or an I/O error returns null.
	 */
	public NearbyQueryInfo getNearbyCameras()
	{
		String url = "https://api.transport.nsw.gov.au/v1/live/cameras";
		try 
		{
			JSONArray result = new JSONArray();
			if (debug) System.out.println("[BUS] Downloading ...." + url);
			URL obj = new URL(url);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();
			con.setRequestMethod("GET");
			con.setRequestProperty("accept", "application/json");
			con.setRequestProperty("Authorization", "apikey " + getApiKey());
			con.setRequestProperty("User-Agent", USER_AGENT);
			
			int responseCode = con.getResponseCode();
			if (responseCode == HttpsURLConnection.HTTP_OK) 
			{
				InputStream in = con.getInputStream();
				InputStreamReader isr = new InputStreamReader(in);
				BufferedReader reader = new BufferedReader(isr);
				String line;
				StringBuilder strBld = new StringBuilder();
				while ((line = reader.readLine()) != null) {
					strBld.append(line);
				}
				reader.close();
				isr.close();
				in.close();
				con.disconnect();
				if (debug) System.out.println(strBld.toString());
				return parseCameras(strBld.toString());
			} 
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		return null;
	}
	
	/**
	 * Builds one NearbyInfo per feature, with id "trafficcamera:" plus the feature id and distance
	 * 0.0. Any missing field or malformed JSON discards the whole list and returns null.
	 */
	public NearbyQueryInfo parseCameras(String cameras)
	{
		NearbyQueryInfo nearbyInfo = null;
		ArrayList list = new ArrayList();
		try
		{
			JSONObject jsonObject = new JSONObject(cameras);
			JSONArray features = jsonObject.getJSONArray("features");
			for (int i = 0; i < features.length(); i++) 
			{	
				JSONObject item = features.getJSONObject(i);
				String success  = item.getString("id");
				
				// GeoJSON stores coordinates as [longitude, latitude], so index 1 is the latitude.
				double lat  = item.getJSONObject("geometry").getJSONArray("coordinates").getDouble(1);
				double lng  = item.getJSONObject("geometry").getJSONArray("coordinates").getDouble(0);
				String id = "trafficcamera:" + success;
				String href = item.getJSONObject("properties").getString("href");
				String view = item.getJSONObject("properties").getString("view");
				String title = item.getJSONObject("properties").getString("title");
				NearbyInfo info = new NearbyInfo(lat, lng, title, href, id, 0.0, view);
				list.add(info);
			}
			nearbyInfo = new NearbyQueryInfo(null, list);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return nearbyInfo;
	}
	
	/**
	 * Downloads departures for one fixed stop id and returns the raw body. A non-200 reply or an
	 * I/O error returns "".
	 */
	public String fetchRawDepartures()
	{
		String miniStopId = "2150107";
		String url = "https://api.transport.nsw.gov.au/v1/tp/departure_mon?outputFormat=rapidJSON&name_dm=" + miniStopId + "&type_dm=stop&mode=direct&coordOutputFormat=EPSG:4326&TfNSWDM=ue&departureMonitorMacro=true";
		try 
		{
			JSONArray result = new JSONArray();
			if (debug) System.out.println("[BUS] Downloading ...." + url);
			URL obj = new URL(url);
			HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
			con.setRequestMethod("GET");
			con.setRequestProperty("accept", "application/json");
			con.setRequestProperty("Authorization", "apikey " + getApiKey());
			con.setRequestProperty("User-Agent", USER_AGENT);
			
			int responseCode = con.getResponseCode();
			if (responseCode == HttpsURLConnection.HTTP_OK) 
			{
				InputStream in = con.getInputStream();
				InputStreamReader isr = new InputStreamReader(in);
				BufferedReader reader = new BufferedReader(isr);
				String line;
				StringBuilder strBld = new StringBuilder();
				while ((line = reader.readLine()) != null) {
					strBld.append(line);
				}
				reader.close();
				isr.close();
				in.close();
				con.disconnect();
				if (debug) System.out.println(strBld.toString());
				return strBld.toString();
			} 
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		return "";
	}
	
	/**
	 * Sets the pattern's count to 1 under the caller's lock. Patterns not already in the map are
	 * left absent, so callers must add an entry before the fetch.
	 */
	public void markComplete(String pattern)
	{
		synchronized(lock)
		{
			Integer count = (Integer) callbackMap.get(pattern);
			if (count != null)
			{
				callbackMap.put(pattern, 1);
			}
		}
	}
	
	/**
	 * Time of the last successful download per stop location id, used with cachedResults for the
	 * 30-second reuse.
	 */
	static HashMap lastFetchTimes = new HashMap();
	static HashMap cachedResults = new HashMap();
	/**
	 * When false, fetchDepartures always downloads, though results are still stored.
	 */
	static boolean cacheEnabled = true;
}
