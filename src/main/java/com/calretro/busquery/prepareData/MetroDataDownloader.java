/*
 * Builds route, stop and route-stop JSON arrays from the api.metro.net agency endpoints, and
 * fetches live predictions, vehicle positions and SIRI vehicle distances. buildAgencyData walks
 * agencies, then each agency's routes, then each route's runs and each run's stops. It downloads
 * every list to a local file through runDownloadThread and parses it back with readJsonArrayFile
 * or readJsonObjectFile, which go only by the shared downloadOk flag once the download thread has
 * joined. The output arrays, and the id sets that deduplicate them, are fields that
 * buildAgencyData must create before collectRouteRuns and addRouteStops run. The live lookups open
 * HttpURLConnection requests directly, read the whole body into memory, and either hand results to
 * EstimateTimeInfo or return them.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.util.FileUtil;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetroDataDownloader
{
	/**
	 * Output arrays are created fresh by buildAgencyData. Until then they are null, so a put in
	 * addRouteStops throws, and the exception is caught and printed there.
	 */
	JSONArray routeStopsArray;
	JSONArray stopsArray;
	JSONArray routesArray;
	/**
	 * Membership sets ensure each route id enters routesArray once and each stop id enters
	 * stopsArray once, however many runs repeat them.
	 */
	HashSet routeIds;
	HashSet stopIds;
	/**
	 * Set by updatePredictions and read by markCompleted; the map is only changed while holding
	 * lock.
	 */
	HashMap statusMap;
	Object lock;
	/**
	 * downloadPredictions and fetchVehicleDistances reset this to false on entry; it turns true
	 * only when a request finishes without an exception, even on a non-200 reply.
	 */
	public boolean downloadOk = false;
	  /**
	   * Manual run with a three-part id. "los78" gives city "los" and route "78", so the request
	   * goes to lametro/routes/78/stops/03935/predictions. "92_216_1", the part after '@' in the
	   * third part, is the requested run.
	   */
	  public static void main(String[] args) 
	  {
		  MetroDataDownloader ad = new MetroDataDownloader();
		  ad.verbose = true;
		  ReadBusInfoDB.initialize("citydb/buslosangel", "En");
		  ad.updatePredictions("los78&los03935&los03102@92_216_1",  new HashMap(), new Object());
		  EstimateTimeInfo.printEstimateTime();
		  ad.fetchVehicles("los92");
		  
	  }
	  
	  public boolean verbose = false;
	  String fileSuffix = "lam";
	  
	  /**
	   * Adds the offset to the current clock, formats the result and keeps only HH:mm via
	   * extractTime. The product is computed in int, so it stays exact only up to 2,147,483
	   * seconds.
	   */
	  public String formatTimeFromNow(int timeSecsFromNow)
	  {
		  // System time is in milliseconds.
		  long estimateTimeMillis = new java.util.Date().getTime() + timeSecsFromNow * 1000;
		  java.util.Date date = new java.util.Date(estimateTimeMillis);
		  // Stays empty if formatting throws, and downloadPredictions then omits the arrival
		  // clause.
		  String reply = "";

		  try
		  {
			   reply = extractTime(new SimpleDateFormat("yyyy MM dd HH:mm:ss").format(date));
		  }
		  catch (Exception e)
		  {
		  }

		  return reply;

	  }

	  /**
	   * The "yyyy MM dd " prefix is 11 characters long, so characters 11 to 15 are the hour and
	   * minute. Any non-empty input shorter than 16 characters makes substring throw.
	   */
	  public String extractTime(String s)
	  {
		  if (!s.isEmpty())
			  return s.substring(11, 16);
		  else
			  return "";
	  }
	
	HashMap routeNameMap = new HashMap();
	HashMap stopNameMap = new HashMap();
	HashMap runMap = new HashMap();
	HashSet seenIds = new HashSet();
	/**
	 * Collects the "id" string of each element in order. A null array gives an empty list, and an
	 * element without an id stops the loop but keeps the ids gathered before it.
	 */
	public ArrayList getIdList( JSONArray array)
	{
		ArrayList ids = new ArrayList();
		if (array == null) return ids;
		try
		{
			for (int i = 0; i < array.length(); i++)
			{
				String agencyId = array.getJSONObject(i).getString("id");
				ids.add(agencyId);
			}
		}
		catch (Exception  e)
		{
			e.printStackTrace();
		}
		if (verbose) System.out.println(ids);
		return ids;
	}
	
	public HashMap collectRoutes( String agencyId, JSONArray array, HashMap routeNameMap)
	{
		if (array == null) return routeNameMap;
		try
		{
			for (int i = 0; i < array.length(); i++)
			{
				String routeId = "";
			     routeId = array.getJSONObject(i).getString("id");
				 String routeName = array.getJSONObject(i).getString("display_name");

				if (routeNameMap.get(routeId) != null)
				{
					System.err.println("Duplicate RouteID:" + routeId);
					continue;
				}
				routeNameMap.put(routeId, agencyId + "@@" + routeName);
			}
		}
		catch (Exception  e)
		{
			e.printStackTrace();
		}
		if (verbose) System.out.println(routeNameMap);
		return routeNameMap;
	}
	
	
	/**
	 * Every agency's route list is downloaded to the same fileStart path and parsed immediately,
	 * so each download overwrites the previous one. Agencies whose file cannot be read are
	 * skipped. An exception ends the loop, and the map keeps the routes gathered so far.
	 */
	public HashMap collectRoutesForAgencies(ArrayList aIds, String urlStart, String fileStart)
	{
		 HashMap routeMap= new HashMap();
		try{
			for (String agencyId: (ArrayList<String>)aIds)
			{
				String agencyUrl = urlStart + URLEncoder.encode(agencyId) + "/routes";
				JSONObject agencyRoutes = readJsonObjectFile(agencyUrl, fileStart);
				if (agencyRoutes == null) continue;
				JSONArray rlist = agencyRoutes.getJSONArray("items");
				collectRoutes(agencyId, rlist, routeMap);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return routeMap;
	}
	
	public void addRouteStops(String routeId, int firstSeq, JSONObject mtJsonObjectItem, String runId)
	{
		if (mtJsonObjectItem == null) return;
		try {
			JSONArray stops = mtJsonObjectItem.getJSONArray("items");
			for (int j = 0; j < stops.length(); j++) {
				JSONObject stop = stops.getJSONObject(j);
				// Name, latitude and longitude are read before the id. A stop missing one of them
				// throws to the outer catch and ends this run's loop, whereas a missing id skips
				// only that stop.
				String name = stop.getString("display_name");
				name = name.replace(",", "");
				String lat = stop.get("latitude").toString();
				String lon = stop.get("longitude").toString();
				String stopId = "";
				try
				{
					stopId = stop.getString("id");
				} catch (Exception e)
				{
					System.err.println("No stopid in route:" + routeId + " " + name  );
					continue;
				}
				JSONObject obj2 = new JSONObject();
				obj2.put("goBack", firstSeq);
				obj2.put("seqNo", j);
				obj2.put("routeId", routeId);
				obj2.put("stationNameZh", name);
				obj2.put("stationId", stopId + "@" + runId);
				obj2.put("longitude", lon);
				obj2.put("latitude", lat);
				obj2.put("stopLocationId", stopId);
				obj2.put("stationEn",  name);
				routeStopsArray.put(obj2);
				// Only the first run that reaches a stop adds it to stopsArray, with that run's
				// name and coordinates.
				if (!stopIds.contains(stopId)) 
				{
					JSONObject obj3 = new JSONObject();
					obj3.put("id", stopId);
					obj3.put("lon", lon);
					obj3.put("lat", lat);
					obj3.put("name",  name);
					obj3.put("english",  name);
					stopsArray.put(obj3);
					stopIds.add(stopId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static int defaultLimit = 50;
	
	public static final String BOM = "\uFEFF";
	private static final String USER_AGENT = "Mozilla/5.0";
	/**
	 * Records the URL as passed to downloadFile, before '+' is rewritten.
	 */
	public String lastUrl="";

	/**
	 * Sends a GET for JSON, then rewrites the estimate for the key built from the first and third
	 * '&' parts. It first stores an empty estimate with -1 seconds, then a summary of at most the
	 * first three items of "items".
	 */
	public void downloadPredictions(String id, String agencyKey, String url, String allowedRunId) 
	{
			downloadOk = false;
		try {
			JSONArray runsCombined = new JSONArray();

				if (verbose) System.out.println("[BUS] Downloading ...." + url);
				HttpURLConnection httpConnection = (HttpURLConnection) (new URL(url)).openConnection();
				httpConnection.setRequestMethod("GET");
		        httpConnection.setRequestProperty("accept", "application/json");
				httpConnection.setRequestProperty("User-Agent", USER_AGENT);
				int responseCode = httpConnection.getResponseCode();
				if (responseCode == 200) {
					InputStream httpInputStream = httpConnection.getInputStream();
	
		            InputStreamReader esultStream = new InputStreamReader(httpInputStream);
		            BufferedReader in = new BufferedReader(esultStream);

		            String inputLine;
		           StringBuilder response = new StringBuilder();
		 
		           while ((inputLine = in.readLine()) != null) {
		                 response.append(inputLine);
		           }
		           in.close();
	
		            esultStream.close();
		           httpInputStream.close();
		           
	 			if (verbose) System.out.println(response.toString());
		 		
		 		String stopCode = "";
		 		// With other than three parts, stopCode stays empty and no placeholder estimate is
		 		// stored.
		 		String[] keyParts = id.split("&");
		 		if (keyParts.length == 3)
		 		{
		 		 	stopCode = keyParts[0];
		 			String routeCode = keyParts[1];
		 			EstimateTimeInfo.insertSingaporeEstimateTime(stopCode, keyParts[2], null, null, null, -1, null);
		 		}
		 		String requestedRun = "";
				// requestedRun is the text after the first '@', for example "92_216_1" from
				// "los03102@92_216_1"; with no '@' it stays empty and no run filter applies.
				String[] requestedRunParts = allowedRunId.split("@");
				if (requestedRunParts.length > 1) requestedRun = requestedRunParts[1];

				JSONObject obj2 = new JSONObject(response.toString());
				JSONObject mtArrayObjectResult = obj2;
				JSONArray predictions = mtArrayObjectResult.getJSONArray("items");
				StringBuilder sbBark = new StringBuilder();
				int max = predictions.length() - 1;
				JSONObject p;
				String timeSeconds = "";
				String prediction = "";
				int preditedSeconds = -1;
				String predictedTime1 = "";
				String runId;
				int nextCount = 1;
				boolean firstKept = true;
				for (int i = 0; i <= max; i++) {
					// The cap counts raw items, so items skipped by the run filter below still use
					// up one of the three slots.
					if (i >= 3) break;
					p = predictions.getJSONObject(i);
					// Stays -3 when "seconds" is absent, and the item then contributes empty text.
					int timeSecondsNum = -3;
					timeSeconds =  "";
					try {
						timeSeconds = "" + p.getInt("seconds");
					} catch (Exception e) {
					}
					runId = "";
					try {
						runId = p.getString("run_id");
					} catch (Exception e) {
					}
					
					// for the los80 lines only predictions of the requested run are kept
					if (id.startsWith("los80") && !requestedRun.isEmpty())
					{
						if (!runId.equals(requestedRun))
						{
							continue;
						}
					}

					if (!timeSeconds.isEmpty()) timeSecondsNum = Integer.parseInt(timeSeconds);
					 String predictedTime = "";
					if (timeSecondsNum < 0)
					{
						predictedTime = "";
						prediction = "";
					}
					else
					{
						predictedTime = formatTimeFromNow(timeSecondsNum);

						// Up to 60 seconds reads "● < 1 min". Otherwise minutes are rounded, so
						// 390 seconds gives 6.5 and then "● 7 min" for the first kept item. A
						// second item of 600 seconds gives "● next2: 10 min".
						if (timeSecondsNum <= 60) {
							prediction = "● < 1 min";
						} else {
							String prefix = firstKept ? "● " : ("● next" + nextCount + ": " );
							 	prediction = prefix + Math.round((timeSecondsNum / (double) 60))
									+ " min";

						}

						if (!predictedTime.isEmpty()) prediction += " (Arrival at " + predictedTime + ")";
						// Counts only items with a time, so the label after an item with no time
						// keeps the previous number.
						nextCount++;

					}
					// The first kept item supplies the stored clock time and seconds, even when it
					// has no time. If no item is kept, the summary uses "" and -1.
					if (firstKept)
					{
						firstKept = false;
						predictedTime1 = predictedTime;
						preditedSeconds = timeSecondsNum;
					}
					
					// Puts a newline only between entries; an empty first entry adds no leading
					// break.
					if (!sbBark.toString().isEmpty()) sbBark.append("\n");
					sbBark.append(prediction);

				}
				 
				 EstimateTimeInfo.insertSingaporeEstimateTime(stopCode, allowedRunId, null, predictedTime1, predictedTime1, preditedSeconds,
							 sbBark.toString());
				 System.out.println(id + "..." + sbBark);
		        }
		        else {
		        	if (verbose) System.out.println("No file to download. Server replied HTTP code: " + responseCode);
				}
		        httpConnection.disconnect();
		        // Reached for any HTTP status once the connection succeeds; parse errors skip it
		        // and leave the flag false.
		        downloadOk = true;
		} catch (MalformedURLException e2) {
			e2.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		} catch (JSONException e2) {
			e2.printStackTrace();
		} 
	}
	
	/**
	 * For each collected route, downloads its runs and then each run's stops. A route is added to
	 * routesArray only if at least one run's stops loaded. An exception anywhere ends the whole
	 * loop, but routes already processed stay in the arrays.
	 */
	public void collectRouteRuns(HashMap routeIdNames, String urlStart, String fileStart)
	{
		try {
			for (String routeId: (Set<String>) routeIdNames.keySet())
			{
				String[] arr = ((String)routeIdNames.get(routeId)).split("@@");
				String aId = arr[0];
				String routeDisplayName = arr[1].replace(",", "").trim();
				// Trims the route id from the display name. Route "2" with "2 - Downtown (2)"
				// loses "2 - " and then the "(2)" suffix, leaving "Downtown".
				if (routeDisplayName.startsWith(routeId + " - ")) routeDisplayName = routeDisplayName.substring(routeId.length() + 3);
				else if (routeDisplayName.startsWith(routeId)) routeDisplayName = routeDisplayName.substring(routeId.length());
				if (routeDisplayName.endsWith("(" + routeId + ")")) routeDisplayName = routeDisplayName.replace("(" + routeId + ")", "").trim();	
				// URLEncoder form-encodes spaces as '+', which path segments do not decode, so '+'
				// is rewritten to %20.
				JSONObject runsObj = readJsonObjectFile( urlStart + URLEncoder.encode(aId).replace("+", "%20") + "/routes/" + URLEncoder.encode(routeId).replace("+", "%20") + "/runs", 
						fileStart);
				if (runsObj == null) continue;
				JSONArray rlist = runsObj.getJSONArray("items");
				boolean addedRoute = false;
				String rdest = "";
				String rDefaultDest = "";
				for (int i = 0; i < rlist.length(); i++)
				{
					String previousDest = rdest;
					JSONObject robj = rlist.getJSONObject(i);
					String runId = robj.getString("id");
					rdest = robj.getString("display_name");
					rdest = rdest.replace(",",  "");
					if (rdest.startsWith(routeId + " - ")) rdest = rdest.substring(routeId.length() + 3);
					else if (rdest.startsWith(routeId)) rdest = rdest.substring(routeId.length());
					// At index 0 the name goes to rDefaultDest, and rdest is reset to the empty
					// previous value. After the loop rdest holds the name of the last run read,
					// even if that run's stops failed to load.
					if (i == 0)
					{
						// the first run names the destination, the later runs the departure
						rDefaultDest = rdest;
						rdest = previousDest;
					}
					
					String newUrl = "http://api.metro.net/agencies/" + aId + "/routes/" + 
							URLEncoder.encode(routeId).replace("+", "%20") + "/runs/" + 
							URLEncoder.encode(runId).replace("+", "%20")  + "/stops";
					// Each run's stops go to fileStart plus the run index, for example
					// "RouteStoplam.json0". These paths are reused and overwritten by every route.
					JSONObject mtArrayObjectResult = readJsonObjectFile( newUrl, fileStart + i);
					if (mtArrayObjectResult == null)
					{
						System.err.println("no routestops Route-RunId:" + routeId + " " + runId + " " + newUrl);
						continue;
					}
						
					addRouteStops(routeId, i, mtArrayObjectResult, runId);
					addedRoute = true;
				}
				if (addedRoute && !routeIds.contains(routeId))
				{
					JSONObject obj2 = new JSONObject();
					obj2.put("routeId", routeId);
					obj2.put("name", routeId);
					obj2.put("departure", rdest);
					obj2.put("destination", rDefaultDest + "@@" + routeDisplayName);
					obj2.put("english", routeId);
					obj2.put("departureen", rdest);
					obj2.put("destinationen", rDefaultDest);
					routesArray.put(obj2);
					routeIds.add(routeId);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
}

	/**
	 * Streams the body to filePath in 8 KiB chunks and returns true only for a 200 reply that was
	 * copied without an I/O error. Any other status or an exception returns false and leaves this
	 * method's own flag unset.
	 */
	public boolean downloadFile(String url, String filePath) 
	{
		boolean ok = false;
		lastUrl = url;
		// Unlike the other callers, this rewrites '+' in the whole URL, query included.
		url = url.replace("+", "%20");
		try {
			if (verbose) System.out.println("[BUS] Downloading ...." + url);
			URL downloadFile = new URL(url);
				 int responseCode;
					HttpURLConnection httpConnection = (HttpURLConnection) (downloadFile.openConnection());

				   /*
					our next step is to make http request.
					having response code from http request will tell us if there is something to be downloaded.
				 	*/
					 	
					httpConnection.setRequestMethod("GET");
					httpConnection.setRequestProperty("User-Agent", USER_AGENT);

					responseCode = httpConnection.getResponseCode();
					if (responseCode == HttpURLConnection.HTTP_OK) {
					
						InputStream httpInputStream = httpConnection.getInputStream();
					
			     	/*
					if everything goes fine, then http response code should be 200.
					and now, filePath is where download will be saved.
				 */
						
					FileOutputStream sourceFOS = new FileOutputStream(filePath);

					 /*
					 this buffer plays the role of transferring bytes from internet to our storage.
					 */
					byte[] buffer = new byte[1024 * 8];

					int bufferLength;

					/* Read bytes from input stream to buffer.
					   once there is nothing to read in input stream, loop will exit.
					*/
					while ((bufferLength = httpInputStream.read(buffer)) > 0) 
					{
						// write everything in buffer to output stream ("source" here)
						sourceFOS.write(buffer, 0, bufferLength);
					}
					sourceFOS.close();
					httpInputStream.close();
					ok = true;
					if (verbose) System.out.println("File downloaded to " + filePath);
					}
					else {
						if (verbose) System.out.println("No file to download. Server replied HTTP code: " + responseCode);
					}
					httpConnection.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ok;
	}
	
	/**
	 * Expects "city+route&prefix+stop&run". The first two parts need at least three characters, or
	 * substring throws to the caller. Returns false only for a malformed id; download failures
	 * still return true.
	 */
	public boolean updatePredictions(String id, HashMap hm, Object obj)
	{
		statusMap = hm;
		lock = obj;
		String[] ids = id.split("&");
		if (ids.length != 3) return false;
		String cityCode = ids[0].substring(0, 3);
		String routeId = ids[0].substring(3);
		String stopCode = ids[1];
		// A first part starting with "los8" selects the lametro-rail agency and anything else
		// selects lametro. The stop code loses its first three characters.
		String url1 = "http://api.metro.net/agencies/" + (ids[0].startsWith("los8") ? "lametro-rail" : "lametro") + "/routes/" + URLEncoder.encode(routeId).replace("+", "%20") + "/stops/" + URLEncoder.encode(stopCode.substring(3)).replace("+", "%20")  + "/predictions";
		downloadPredictions(id, cityCode, url1,  ids[2]);
		// Completion is marked after the download whatever its outcome, and only when the caller
		// supplied both a map and a lock.
		if (statusMap !=null && lock != null)
		{
			this.markCompleted(id);
		}
		return true;
	}

	
	// downloads data for agencies into routeStopsfile, stops file, routes file
	public boolean buildAgencyData(String dir, JSONObject jsons, JSONObject jsonRoutes, JSONObject js)
	{
		// Resets every output array and dedup set, so each call builds from scratch. The caller's
		// three objects receive the stops, route-stops and routes under "result". Always returns
		// true, even when downloads fail and the arrays stay empty.
		verbose = true;
		routeStopsArray = new JSONArray();
		stopsArray = new JSONArray();
		routesArray = new JSONArray(); 
		stopIds = new HashSet();
		routeIds  = new HashSet();
		String agencyFile = dir + "/Agency" + fileSuffix + ".json";
		ArrayList agencyKids = getIdList( readJsonArrayFile("http://api.metro.net/agencies/", agencyFile));
		String agencyFileRoutes = dir + "/AgencyRoute" + fileSuffix + ".json";
		HashMap routeIdNames = collectRoutesForAgencies( agencyKids, "http://api.metro.net/agencies/", agencyFileRoutes);
		String agencyFileRouteStop =  dir + "/RouteStop" + fileSuffix + ".json";
		collectRouteRuns( routeIdNames, "http://api.metro.net/agencies/", agencyFileRouteStop);
		try {
			jsons.put("result", stopsArray);
			jsonRoutes.put("result", routeStopsArray);
			js.put("result",  routesArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
		return true;
		
	}
	/**
	 * Synchronizing on a null lock throws, so lock must be set first, as updatePredictions does
	 * before calling this.
	 */
	public void markCompleted(String id)
	{
		// mark the entry as completed (1) if it is still in the status map
		synchronized(lock)
		{
			if (statusMap.get(id) != null) statusMap.put(id, 1);
	    }
	}
	/**
	 * Starts the fetch thread and waits for it to finish, so the download is in effect
	 * synchronous. Always returns false; callers read downloadOk instead. If interrupted, it stops
	 * waiting while the thread may still be running.
	 */
	public boolean runDownloadThread(String url, String filePath)
	{
		FetchThread2 bc = new FetchThread2(this, url,  filePath);
		bc.start();
		try {
			bc.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Queries vehicles of one lametro route, taking the route id after the three-character prefix.
	 * A key of three characters or fewer returns an empty list without a request.
	 */
	public ArrayList fetchVehicles(String routeKey) 
	{
		ArrayList vehicles = new ArrayList();
		if (routeKey.length() <= 3) return vehicles;
		try {
			String cityCode = routeKey.substring(0, 3);
			String url = "http://api.metro.net/agencies/lametro/routes/" + routeKey.substring(3) + "/vehicles/";

			ArrayList marfaners = new ArrayList();
			    JSONArray runsCombined = new JSONArray();

					if (verbose) System.out.println("[BUS] Downloading ...." + url);

				HttpURLConnection httpConnection = (HttpURLConnection) (new URL(url)).openConnection();

					httpConnection.setRequestMethod("GET");
			        httpConnection.setRequestProperty("accept", "application/json");
					httpConnection.setRequestProperty("User-Agent", USER_AGENT);
					int responseCode = httpConnection.getResponseCode();
					if (responseCode == 200) {
						InputStream httpInputStream = httpConnection.getInputStream();
		
			            InputStreamReader esultStream = new InputStreamReader(httpInputStream);
			            BufferedReader in = new BufferedReader(esultStream);
			 
			            String inputLine;
			           StringBuilder response = new StringBuilder();
			 
			           while ((inputLine = in.readLine()) != null) {
			                 response.append(inputLine);
			           }
			           in.close();
		
			            esultStream.close();
			           httpInputStream.close();
		 		if (verbose) System.out.println(response.toString());
					JSONObject iObj = new JSONObject(response.toString());
					JSONArray locations = iObj.getJSONArray("items");
					for (int i = 0; i < locations.length(); i++)
					{
						JSONObject o = locations.getJSONObject(i);
						try {
							double  lng = o.getDouble("longitude");
							double lat = o.getDouble("latitude");
							String routeTag = o.getString("id");
							String runId = o.getString("run_id");
							  String runIdStr = "";
							// Only the last character of run_id becomes the number, so "92_216_1"
							// gives 1. A run_id of two characters or fewer, or one ending in a
							// non-digit, makes parseInt throw and the vehicle is skipped.
							if ( runId.length() > 2) runIdStr = runId.substring(runId.length() -  1);
						  int runIdTag = Integer.parseInt(runIdStr);
							vehicles.add(new BusLocationInfo(routeTag, lat, lng, runIdTag, "", ""));
						} catch (Exception e) {
						}

					}
					}
					else {
						if (verbose) System.out.println("No file to download. Server replied HTTP code: " + responseCode);
					}
					httpConnection.disconnect();
					downloadOk = true;

		} catch (MalformedURLException e2) {
			e2.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		} catch (JSONException e2) {
				e2.printStackTrace();
			}
		return vehicles;
	}
	/**
	 * Downloads source to target, then reads the file as UTF-8. Returns null when downloadOk is
	 * false after the join or the content does not parse.
	 */
	public JSONArray readJsonArrayFile( String source, String target)
	{
		runDownloadThread(source, target);
		if (!downloadOk) return null;
		  JSONArray arr = null;
		try {
			String content = FileUtil.read(target, "UTF-8");
			arr = new JSONArray(content);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return arr;
	}
	/**
	 * Same steps as readJsonArrayFile, but parses a JSON object.
	 */
	public JSONObject readJsonObjectFile( String source, String target)
	{
		runDownloadThread(source, target);
		if (!downloadOk) return null;
		  JSONObject arr = null;
		try {
			String content = FileUtil.read(target, "UTF-8");
			arr = new JSONObject(content);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return arr;
	}

	/**
	 * Reads a SIRI VehicleMonitoring reply and maps cityCode + StopPointRef to the set of
	 * PresentableDistance strings of vehicles heading there. Only the first monitoring delivery is
	 * used, and a failed request returns an empty map.
	 */
	public HashMap fetchVehicleDistances(String cityCode, String url) 
	{
		downloadOk = false;
		HashMap stopDistanceMap = new HashMap();
			try {
						JSONArray array = new JSONArray();

						System.out.println("[BUS] Downloading ...." + url);

						HttpURLConnection httpConnection = (HttpURLConnection) (new URL(url)).openConnection();

						// our next step is to make http request.
						// having response code from http request will tell us if there is something to be
						// downloaded.
						int responseCode;

						httpConnection.setRequestMethod("GET");
						   httpConnection.setRequestProperty("accept", "application/json");
						httpConnection.setRequestProperty("User-Agent", USER_AGENT);

						responseCode = httpConnection.getResponseCode();
						if (responseCode == HttpURLConnection.HTTP_OK) {
							InputStream httpInputStream = httpConnection.getInputStream();
								  InputStreamReader esultStream = new InputStreamReader(httpInputStream);
						            BufferedReader in = new BufferedReader(esultStream);
						 
						            String inputLine;
						           StringBuilder response = new StringBuilder();
						 
						           while ((inputLine = in.readLine()) != null) {
						                 response.append(inputLine);
						           }
						           in.close();
									            esultStream.close();
						           httpInputStream.close();
					 		if (verbose) System.out.println(response.toString());

							JSONObject obj = new JSONObject(response.toString());
							String replyTime = obj.getJSONObject("Siri").getJSONObject("ServiceDelivery").getString("ResponseTimestamp");
							JSONArray moniterDeliveries = obj.getJSONObject("Siri").getJSONObject("ServiceDelivery").getJSONArray("VehicleMonitoringDelivery");
							if (moniterDeliveries.length() > 0)
							{
								JSONArray vehicleArray = moniterDeliveries.getJSONObject(0).getJSONArray("VehicleActivity");
								for (int i = 0; i < vehicleArray.length(); i++)
								{
									JSONObject vi = vehicleArray.getJSONObject(i);
									JSONObject vehJourney = vi.getJSONObject("MonitoredVehicleJourney");
									String lineRef = vehJourney.getString("LineRef");
									String distance = "";
									String stopCode = "";
									try {
										// A vehicle missing any part of this path keeps empty
										// values and is skipped by the check below.
										distance = vehJourney.getJSONObject("MonitoredCall").getJSONObject("Extensions").getJSONObject("Distances").getString("PresentableDistance");
										stopCode = vehJourney.getJSONObject("MonitoredCall").getString("StopPointRef");
									} 
									catch (Exception e)
									{
									}
									if (stopCode.isEmpty() || distance.isEmpty()) continue;
									String stopAndroute = cityCode + stopCode;
									// The set holds distinct strings, so two vehicles at the same
									// stated distance count once.
									HashSet distanceSet = (HashSet)stopDistanceMap.get(stopAndroute);
									if (distanceSet == null)
										{
										distanceSet = new HashSet();
										distanceSet.add(distance);
										stopDistanceMap.put(stopAndroute,  distanceSet);
									}
									else
										distanceSet.add(distance);
								}
							}
						} else {
							if (verbose) System.out.println("No file to download. Server replied HTTP code: " + responseCode);
						}
						httpConnection.disconnect();

					downloadOk = true;
				} catch (MalformedURLException e2) {
					e2.printStackTrace();
				} catch (IOException e2) {
					e2.printStackTrace();
				} catch (JSONException e2) {
				e2.printStackTrace();
			} 
			return stopDistanceMap;
	}
}
