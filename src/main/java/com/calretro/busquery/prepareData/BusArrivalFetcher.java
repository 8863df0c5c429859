/*
 * Scrapes bus arrival data from the HTML pages of a public transit website and stores per-stop
 * estimates through EstimateTimeInfo. refresh splits the id into a three-character prefix and a
 * site id, then takes one of two paths. If the id is in ReadBusInfoDB.allRouteIdList it runs
 * fetchRouteEstimates: route search page, then direction links, then stop pages fetched in
 * parallel, then parseVehicles. Otherwise it runs fetchStopEstimates, which parses a single stop
 * page. lastUrl and serverTime are instance fields overwritten during downloads and parsing, so
 * they reflect only the latest page handled.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BusArrivalFetcher {
	public static final String BOM = "\uFEFF";
	
	/**
	 * Sent as the User-Agent header on every request made by download.
	 */
	private static final String USER_AGENT = "Mozilla/5.0";
	public boolean busy = false;
	public boolean debug = false;
	
	/**
	 * Passed as the lineno argument of parseVehicles, so it becomes the leading part of every
	 * vehicle result key.
	 */
	String cityCode = "rom";
	/**
	 * Prefixed to the relative hrefs captured from pages to make them downloadable URLs.
	 */
	String baseUrl = "http://muovi.roma.it";
	
	/**
	 * Overwritten at the start of every download call, including calls running on the thread pool.
	 */
	public String lastUrl = "";
	/**
	 * Set by parseVehicles to the text after the first space of the time div, or empty; later
	 * compared with arrival clock times and fed to timeDifference as hours:minutes.
	 */
	public String serverTime = "";
	
	/**
	 * requestFlags and lock are stored by refresh and read only by markDone.
	 */
	HashMap requestFlags;
	Object lock;
	
	/**
	 * Group 1 is the link target and group 2 the direction name that follows the "Direz. " label.
	 */
	static Pattern ROUTE_LINKS_PATTERN = Pattern.compile("<a href='(.*?)'>.*?Direz. (.*?)<\\/a>");
	static Pattern STOP_LINK_PATTERN = Pattern.compile("<a class=\"nound\" href=\"(.*?)\">");
	static Pattern TIME_PATTERN = Pattern.compile("<div id=\"orario\">(.*?) (.*?)</div>");
	/**
	 * Group 1 is the text between the first anchor and the next single-quoted anchor, which
	 * becomes the arrival time; group 2 is the last path segment of that anchor's href before '?',
	 * used as the line name.
	 */
	static Pattern VEHICLE_PATTERN = Pattern.compile("<a.*?\\/a>(.*?)<a href='.*/(.*?)\\?.*?'>.*?<\\/a>");
	/**
	 * Same groups as VEHICLE_PATTERN, but anchored after an img tag for blocks with no vehicle id.
	 */
	static Pattern VEHICLE_NO_ID_PATTERN = Pattern.compile("<img.*?>(.*?)<a href='.*/(.*?)\\?.*?'>.*?<\\/a>");
	static Pattern SUMMARY_LINE_PATTERN = Pattern.compile("<a href.*?>(.*?)<\\/a>:<\\/span>(.*?)<br");
	/**
	 * Groups are line name, wait text and direction text, in that order.
	 */
	static Pattern ARRIVAL_PATTERN = Pattern.compile("<a href.*?>(.*?)<\\/a>:<\\/span>(.*?)<br.*?<\\/span>(.*?)<br");
	/**
	 * Captures the text inside the first pair of parentheses, which parseArrivals reads as a
	 * minute count.
	 */
	static Pattern MINUTES_PATTERN = Pattern.compile("\\((.*?)\\)");
	
	/**
	 * Minutes from time1 forward to time2, wrapping past midnight: "23:50" to "00:10" gives 10 -
	 * 1430 = -1420, plus 1440 = 20.
	 */
	public static int timeDifference(String time1, String time2) {
		int result = toMinutes(time2) - toMinutes(time1);
		return result >= 0 ? result : result + 24 * 60;        
	}
	
    /**
     * Fetches every URL on a five-thread pool and collects results in submission order, each get
     * blocking until its task ends. Each non-null result is split on "@@@" into a key and page
     * text, and callers look pages up by link. A failed or interrupted task is printed and
     * skipped, so its URL is absent from the map.
     */
    private HashMap downloadAllPages(HashSet pages) {
    	HashMap result = new HashMap();
    	
        try {
        	// An empty set returns before any pool is created.
        	if(pages.size() == 0)
        		return result;

            System.currentTimeMillis();
	        ExecutorService fetchexecutor = Executors.newFixedThreadPool(5);
	
	        ArrayList<Future> list = new ArrayList<Future>();
	        Iterator it = pages.iterator();
	        while (it.hasNext()) {
	            String pageUrl = (String) it.next();
	            Future future = fetchexecutor.submit(new PrefixedResultTask(this, pageUrl));
	            list.add(future);
	        }
	
	        for (Future future: list) {
	        	try {
	                String data = (String) future.get();
	                if(data != null) {
	                	String[] items = data.split("@@@");
	                	result.put(items[0], items[1]);
	                }
	            }
	            catch (InterruptedException e) {
	            	e.printStackTrace();
	            }
	            catch (ExecutionException e) {
	            	e.printStackTrace();
	            } 
	        }

	        fetchexecutor.shutdown();
        
            System.currentTimeMillis();
            
            return result;
        }
        catch(Exception ec){
    		ec.printStackTrace();
        }
        return result;
    }
    
    /**
     * Debug entry point. The bus database must be initialized first, because refresh consults
     * ReadBusInfoDB.allRouteIdList.
     */
    public static void main(String[] args) {
    	BusArrivalFetcher api = new BusArrivalFetcher();
    	api.debug = true;
    	ReadBusInfoDB.initialize("citydb/busrome", "En");
    	
    	api.refresh("rom85", new HashMap(), new Object());
    	EstimateTimeInfo.printEstimateTime();
    }
	
	/**
	 * Converts "HH:mm" text to minutes since midnight, e.g. "08:05" gives 485. A string without a
	 * colon throws ArrayIndexOutOfBoundsException, and non-digits throw NumberFormatException.
	 */
	public static int toMinutes(String s) {
		String[] parts = s.split(":");
        int hours = Integer.parseInt(parts[0]);
        int minutes = Integer.parseInt(parts[1]);
        return (60 * hours + minutes);
	}
	
	/**
	 * Returns the response body, or null on a non-200 status or any I/O error. Lines are joined
	 * with no separator, so the patterns, whose '.' does not cross line breaks, can match markup
	 * that spans several lines.
	 */
	public String download(String url) {
    	lastUrl = url;
    	String result = null;
    	
		try {
			if(debug)
				System.out.println("[BUS] Downloading ...." + url);
			
			URL targetURL = new URL(url);
			HttpURLConnection c = (HttpURLConnection) targetURL.openConnection();
			c.setRequestMethod("GET");
			c.setRequestProperty("accept", "application/json");
			c.setRequestProperty("User-Agent", USER_AGENT);
			
			int responseCode = c.getResponseCode();
			if (responseCode == 200) {
				InputStream inputstream = c.getInputStream();
				InputStreamReader inputStreamReader = new InputStreamReader(inputstream);
		        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		        
		        StringBuilder sb = new StringBuilder();
	            String line;
	            while((line = bufferedReader.readLine()) != null) {
	                sb.append(line);
	            }
	            bufferedReader.close();
	            inputStreamReader.close();
	            inputstream.close();
	            
	            result = sb.toString();
			}
			else if(debug) {
				System.out.println("No file to download. Server replied HTTP code: " + responseCode);
			}
			
			c.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
    
    /**
     * For direction "0" and then "1", records the sequenceNo of the first stop in that direction
     * whose name equals stopName ignoring case, or 0 if none matches. If any stop matched, the
     * direction with the larger number wins; ties go to "1". Example: a match at sequence 30 in
     * direction 0 and 2 in direction 1 gives "0". It returns null when neither direction matches.
     */
    public String findDirection(ArrayList stopList, String stopName) {
		String[] directions = {"0", "1"};
    	stopName = stopName.toLowerCase();
    	int found = 0;
    	String result = null;

    	Integer[] seqNo = {0, 0};
    	int pos = 0;
		for(int i = 0; i < directions.length; i++) {
			String dir = directions[i];
			seqNo[pos] = 0;
			
			Iterator it = stopList.iterator();
			while(it.hasNext()) {
				StopInfo stop = (StopInfo)it.next();
				if(!stop.goBack.equals(dir))
					continue;
				
				if(stop.name().toLowerCase().equals(stopName)) {
					found = 1;
					seqNo[pos] = stop.sequenceNo;
					break;
				}
			}
			pos++;
		}
		if(found != 0) {
			int a1 = seqNo[0];
			int a2 = seqNo[1];
			if(a1 > a2)
				result = "0";
			else
				result = "1";
		}
		return result;
	}
    
    /**
     * Cuts the page from the stop-list heading to the next h2, or to the end, and adds each stop
     * link to the set kept under place. Any exception is swallowed, including the null page from a
     * failed download, and nothing is added for that page.
     */
    public void collectStopLinks(String place, String routeName, String data, HashMap result) {
    	int pos = -1;
    	
    	try{
    		routeName.substring(0, 3);
    		pos = data.indexOf("<h2>Fermate</h2>");
    		if(pos < 0)
    			return;
    		
    		// The search starts 10 characters past the heading so it skips the heading's own h2
    		// tag.
    		int epos = data.indexOf("<h2>", pos + 10);
    		if(epos < 0)
    			epos = data.length();
    		
    		data = data.substring(pos, epos);
    		Matcher m = STOP_LINK_PATTERN.matcher(data);
    		while(m.find()) {
    			String link = baseUrl + m.group(1);
    			HashSet links = (HashSet)result.get(place);
    			if(links == null) {
    				links = new HashSet();
    				links.add(link);
    				result.put(place, links);
    			}
    			else
    				links.add(link);
    		}
		}
		catch (Exception e){
		}
    }
    
    /**
     * Adds one arrival-time text per stat block to result under the key lineno + line + "_" +
     * place. For example, "rom", "85" and "0" give "rom85_0". fetchRouteEstimates later matches
     * that key against the first two underscore parts of a stop id.
     */
    public void parseVehicles(String place, String lineno, String data, HashMap result, HashMap etaDirectMap) {
    	serverTime = "";
    	
    	int pos = data.indexOf("<div id=\"orario\">");
    	if(pos >= 0) {
    		int epos = data.indexOf("</div>", pos);
    		if(epos >= 0) {
    			// 17 is the length of the opening time div tag, so the substring starts at its
    			// text.
    			pos += 17;
    			String timeStr = data.substring(pos, epos);
    			int idx = timeStr.indexOf(" ");
    			if(idx >= 0)
    				serverTime = timeStr.substring(idx + 1);
    		}
    	}
    	
    	pos = 0;
    	String pass;
    	while(true) {
    		// Each pass handles one stat block and resumes just after its closing div.
    		int pos1 = data.indexOf("<div class=\"stat", pos);
    		if(pos1 < 0)
    			break;
    		
    		int pos2 = data.indexOf("</div>", pos1);
    		if(pos2 < 0)
    			break;
    		
    		String foo = data.substring(pos1, pos2);
    		Matcher m;
    		int idx1 = foo.indexOf("id_veicolo=");
    		
    		pass = "";
			if(idx1 >= 0) {
				// 11 is the length of "id_veicolo="; the id runs up to the next '&', and it stays
				// empty if there is no '&'.
				idx1 += 11;
				int idx2 = foo.indexOf("&", idx1);
	    		if(idx2 >= 0)
	    			pass = foo.substring(idx1, idx2);
				m = VEHICLE_PATTERN.matcher(foo);
			}
			else
				m = VEHICLE_NO_ID_PATTERN.matcher(foo);
			
    		if(m.find()) {
    			String veh = m.group(1);
    			veh = veh.replace("\t", "").trim();
    			
    			String line = m.group(2);
	    			String key = lineno + line + "_" + place;
	    			// Texts containing '-' are not listed as times, but their vehicle id can still
	    			// be recorded below.
	    			if(!key.equals("") && !veh.contains("-")) {
		    			ArrayList list = (ArrayList)result.get(key);
		    			if(list == null) {
		    				list = new ArrayList();
		    				list.add(veh);
		    				result.put(key, list);
		    			}
		    			else
		    				list.add(veh);
	    			}
	    			
	    			if(!key.equals("") && !pass.isEmpty())
	    				etaDirectMap.put(key, pass);
    		}
    		pos = pos2 + 5;
    	}
    }
	
    /**
     * Stores flags and lock for markDone, then dispatches on whether the full id is a known route.
     * An id shorter than three characters throws from substring.
     */
    public boolean refresh(String stopLocationID, HashMap reqflags, Object lock) {
		this.requestFlags = reqflags;
		this.lock = lock;
		
		String prefix = stopLocationID.substring(0, 3);
		String sid = stopLocationID.substring(3);
		
		boolean done = false;
		if(ReadBusInfoDB.allRouteIdList.contains(stopLocationID))
			done = fetchRouteEstimates(stopLocationID, prefix);
		else
			done = fetchStopEstimates(stopLocationID, prefix);
		
		// The flag is set only when the caller supplied both the map and the lock.
		if(requestFlags != null && lock != null)
			markDone(stopLocationID);

		return done;
	}
	
	/**
	 * Parses both values as "yyyyMMdd HH:mm" and returns the non-negative seconds between them as
	 * text. For two times five minutes apart it gives "300", a date2 earlier than date1 clamps to
	 * "0", and a parse failure gives "".
	 */
	public String secondsUntil(String date1, String date2) {
		String format = "yyyyMMdd HH:mm";
		String secs = "";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			Date d1 = sdf.parse(date1);
			Date d2 = sdf.parse(date2);
			
			int tdiff = (int)(d2.getTime() - d1.getTime()) / 1000;
			if(tdiff < 0)
				tdiff = 0;
			secs = "" + tdiff;
		}
		catch(Exception ec) {
		}
		return secs;
	}
	
	/**
	 * Maps direction "0" or "1" to the absolute URL of that direction's page. Direction names come
	 * from the links in the found-lines section and are resolved with findDirection against the
	 * route's stops. Only the first link per direction is kept. An exception returns whatever was
	 * collected so far.
	 */
	public HashMap parseRouteLinks(String routeId, String data) {
		HashMap result = new HashMap();
		int pos = -1;
		
		try{
			ArrayList routeList = ReadStopInfo.getStopInfoByRouteId(routeId);
			
			pos = data.indexOf("<h2>Linee trovate</h2");
			if(pos < 0)
				return result;

			int epos = data.indexOf("<h2>", pos + 10);
			if(epos < 0)
				epos = data.length();
			
			data = data.substring(pos, epos);
			Matcher m = ROUTE_LINKS_PATTERN.matcher(data);
			while(m.find()) {
				String link = baseUrl + m.group(1);
				String dirStr = m.group(2);
				// The HTML apostrophe entity is decoded so the name can equal stop names that
				// contain apostrophes.
				dirStr = dirStr.replace("&#39;", "'");
				String direction = findDirection(routeList, dirStr);
				
				if(direction != null) {
					Object foo = result.get(direction);
					if(foo == null)
						result.put(direction, link);
				}
			}
			return result;
		}
		catch (Exception e){
		}
		return result;
	}
	
	public void markDone(String stopId) {
		// Only ids already present in the map are flagged, and the update happens under the
		// caller's lock.
		synchronized(lock) {
			Integer X = (Integer)requestFlags.get(stopId);
			if(X != null)
				requestFlags.put(stopId, 1);
		}
	}

	public boolean fetchRouteEstimates(String routeId, String prefix) {
		String key;
		
		busy = false;
		try {
			String gid = routeId.substring(3);
			// The search uses the id without its prefix, with the path built from
			// BusDataImporter.getVersion().
			String data = download("http://muovi.roma.it/paline" + BusDataImporter.getVersion() + "/?cerca=" + gid + "&nav=1");		
			HashMap directListMap = parseRouteLinks(routeId, data);
			
			if(debug)
				System.out.println(directListMap);
			
			// Direction pages are downloaded one after another, and each adds its stop links under
			// its direction key.
			HashMap stopLinkMap = new HashMap();
			Iterator it = directListMap.keySet().iterator();
			while(it.hasNext()) {
				String plc = (String)it.next();
				String jp1 = (String)directListMap.get(plc);
				String data2 = download(jp1);
				
				collectStopLinks(plc, routeId, data2, stopLinkMap);
			}
			
			if(debug)
				System.out.println(stopLinkMap);
			
			HashMap result = new HashMap();
			HashMap etaDirectMap = new HashMap();
			
			// Download all at once using concurrency
			HashSet stopLinkSet = new HashSet();
			it = stopLinkMap.keySet().iterator();
			while(it.hasNext()) {
				String plc = (String)it.next();
				HashSet linkList = (HashSet)stopLinkMap.get(plc);
				Iterator it2 = linkList.iterator();
				while(it2.hasNext()) {
					String link = (String)it2.next();
					stopLinkSet.add(link);
				}
			}
			HashMap downloadMap = downloadAllPages(stopLinkSet);
			
			// The direction is passed as place, so each result key ends in "_0" or "_1".
			it = stopLinkMap.keySet().iterator();
			while(it.hasNext()) {
				String plc = (String)it.next();

				HashSet linkList = (HashSet)stopLinkMap.get(plc);
				Iterator it2 = linkList.iterator();
				while(it2.hasNext()) {
					String link = (String)it2.next();
					String data2 = (String)downloadMap.get(link);
					
					if(data2 != null)
						parseVehicles(plc, cityCode, data2, result, etaDirectMap);
				}
			}
			
			// Sorts as plain strings, which matches clock order for two-digit "HH:mm" values.
			it = result.keySet().iterator();
			while(it.hasNext()) {
				key = (String)it.next();
				ArrayList list = (ArrayList)result.get(key);
				Collections.sort(list, new ClockTimeComparator(this));
			}
			
			// Existing estimates for the route are cleared before this pass inserts a record for
			// each of its stops.
			EstimateTimeInfo.clear(routeId);
			
			ArrayList routeStopList = ReadStopInfo.getStopInfoByRouteId(routeId);
			it = routeStopList.iterator();
			while(it.hasNext()) {
				StopInfo info = (StopInfo)it.next();
				String foo[] = info.stopId.split("_");
				
				int minSinceMidnight = -1;
				key = "";
				String timeStr = "";
				// Key is built from the first two parts of the stop id
				for(int i = 0; i < 2; i++) {
					if(i < foo.length) {
						if(!key.isEmpty())
							key += "_";
						key += foo[i];
					}
				}
				
				ArrayList etaList = (ArrayList)result.get(key);
				String vehCode = (String)etaDirectMap.get(key);
				
				if(etaList == null) {
					timeStr = "";
				}
				else {
					HashSet hs = new HashSet();
					// Uses the first three times at most. The first is passed as minSinceMidnight
					// in seconds, and later ones are appended as rounded minutes. A time before
					// serverTime in string order becomes -1, and repeated non-negative values are
					// skipped. Example: with serverTime "10:00" and times "10:04", "10:04" and
					// "10:12", the first gives 240, the second is skipped, and the third adds
					// "Next3: 12 min".
					for(int i = 0; i < etaList.size() && i < 3; i++) {
						int mins = -1;
						
						String clockTime = (String)etaList.get(i);
						
						if(this.serverTime.compareTo(clockTime) > 0)
							mins = -1;
						else {
							int minutes = timeDifference(this.serverTime, clockTime);
							mins = minutes * 60;
						}
						
						if(hs.contains(mins))
							continue;
						
						if(i == 0) {
							minSinceMidnight = mins;
						}
						else
							timeStr += "<font color=\"#99ff99\">\u25cf</font>Next" + (i + 1) + ": " + Math.round(mins / 60.0) + " min";
						
						if(mins >= 0)
							hs.add(mins);
					}
				}
				
				// vehCode is null when parseVehicles found no vehicle id for this key.
				EstimateTimeInfo.insertSingaporeEstimateTime(routeId, info.stopId, vehCode, "", "", minSinceMidnight, timeStr);
			}
			
		}
		catch(Exception ec) {
			return false;
		}
		return false;
	}
	
	/**
	 * Builds route+line+"_"+direction mapped to a list of waits in seconds. It reads ban blocks
	 * between the all-arrivals heading and the vskip paragraph, falling back to the page start or
	 * end when either marker is missing. Wait text equal to "in arrivo" ignoring case gives 30,
	 * and otherwise the parenthesized minutes are multiplied by 60, so "(7)" gives 420.
	 * Unparseable waits, unknown lines and unresolved directions are dropped. A repeated wait for
	 * the same key is kept once.
	 */
	public HashMap parseArrivals(String routeId, String data) {
		HashMap result = new HashMap();
		int pos = -1;
		
		try{
			pos = data.indexOf("<h3>Tutti gli arrivi</h3>");
			if(pos < 0)
				pos = 0;
			
			int epos = data.indexOf("<p class=\"vskip\">");
			if(epos < 0)
				epos = data.length();
			
			data = data.substring(pos, epos);
			
			pos = 0;
			while(true) {
				int pos1 = data.indexOf("<div class=\"ban", pos);
				if(pos1 < 0)
					return result;
				
				pos = data.indexOf("</div>", pos1);
				if(pos < 0)
					return result;
				
				String dd = data.substring(pos1, pos);
				Matcher m = ARRIVAL_PATTERN.matcher(dd);
				
				if(m.find()) {
					String lineno = m.group(1);
					
					lineno = routeId + lineno;
					
					String timeStr = m.group(2).trim();
					timeStr = timeStr.replace("&#39;", "");
					
					String dirStr = m.group(3).trim();
					dirStr = dirStr.replace("&#39;", "'");
					
					ArrayList routeList = ReadStopInfo.getStopInfoByRouteId(lineno);
					if(routeList != null) {
						String direction = findDirection(routeList, dirStr);
						
						if(direction != null) {
							int sec = -1;
							if(timeStr.toLowerCase().equals("in arrivo"))
								sec = 30;
							else {
								Matcher mm = MINUTES_PATTERN.matcher(timeStr);
								String mStr = mm.find() ? mm.group(1) : "";
								if(!mStr.isEmpty()) {
									try {
										int m2 = Integer.parseInt(mStr);
										sec = 60 * m2;
									}
									catch(Exception ec){ }
								}
							}
							if(sec != -1) {
								String key = lineno + "_" + direction;
								ArrayList list = (ArrayList)(result.get(key));
								if(list == null) {
									list = new ArrayList();
									list.add(sec);
									result.put(key, list);
								}
								else if(!list.contains(sec))
									list.add(sec);
							}
						}
					}
				}
				pos += 5;
			}
		}
		catch (Exception e){
		}
		return result;
	}
	
	/**
	 * Returns the set of prefix + line name for each line in the summary section, which runs from
	 * the summary heading to the all-arrivals heading, with the page start or end used when either
	 * is missing.
	 */
	public HashSet parseSummaryRoutes(String routeId, String data) {
		HashSet result = new HashSet();
		int pos = -1;
		
		try{
			pos = data.indexOf("<h3>Riepilogo delle linee con i primi arrivi</h3>");
			if(pos < 0)
				pos = 0;
			
			int epos = data.indexOf("<h3>Tutti gli arrivi</h3>");
			if(epos < 0)
				epos = data.length();
			
			data = data.substring(pos, epos);
			
		    Matcher m = SUMMARY_LINE_PATTERN.matcher(data);
		    while(m.find()) {
		    	String rt = routeId + m.group(1);
		    	result.add(rt);
		    }
			return result;
		}
		catch (Exception e){
		}
		return result;
	}

	public boolean fetchStopEstimates(String routeId, String prefix) {
		String key;
		busy = false;
		try {
			// The stop page is addressed by the id without its prefix.
			String sid = routeId.substring(3);
			String data = download("http://muovi.roma.it/paline/palina" + BusDataImporter.getVersion() + "/" + sid);
			
			HashSet routeSet = parseSummaryRoutes(prefix, data);
			if(debug)
				System.out.println(routeSet);
			
			// Every stop of each summary route at this location first gets a -1 record, so routes
			// with no parsed arrival still have an entry.
			Iterator it = routeSet.iterator();
			while(it.hasNext()) {
				String rid = (String)it.next();
				ArrayList routeList = ReadStopInfo.getStopInfoByRouteId(rid);
				if(routeList == null)
					continue;
				
				Iterator it2 = routeList.iterator();
				while(it2.hasNext()) {
					StopInfo rinfo = (StopInfo)it2.next();
					if(!rinfo.stopLocationId.equals(routeId))
						continue;
					
					EstimateTimeInfo.insertSingaporeEstimateTime(rid, rinfo.stopId, "", "", "", -1, "");
				}
				
			}
			
			HashMap arrivalMap = parseArrivals(prefix, data);
			if(debug)
				System.out.println(arrivalMap);
			
			it = arrivalMap.keySet().iterator();
			while(it.hasNext()) {
				key = (String)it.next();
				// Keys come from parseArrivals as route + "_" + direction.
				String foo[] = key.split("_");
				String routeno = foo[0];
				String dir = foo[1];
				
				MinutesComparator comp2 = new MinutesComparator(this);
				ArrayList arrList = (ArrayList)arrivalMap.get(key);
				java.util.Collections.sort(arrList, comp2);
				
				ArrayList routeList = ReadStopInfo.getStopInfoByRouteId(routeno);
				
				Iterator it2 = routeList.iterator();
				while(it2.hasNext()) {
					StopInfo rinfo = (StopInfo)it2.next();
					if(!rinfo.stopLocationId.equals(routeId))
						continue;
					
					// Stops at this location in the other direction are reset to -1, since this
					// key carries no times for them.
					if(!rinfo.goBack.equals(dir)) {
						EstimateTimeInfo.insertSingaporeEstimateTime(routeno, rinfo.stopId, "", "", "", -1, "");
						continue;
					}
					
					int mins = 1;
					int minSinceMidnight = -1;
					String timeStr = "";
					// Waits are sorted ascending, so [420, 60, 900] stores 60 as the first value,
					// and the text becomes "Next2: 7 min" followed by "Next3: 15 min".
					for(int i = 0; i < arrList.size() && i < 3; i++) {
						mins = (Integer)arrList.get(i);
						
						if(i == 0)
							minSinceMidnight = mins;
						else
							timeStr += "<font color=\"#99ff99\">\u25cf</font>Next" + (i + 1) + ": " + Math.round(mins / 60.0) + " min";
					}
					
					EstimateTimeInfo.insertSingaporeEstimateTime(routeno, rinfo.stopId, "", "", "", minSinceMidnight, timeStr);
				}
			}
		}
		catch(Exception ec) {
			return false;
		}
		return false;
	}
	
}
