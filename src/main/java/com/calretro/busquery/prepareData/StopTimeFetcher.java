/*
 * Fetches live arrival times for a bus route at a stop and stores them through EstimateTimeInfo.
 * queryRoute splits a key of the form route&station&instance_direction and builds the timetable
 * request URL. fetchEstimates then reuses the page cached for that station or downloads it, finds
 * the rows for the matching line name, and records the first wait in seconds plus an HTML summary
 * of every match. The static page caches are shared by all instances, while callbackMap and lock
 * are replaced on each queryRoute call and read by markVisited.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StopTimeFetcher {
    
	public boolean debug = false;
	String cityPrefix = "bru";
	public String message = "";
	
	/**
	 * Debug run: loads the local bus database, queries three routes at the same station, then
	 * prints every stored estimate.
	 */
	public static void main(String [] args) {
		StopTimeFetcher f = new StopTimeFetcher();
		f.debug = true;
		ReadBusInfoDB.initialize("citydb/busbrussel", "En");
		f.queryRoute("bru045b-&bru3126&bru3126_0", new HashMap(), new Object());
		f.queryRoute("bru059b-&bru3126&bru3126_1", new HashMap(), new Object());
		f.queryRoute("bru069b-&bru3126&bru3126_1", new HashMap(), new Object());
		EstimateTimeInfo.printEstimateTime();
	}
	
	HashMap callbackMap;
	Object lock;
	
	/**
	 * Under lock, sets the key's count to 1 only when the key is already present, so this method
	 * never adds new keys to the map.
	 */
	public void markVisited(String key) {
		synchronized(lock) {
			Integer count = (Integer)callbackMap.get(key);
			if(count == null)
				return;
			callbackMap.put(key, 1);
		}
	}
	
	/**
	 * Returns true when page text was available, even if no row matched. It returns false for a
	 * key without exactly three &-separated parts, for a failed or non-200 download, or for any
	 * exception.
	 */
	public boolean fetchEstimates(String strMsg, 
			String LOCATION_PREFIX, String url, String stopId, String routeName, String directionName)
    {
		busy = false;
        
        try {
        	String []tokens = strMsg.split("&");
        	if(tokens.length != 3)
        		return false;
        	String routeId = tokens[0];
			String stopLocationId = tokens[1];
			String stopId2 = tokens[2];
            
			System.out.println("StopLocationId: " + stopLocationId);

			String str = null;
			
			// Reuse the page downloaded for this stop within the last 30 seconds
			Date lastDate = (Date) lastFetchTimes.get(stopLocationId);
			if(lastDate != null) {
				Date nowDate = new Date();
				long lastTime = nowDate.getTime() - lastDate.getTime();
				// For example, a page fetched 12000 ms ago is reused, while one fetched 30000 ms
				// or more ago is downloaded again.
				if(lastTime < 30000) {
					str = (String) cachedPages.get(stopLocationId);
				}
			}
			
			if(str == null) {
				try
				{
					if(debug)
						System.out.println("[BUS] Downloading ...." + url);
	                URL obj = new URL(url);
	                
	                HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
	                
	                // optional default is GET
	                conn.setRequestMethod("GET");
	         
	                //add request header
	                conn.setRequestProperty("User-Agent", USER_AGENT);
	         
	                int responseCode = conn.getResponseCode();
	                
	                // Only a 200 response fills str and refreshes both caches; any other code
	                // leaves str null, so the method returns false.
	                if(responseCode == 200) {

		                InputStream is = conn.getInputStream();
		                
		                InputStreamReader sr = new InputStreamReader(is);
		                
		                BufferedReader br = new BufferedReader(sr);
		                
		                String line;
		                
		                StringBuilder resp = new StringBuilder();
		                
		                // readLine drops line breaks, so the page becomes one line and the .*?
		                // parts of the patterns can span what were separate lines.
		                while ((line = br.readLine()) != null) {
		                	resp.append(line);
		                }
		                
		                br.close();
		                sr.close();
		                is.close();
		                
		                str = resp.toString();
		                lastFetchTimes.put(stopLocationId, new Date());
		                cachedPages.put(stopLocationId, str);
	                }
	                
	                conn.disconnect();
				} catch(Exception e) {
				}
			}
			
			// Writes a -1 entry for this route and stop before parsing; a real time is written
			// only if a matching row with a numeric time is found.
			EstimateTimeInfo.insertSingaporeEstimateTime(routeId, stopId2, null, null, null, -1, null);

			if(str != null) {			
	            int startIdx = 0;
	            int found = 0;
	            int lastTime = -1;
	            StringBuilder sb = new StringBuilder();
	            while(true) {
	            	int inx = str.indexOf("<li", startIdx);
	            	if(inx < 0)
	            		break;
	            	int inx2 = str.indexOf("</li", inx);
	            	if(inx2 < 0)
	            		break;
	            	// Skips past the "</li>" closing tag, which is 5 characters long, so the next
	            	// search starts after this row.
	            	startIdx = inx2+5;
	            	String seg = str.substring(inx, inx2);
	            	Matcher moption = timePattern.matcher(seg);
	            	String timeStr = "";
	            	String msg = "";
	            	// timePattern captures the line name and the minutes text; a row with an
	            	// icon-now span instead counts as 0 minutes.
	            	if(moption.find()) {
		        		msg = moption.group(1);
		        		timeStr = moption.group(2);
	            	} else {
		            	Matcher moption2 = iconNowPattern.matcher(seg);
		            	if(moption2.find()) {
			        		msg = moption2.group(1);
			        		timeStr = "0";
		            	}
	            	}
	            	
		        	if(debug)
                		System.out.println("--> Find RouteName: " + msg + " routeId: " + routeId + " stopId: " + stopId + " time: " + timeStr);
	            	
	        		// routeName is the route's display name that queryRoute looked up, so only
	        		// rows for that line are kept.
	        		if(msg.isEmpty() || !msg.equals(routeName))
	        			continue;

	            	// Only the first matching row sets lastTime, in seconds: "7" becomes 420. If
	            	// that text is not numeric, lastTime stays -1 and no estimate is stored.
	            	if(found == 0) {
	                	try {
			        		int minutes = Integer.parseInt(timeStr);
			            	lastTime = minutes * 60;
	                	} catch(Exception e) {
	                	}
	            	}
	        		found++;
	        		
                	// Matches after the first are joined with <br> and numbered from 2, giving
                	// e.g. "next: 7 min<br>next2: 15 min".
                	if(!sb.toString().isEmpty())
                		sb.append("<br>");
                	if(found == 1) {
                		sb.append("● next: <b><font color=\"#0000aa\">");
                		sb.append(timeStr);
                		sb.append(" min</font></b>");
                	} else {
                		sb.append("● next").append(found);
                		sb.append(": <b><font color=\"#0000aa\">");
                		sb.append(timeStr);
                		sb.append(" min</font></b>");
                	}
	            }
	        	
	        	if(lastTime != -1)
	        		EstimateTimeInfo.insertSingaporeEstimateTime(routeId, stopId, "", "", "", lastTime, sb.toString());
	        	
	            return true;
			}
        } catch(Exception e) {
        }
        
		return false;
    }
    
    /**
     * For example, bru045b-&bru3126&bru3126_0 gives direction "0", code "F" and stop "3126" after
     * the first 3 characters are dropped. A third token with no underscore throws, and the
     * exception is caught, returning false.
     */
    public boolean queryRoute(String routeStopKey, 
    		HashMap callbackMap, Object lock)
    {
    	this.callbackMap = callbackMap;
    	this.lock = lock;
    	boolean ret = false;
    	try
        {
        	String []tokens = routeStopKey.split("&");
        	if(tokens.length != 3)
        		return false;
        	String routeId = tokens[0];
			String stationVal = tokens[1];
			String instId = tokens[2];

			String []tokens2 = instId.split("_");
			String dir = tokens2[1];
			String dirCode = toDirectionCode(dir);
			
			String LOCATION_PREFIX = routeId.substring(0, 3);
			String routeNum = ReadBusInfoDB.getRouteInfo(routeId).name;
			
			// The current time in milliseconds goes into the _nocache parameter, so each request
			// URL differs.
			long timeId = (new Date()).getTime();
			String url = "http://www.stib-mivb.be/irj/servlet/prt/portal" + BusDataImporter.getVersion() + "/prtroot/pcd!3aportal_content!2fSTIBMIVB!2fWebsite!2fFrontend!2fPublic!2fiViews!2fcom.stib.HorairesServletService?"
					+ "_line="+routeNum+"&_directioncode=" + dirCode + "&_mode=vh&_nocache=" + timeId + "&_stop=" + stationVal.substring(3);
			
			ret = fetchEstimates(routeStopKey, LOCATION_PREFIX, url, instId, routeNum, dir);
			
			// Marks the key only after fetchEstimates returns and both a map and a lock were
			// given; this happens whether or not the fetch succeeded.
			if(this.callbackMap != null && this.lock != null)
				markVisited(routeStopKey);
        	
        }
        catch(Exception e) {
        }
        
        return ret;
    }
    
	public boolean busy = false;
	
    private static final String USER_AGENT = "Mozilla/5.0";
	public static Pattern timePattern = Pattern.compile("<span class='line.*?>(.*?)<\\/span>.*?<span class=\"time\">(.*)<\\/span>");
	public static Pattern iconNowPattern = Pattern.compile("<span class='line.*?>(.*?)<\\/span>.*?<span class=\"icon-now.*?<\\/span>");
	public static Pattern stopDataPattern = Pattern.compile("data-line=\"(.*?)\" data-direction=\"(.*?)\" data-stop=\"(.*?)\"");
    /**
     * Both maps are keyed by the station token and shared across instances; the shown code only
     * adds or overwrites entries.
     */
    static HashMap lastFetchTimes = new HashMap(); // stationVal
    static HashMap cachedPages = new HashMap(); // stationVal -> page text

    public static final String byteOrderMark = "\uFEFF";
    
    /**
     * Maps "0" to "F" and every other value to "V"; fromDirectionCode maps "F" back to "0" and
     * anything else to "1".
     */
    public String toDirectionCode(String direction) {
    	return direction.equals("0") ? "F" : "V";
    }

    public String fromDirectionCode(String direction) {
    	return direction.equals("F") ? "0" : "1";
    }
}
