/*
 * Fetches live bus data over HTTP and turns it into records for the app: vehicle positions for a
 * route, arrival estimates for a stop, and a full export of routes and stops. Stop-time lookups
 * enter through fetchStopTimes or fetchStopTimesByStopId, which build a URL and call
 * downloadStopTimes or fetchDepartures; those write HTML snippets into EstimateTimeInfo. Stop
 * responses are cached per stop for five seconds in static maps shared by all instances. An export
 * runs exportAll, then buildNameMap, then downloadRoutesAndStops, then parseStops, and fills
 * instance arrays that exportAll must reset first. Each request key is sent as an hourly MD5 hash
 * built by nextApiKey.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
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
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusDataFetcher {

	/**
	 * Sent as the User-Agent header on every HTTP request this class makes.
	 */
	private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36";
	public static int resultLimit = 50;
	/**
	 * Next position in apiKeys when rotateKeys is on; nextApiKey wraps it back to 0 when it
	 * reaches the array length.
	 */
	public static int keyIndex;
	/**
	 * Pool of request keys, extended by addApiKeys; a raw key is never put in a URL, only the MD5
	 * hex produced by nextApiKey.
	 */
	public static String[] apiKeys = { "YOUR_API_KEY"
	};
	/**
	 * When true, nextApiKey takes keys in round-robin order; when false, it picks one at random.
	 */
	public static boolean rotateKeys;
	/**
	 * Turns on progress printing and the writing of edbvehicle.json and edbstoptimes.json
	 * snapshots; main, testKeys and exportAll switch it on for the whole process.
	 */
	public static boolean debugMode;
	/**
	 * URL templates read only through StringDecoder.decode: index 0 is the vehicle feed prefix, 1
	 * the departures prefix taking a stop code, 2 the per-service prefix, 3 the service list.
	 */
	static String[] apiUrls = {"ENhitrtrpisg:r/w/utlflehaapdpf.hciowmt/taapiil/wwketbasaiwtreg/vveexhqiecalsedsy_roynz_greoourtfeo.dpnhlpr?prdoeuitaei_oiwdp=u",
									"ENhzttthpysf:x/y/utpfaeyatpjpe.ecboxmi/panpkix/dwxedbzsyiktreh/hswtqozpp_vtqinmxewsz.tpihcpe?esotkotpo_diwdc=r",
									"ENhotztfpwsi:c/a/htrfdejadpjpq.hcnolmj/raqpqin/qwqejbzseittyec/hrroxuftner.kpghopw?vsyeqrdvpincbey_fnsasmxek=l",
									"ENhutxtbptst:e/j/atdfmepayprpp.xcbobmq/uaypoie/owkekbpszipteer/pskedrxvbifccejst.opghvpj",};
	/**
	 * Written only by downloadToFile, which stores each URL it is given here.
	 */
	public String lastRequestUrl = "";
	/**
	 * When true, fetchVehicles and fetchDepartures read the local snapshot files instead of the
	 * network.
	 */
	public static boolean offlineMode;
	/**
	 * Stop id to the Date of its last successful fetch; together with cachedResponses it lets a
	 * repeat lookup within 5000 ms skip the network.
	 */
	static HashMap cacheTimes = new HashMap();
	/**
	 * Stop id to the JSONArray of arrivals stored at the time kept in cacheTimes.
	 */
	static HashMap cachedResponses = new HashMap();
	static boolean useCache = true;
	public static final String BOM = "\uFEFF";
	/**
	 * Flat pairs of from-name and to-name, so the length must be even because translateDestination
	 * reads i + 1. A from-name of the form "route@name" applies only to that route.
	 */
	public static String[] nameAliases = {"Royal Infirmry","Royal Infirmary","Kings Buildngs","Kings Buildings",
			"19@Leith Street","King's Road",    "44@Wallyford",   "Whitecraig","X7@Edinburgh","West End",}; 
	/**
	 * Reset to false at the start of downloadStopTimes and fetchDepartures and set true if they
	 * finish without a caught exception; loadJsonObject and loadJsonArray read it after
	 * downloadInThread to decide whether to read the file.
	 */
	public boolean lastSuccess = false;
	/**
	 * Vehicle id to the route id it was last seen on, filled by fetchVehicles.
	 */
	static HashMap vehicleRoutes = new HashMap();
	/**
	 * Appended to export file names, e.g. siteId "x" gives "x/AgencyRouteedb.json".
	 */
	String fileSuffix = "edb";
	HashMap pendingRoutes = new HashMap();
	HashMap pendingStops = new HashMap();
	HashMap stopNameMap = new HashMap();
	HashSet<String> seenStops = new HashSet();
	HashMap routeNameMap = new HashMap();
	HashMap destinationMap = new HashMap();
	/**
	 * Export accumulators: exportAll creates them fresh, then downloadRoutesAndStops and
	 * parseStops append to them. Calling parseStops before exportAll fails on null.
	 */
	JSONArray routeStopsResult;
	JSONArray stopsResult;
	JSONArray routesResult;
	HashSet<String> routeIds;
	HashSet<String> stopIds;
	/**
	 * Request-count map and its guard object, handed in by the fetchStopTimes methods and used
	 * only by markCached.
	 */
	HashMap requestCounts;
	Object lock;

	/**
	 * Converts one signed byte to two lowercase hex digits, e.g. -1 becomes 255 and then "f" +
	 * "f".
	 */
	public static String toHex(byte input) {
		int i = input;
		String[] encodichar = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
				"a", "b", "c", "d", "e", "f" };
		// Java bytes range from -128 to 127, so adding 256 maps negatives to 128..255 before the
		// two table lookups.
		if (i < 0)
			i = 256 + i;
		return encodichar[i / 16] + encodichar[i % 16];
	}

	/**
	 * routeId is a three-character city prefix plus a service id in which '!' stands for ':'; e.g.
	 * "edbN3!66" requests service "N3:66", encoded as "N3%3A66". The method returns one
	 * BusLocationInfo per parsed vehicle and adds each vehicle id to routesToStopsMap under its
	 * next stop's key. On any network or JSON failure it returns an empty list.
	 */
	public static ArrayList fetchVehicles(String routeId, HashMap routesToStopsMap) {

		// routeId needs at least three characters; a shorter one makes substring throw here,
		// before the try block.
		routeId.substring(0, 3);
		String busroute = routeId.substring(3);
		// URLEncoder encodes spaces as '+', which is then rewritten to %20.
		if (!busroute.isEmpty())
			busroute = URLEncoder.encode(busroute.replaceAll("!", ":")).replace(
					"+", "%20");
		String uri = StringDecoder.decode(apiUrls[0]) + busroute;

		ArrayList result = new ArrayList();

		try {
			StringBuilder strb = new StringBuilder();
			if (offlineMode) {
				String data = FileUtil.read("edbvehicle.json", "UTF-8");
				strb.append(data);
			} else {
				URL url = new URL(uri);
				HttpURLConnection httpConn = (HttpURLConnection) url
						.openConnection();
				httpConn.setRequestMethod("GET");
				httpConn.setRequestProperty("accept", "application/json");
				httpConn.setRequestProperty("User-Agent", USER_AGENT);
				int responseCode = httpConn.getResponseCode();

				// always check HTTP response code first
				if (responseCode == HttpURLConnection.HTTP_OK) {
					// opens input stream from the HTTP connection

					InputStream inputStream = httpConn.getInputStream();
					InputStreamReader isr = new InputStreamReader(inputStream);
					BufferedReader in = new BufferedReader(isr);

					String inputLine;

					while ((inputLine = in.readLine()) != null) {
						strb.append(inputLine);
					}
					in.close();
					isr.close();
					inputStream.close();
					if (debugMode)
						FileUtil.writeFile("edbvehicle.json", strb.toString());

				} else {
					System.out
							.println("No file to download. Server replied HTTP code: "
									+ responseCode);
				}
				httpConn.disconnect();
			}
			ReadBusInfoDB.getRouteInfo(routeId);

			JSONObject vs = new JSONObject(strb.toString());
			JSONArray vehiclearray = vs.getJSONArray("vehicles");
			if (vehiclearray.length() > 0) {
				// fetch vehicle data
				for (int i = 0; i < vehiclearray.length(); i++) {
					try {
						JSONObject trans = vehiclearray.getJSONObject(i);
						String vid = trans.getString("vehicle_id");
						// The getString calls whose results are dropped still throw when a field
						// is missing, which skips that vehicle through the inner catch.
						trans.getString("service_name");
						double x = trans.getDouble("latitude");
						double y = trans.getDouble("longitude");
						Double bearingd = trans.getDouble("heading");
						String stopId = trans.getString("next_stop_id");
						trans.getString("destination");
						// Heading is truncated, not rounded, e.g. 271.8 becomes "271".
						int bearing = bearingd.intValue();
						BusLocationInfo bl = new BusLocationInfo(vid, x, y, 0,
								"", bearing + "");
						bl.routeId = routeId;
						result.add(bl);
						// map the next stop to the vehicles heading for it
						String stopKey = routeId.substring(0, 3) + stopId + "_"
								+ 0;
						if (routesToStopsMap != null) {
							HashSet route = (HashSet) routesToStopsMap
									.get(stopKey);
							if (route == null) {
								route = new HashSet();
								route.add(vid);
								routesToStopsMap.put(stopKey, route);
							} else {
								route.add(vid);
							}
						}
						if (!vid.isEmpty())
							vehicleRoutes.put(vid, routeId);
					} catch (Exception e) {
					}
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * With rotateKeys on, each fetchStopTimes call advances keyIndex by one, so loop index i
	 * matches the key tried as long as keyIndex starts at 0.
	 */
	public static void testKeys(){
		BusDataFetcher bd = new BusDataFetcher();
		debugMode = true;
		rotateKeys = true;
		for(int i=0;i<apiKeys.length;i++){
			System.out.println("Test Key "+i+" "+apiKeys[i]);
			boolean r= bd.fetchStopTimes("edb62&cta14508&cta2970@Northbound", new HashMap(), new Object());
			if (r==false){
				System.err.println("Error: "+i+" "+apiKeys[i]);
			}
		}
	}
	
	/**
	 * Appends comma-split keys after the existing ones without trimming, so "a, b" adds " b". Null
	 * input throws inside the try, and the keys stay unchanged.
	 */
	public static void addApiKeys(String keys){
		try {
		String[] allKeys = keys.split(",");
		String[] newkeys = new String[apiKeys.length+allKeys.length];
		int i=0;
		for(int j=0; j<apiKeys.length;j++){
			newkeys[i]=apiKeys[j];
			i++;
		}
		for(int j=0; j<allKeys.length;j++){
			newkeys[i]=allKeys[j];
			i++;
		}
		apiKeys = newkeys;
	} catch (Exception e) {
	}
	}
	public static void main(String[] args) {
		BusDataFetcher bd = new BusDataFetcher();
		debugMode = true;
		ReadBusInfoDB.initialize("citydb/busedinburgh", "En");

		bd.fetchStopTimesByStopId("edb19!92&edb36246286&edb36246286_0", new HashMap(), new Object());
		EstimateTimeInfo.printEstimateTime();
		HashMap<String,HashSet<String>> vehicleRouterMap = new HashMap();
				ArrayList<BusLocationInfo> list = fetchVehiclesAsync(
						"edbN3!66", vehicleRouterMap);
				System.out.println(list);
				System.out.println(vehicleRouterMap);
	}

	/**
	 * Picks a key, appends the current hour in London as "yyyyMMddHH", and returns the
	 * 32-character lowercase MD5 hex of that string, so the value changes each hour. It returns
	 * null if hashing throws.
	 */
	private static String nextApiKey() {
		 int index = (int) ((double)apiKeys.length*Math.random());
if (rotateKeys) {
	index = keyIndex;
	keyIndex++;
	if (keyIndex==apiKeys.length)
		keyIndex=0;
}
// Keeps a rotated keyIndex inside the array; a random index is already below the length.
if(index>=apiKeys.length)
	index=0;

		String apiKey = apiKeys[index];
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyyMMddHH");
		Date date = new Date();
		// The zone is fixed so the hour in the hash does not depend on the host's time zone.
		dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/London"));
		String london = dateFormat.format(date);
		String result = null;

		try {
			String allkey = apiKey + london;
			// Create MD5 Hash
			MessageDigest digest = MessageDigest
					.getInstance("MD5");
			// getBytes uses the platform default charset.
			digest.update(allkey.getBytes());
			byte messageDigest[] = digest.digest();
			
			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++)
				hexString.append(BusDataFetcher.toHex(messageDigest[i]));
			
			result = hexString.toString();
		} catch (Exception e) {
		}
		
		return result;
	}
	
	/**
	 * Runs ParseTask on a one-thread pool and blocks on get, so the caller still waits for the
	 * result. A new pool is made for each call and shut down afterwards; any exception yields an
	 * empty list.
	 */
	public static ArrayList fetchVehiclesAsync(final String routeId, HashMap routesToStopsMap){
		
		ExecutorService taskExecutor = Executors.newFixedThreadPool(1);
		Future future = taskExecutor.submit(new ParseTask(routeId, routesToStopsMap));
		
		ArrayList list = new ArrayList();
		try {
			list = (ArrayList)future.get();
    	} catch (Exception e) {
				e.printStackTrace();
		} 
		taskExecutor.shutdown();
		return list;
	}

	public static void setNameAliases(String aliases) {
		try {
			// Replaces the whole alias table; the string must hold an even number of
			// comma-separated entries.
			nameAliases = aliases.split(",");
		} catch (Exception e) {
		}
	}

	/**
	 * Walks nameAliases two entries at a time and returns the to-name of the first
	 * case-insensitive exact match, or the input name unchanged. E.g. routeId "19" with name
	 * "leith street" returns "King's Road", while any route maps "Royal Infirmry" to "Royal
	 * Infirmary".
	 */
	public static String translateDestination(String routeId, String name) {
		for (int i = 0; i < nameAliases.length; i = i + 2) {
			String key = nameAliases[i];
			if (key.contains("@")) {
				String[] parts = key.split("@");
				if (parts[0].equals(routeId)) {
					key = parts[1];
				} else {
					continue;
				}
			}
			if (key.toLowerCase().equals(name.toLowerCase())) {
				return nameAliases[i + 1];
			}
		}
		return name;
	}

	/**
	 * Appends one route-stop record per stop that has an "sms" code and adds each new stop id once
	 * to stopsResult. Stops without a code are logged and skipped, and they do not use up a
	 * sequence number, so seqNo starts at 1 on the first kept stop. Returns that first stop's
	 * name, or "" if none was kept.
	 */
	public String parseStops(String routeId, int goBack, JSONArray ja,
			HashMap stopLocationId) {
		int seqNo = 0;
		String startStopName = "";
		try {
			for (int i = 0; i < ja.length(); i++) {
				JSONObject js = ja.getJSONObject(i);
				String stopName = js.getString("name");
				// Commas are stripped from names, likely because names are later joined into
				// comma-separated text.
				stopName = stopName.replace(",", "");
				String y = (js.get("latitude").toString());
				String x = (js.get("longitude").toString());

				String stopId;
				try {
					stopId = js.getString("sms");
					String stopLoc = js.getString("id");
					// Records the sms code to feed-id mapping for the caller's map.
					stopLocationId.put(stopId, stopLoc);
				} catch (Exception e) {

					System.err.println("No stopid in route:" + routeId + " " + stopName);
					continue;
				}

				seqNo++;
				if (seqNo == 1)
					startStopName = stopName;

				JSONObject result = new JSONObject();
				result.put("goBack", goBack);
				result.put("seqNo", seqNo);
				result.put("routeId", routeId);
				result.put("stationNameZh", stopName);
				result.put("stationId", stopId + "_" + goBack);
				result.put("longitude", x);
				result.put("latitude", y);
				result.put("stopLocationId", stopId);
				result.put("stationEn", stopName);

				routeStopsResult.put(result);
				// stopIds persists across all routes of one export, so a stop shared by several
				// routes is listed once.
				if (!stopIds.contains(stopId)) {
					JSONObject sinfo = new JSONObject();
					sinfo.put("id", stopId);
					sinfo.put("lon", x + "");
					sinfo.put("lat", y + "");
					sinfo.put("name", stopName);
					sinfo.put("english", stopName);
					stopsResult.put(sinfo);
					stopIds.add(stopId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return startStopName;
	}

	public HashMap parseRoutes(JSONArray ja, HashMap routeNameMap) {
		if (ja == null)
			return routeNameMap;
		try {
			for (int i = 0; i < ja.length(); i++) {
				String routeid = ja.getJSONObject(i).getString("ref");
				String routeNo = ja.getJSONObject(i).getString("mnemo");
				String routename = ja.getJSONObject(i).getString("name");
				if (routeNameMap.get(routeid) == null)
					routeNameMap.put(routeid, routeNo + "@@" + routename);
				else
					System.err.println("Duplicate RouteID:" + routeid);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (debugMode)
			System.out.println(routeNameMap);
		return routeNameMap;
	}

	/**
	 * For each service key, sorted with OwnerComparator, the method downloads that service's JSON,
	 * parses every route variant's stops, and adds one route record per variant. Every service is
	 * saved to the same saveFilePath, so each download overwrites the previous one. A failed
	 * download returns null, and the inner catch then skips that service.
	 */
	public void downloadRoutesAndStops(HashMap names, String saveFilePath, HashMap stopLocations) {
		Iterator iter2;
		try {
			ArrayList keyArray = new ArrayList();
			keyArray.addAll(names.keySet());
			Collections.sort(keyArray, new OwnerComparator(this));
			iter2 = keyArray.iterator();

			while (iter2.hasNext()) {
				String key = (String) iter2.next();
				Object oname = names.get(key);
				String name = ((String) oname).replace(",", "").trim();
				// Keeps the part before "@@"; with buildNameMap's "name@@description" values this
				// is the service name.
				name = name.split("@@")[0];

				// routeNo,routename

				String saveRoute = StringDecoder.decode(apiUrls[2]);
				JSONObject jo = loadJsonObject(saveRoute + name, saveFilePath);
				try {
					
					String destination = jo.getString("description");
					
					jo.getString("text_color");
					String color = jo.getString("color");
					JSONArray routes = jo.getJSONArray("routes");
					for(int i = 0; i < routes.length(); i++){
						JSONObject route = routes.getJSONObject(i);
						String routeId = route.getString("id");
						//replace : with !
						routeId = routeId.replace(":", "!");
						String cdest = route.getString("destination");
						JSONArray ja = route.getJSONArray("stops");
						String stopName = parseStops(routeId, 0, ja, stopLocations);
						JSONObject rj = new JSONObject();
						try {
							rj.put("routeId",routeId);
							rj.put("name", name + "@@" + color);
							rj.put("departure", stopName);
							rj.put("destination", cdest+"@@"+destination);
							rj.put("english", name + "@@" + color);
							rj.put("departureen", stopName);
							rj.put("destinationen",cdest);
							routesResult.put(rj);
							routeIds.add(routeId);
						} catch (Exception e) {
							// A failed put ends the loop over the remaining variants of this
							// service.
							break;
						}
						
					}
				} catch (Exception e) {
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The cast to HttpsURLConnection requires an https URL; downloadToFile sends only URLs
	 * containing "https" here. Returns true only when a 200 reply was fully written to
	 * saveFilePath.
	 */
	public boolean downloadFile(String url, String saveFilePath) {
		url = url.replace("+", "%20");

		boolean result = false;
		try {
			if (debugMode)
				System.out.println("[BUS] Downloading ...." + url);
			URL urln = new URL(url);
			HttpsURLConnection httpConn = (HttpsURLConnection) urln
					.openConnection();
			httpConn.setRequestMethod("GET");
			httpConn.setRequestProperty("User-Agent", USER_AGENT);
			int responseCode = httpConn.getResponseCode();

			// always check HTTP response code first
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// opens input stream from the HTTP connection

				InputStream inputStream = httpConn.getInputStream();
				FileOutputStream outputStream = new FileOutputStream(
						saveFilePath);

				int bytesRead = -1;
				byte[] buffer = new byte[8192];
				// read returns -1 at end of stream, which ends the loop.
				while ((bytesRead = inputStream.read(buffer)) > 0) {
					outputStream.write(buffer, 0, bytesRead);
				}

				outputStream.close();
				inputStream.close();
				result = true;
				if (debugMode)
					System.out.println("File downloaded to " + saveFilePath);
			} else {
				if (debugMode)
					System.out
							.println("No file to download. Server replied HTTP code: "
									+ responseCode);
			}
			httpConn.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * routeStop is "route&stop&key". The method stores an empty placeholder estimate under the
	 * key, fetches arrivals (or reuses the cache), then builds HTML for the first service entry
	 * whose mnemoService matches the route's service. It returns true whenever arrivals were
	 * obtained, even if no service matched.
	 */
	public boolean downloadStopTimes(String routeStop, String directionId, String url, String destinationTime) {
		boolean result = false;
		lastSuccess = false;
		try {
			String[] seg = routeStop.split("&");
			String routeId = "";
			String stopId = "";
			// With any other segment count, routeId and stopId stay "", so the cache is keyed by
			// "".
			if (seg.length == 3) {
				routeId = seg[0];
				stopId = seg[1];
				EstimateTimeInfo.insertSingaporeEstimateTime(routeId, seg[2], null, null,
						null, -1, null);
			}
			Date ctime = (Date)cacheTimes.get(stopId);
			JSONArray arrivals = null;
			boolean loaded=false;
			if (useCache&&ctime!=null){
				Date now = new Date();
				long diff = now.getTime()-ctime.getTime();
				// Cached entries are reused only if they are less than 5000 ms old.
				if (diff<5000){
					ReadBusInfoDB.log("Use Cache: "+stopId);
					arrivals = (JSONArray) cachedResponses.get(stopId);
					loaded = true;
				}
			}

			if (!loaded) {
				if (debugMode)
					System.out.println("[BUS] Downloading ...." + url);

				URL urln = new URL(url);
				HttpURLConnection httpConn = (HttpURLConnection) urln
						.openConnection();
				httpConn.setRequestMethod("GET");
				httpConn.setRequestProperty("accept", "application/json");
				httpConn.setRequestProperty("User-Agent", USER_AGENT);
				int responseCode = httpConn.getResponseCode();

				// always check HTTP response code first
				if (responseCode == HttpURLConnection.HTTP_OK) {
					// opens input stream from the HTTP connection

					InputStream inputStream = httpConn.getInputStream();

					InputStreamReader isr = new InputStreamReader(inputStream);
					BufferedReader in = new BufferedReader(isr);

					String inputLine;
					StringBuilder strb = new StringBuilder();

					while ((inputLine = in.readLine()) != null) {
						strb.append(inputLine);
					}
					in.close();
					isr.close();
					inputStream.close();
					JSONObject busTimes = new JSONObject(strb.toString());
					arrivals = busTimes.getJSONArray("busTimes"); 
				} else {
					if (debugMode)
						System.out
								.println("No file to download. Server replied HTTP code: "
										+ responseCode);
				}
				httpConn.disconnect();
				
				if (arrivals!=null){
					cacheTimes.put(stopId, new Date());
					cachedResponses.put(stopId, arrivals);
				}
			}
			if (arrivals != null) {
				ArrayList stopInfo = ReadStopInfo.getStopInfoByRouteId(routeId);

				// An empty stop list makes get(-1) throw an IndexOutOfBoundsException, which the
				// catch clauses below do not handle.
				StopInfo lastStop = (StopInfo) stopInfo.get(stopInfo.size() - 1);
				// Service name is the text after the prefix up to the first '!', e.g. "edb19!92"
				// gives "19".
				String service = routeId.substring(3).split("!")[0];
				for(int i = 0; i < arrivals.length(); i++){
					JSONObject arr = arrivals.getJSONObject(i);
					if(!arr.getString("mnemoService").equals(service))continue;
					JSONArray arrval = arr.getJSONArray("timeDatas");
					if(arrval == null) break;
					StringBuilder html2 = new StringBuilder();
					String times = "";
					// displayed is 1 plus the number of entries shown so far; it labels later
					// lines "next2:", "next3:" and so on.
					int displayed = 1;
					int shortestTime = -1;
					String nextVehicleid = null;
					for (int j = 0; j < arrval.length(); j++) {
						// only the first three entries are looked at
						if (j >= 3)
							break;

						JSONObject obj = arrval
								.getJSONObject(j);
						String dtime = obj.getString("time");
						String destination = obj.getString("nameDest");
						String cdest = obj.getString("terminus");
						// Keeps only arrivals whose terminus equals the route's last stop id
						// without its three-character prefix.
						if (!cdest.equals(lastStop.stopLocationId.substring(3)))continue;
						int minutes = obj.getInt("minutes");
						int timeDiff = minutes * 60;

						String html = "";
						if (timeDiff >= 0) {
							if (displayed == 1)
								html += "To " + destination + "<br>";
							// Up to 60 seconds shows "<1 min"; otherwise the minutes are rounded,
							// e.g. 5 minutes gives 300 s and then "5 min".
							if (timeDiff <= 60) {
								html += "● "
										+ "<b><font color=\"#0000aa\">"
										+ "&lt;1 min" + "</font></b>";
							} else {
								if (displayed == 1) {
									html += "● "
											+ "<b><font color=\"#0000aa\">";
								} else {
									html += "● " + "next"+displayed+": "
											+ "<b><font color=\"#0000aa\">";
								}

								double d = (double) timeDiff / 60.0;
								html += Math.round(d) + " min</font></b>";
							}
							if (!dtime.isEmpty())
								html += " (" + "Arrival at "
										+ dtime + ")";
							displayed++;
						}
						// displayed becomes 2 just after the first shown entry, so its time
						// becomes the shortest time reported.
						if (displayed == 2){
							shortestTime = timeDiff;
							nextVehicleid = "";
							times = dtime;}
						if(!html2.toString().isEmpty())html2.append("<br>");
						html2.append(html);
					
					}
					// The estimate is stored under the third segment of routeStop, the same key as
					// the placeholder.
					EstimateTimeInfo.insertSingaporeEstimateTime(routeId, destinationTime,
							nextVehicleid, times, times, shortestTime, html2.toString());
					System.out.println(
							routeStop + "..." + html2.toString());
					break;
				}

				result = true;
			}
			lastSuccess = true;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * arrivals is the services array. For the first service whose service_name equals the route's
	 * name, up to three departures are turned into visible HTML plus a compact minutes summary for
	 * the later ones, which is hidden inside an HTML comment. Returns true once such a service has
	 * at least one processed departure, otherwise false.
	 */
	public boolean parseDepartures(String routeId, String stopId, JSONArray arrivals, boolean checkRoute) {
		if (arrivals == null)
			return false;
		RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
		if (ri == null)
			return false;
		String route = ri.name;
		String actualStopId = stopId.split("_")[0];
		ReadStopInfo.getStopInfoByRouteId(routeId);
		
			for(int i = 0; i < arrivals.length(); i++){
				JSONObject arr = arrivals.getJSONObject(i);
				String destination = arr.getString("service_name");
				if(!destination.equals(route))continue;
				JSONArray arrval = arr.getJSONArray("departures");
				if(arrval == null) continue;
				StringBuilder html2 = new StringBuilder();
				StringBuilder html3 = new StringBuilder();
				String times = "";
				int displayed = 1;
				int shortestTime = -1;
				String nextVehicleid = null;
				boolean processed = false;
				for (int j = 0; j < arrval.length(); j++) {
					if (displayed >= 4)
						break;

					JSONObject obj = arrval
							.getJSONObject(j);
					destination = obj.getString("destination");
					destination = translateDestination(route, destination);
					Object objv = obj.get("vehicle_id");
					// A JSON null becomes the string "null", which is mapped to "" below.
					String vehicleId = objv.toString();
					if (vehicleId == null || vehicleId.equals("null"))
						vehicleId = "";
					String cv = (String) vehicleRoutes.get(vehicleId);
					
					// With checkRoute on, departures that matchRouteId assigns to another variant
					// of the route are dropped.
					if (checkRoute) {
						String nr = matchRouteId(routeId, route, destination,
								actualStopId);
						if (nr == null || !nr.equals(routeId))
							continue;
					}
					String dtime = obj.getString("departure_time");
					int minutes = obj.getInt("minutes");
					int timeDiff = minutes * 60;
					String vehicleInfo = "";
					
					if (!vehicleId.isEmpty()) {
						vehicleInfo = "Vehicle: " + vehicleId + " ";
					}
					String html = "";
					String speedinfo = "";
					if (timeDiff >= 0) {
					if (displayed == 1)
						html += "To " + destination + "<br>";
					if (timeDiff <= 60) {
						html += "● "
								+ "<b><font color=\"#0000aa\">"
								+ "&lt;1 min" + "</font></b>";
					} else {
						if (displayed == 1) {
							html += "● "
									+ "<b><font color=\"#0000aa\">";
						} else {
							html += "● " + "next"+displayed+": "
									+ "<b><font color=\"#0000aa\">";
						}
						double d = (double) timeDiff / 60.0;
						// Only the second and later shown entries get a summary, e.g. 7 minutes
						// adds "● 7min", with entries joined by &emsp;.
						if (displayed != 1) {
							speedinfo = "<font color=\"#007700\">●"+"</font>"
									+ "<b><font color=\"#000077\">";
									speedinfo+=" "+(int)Math.round(d) + "min";
									speedinfo+= "</font></b>";
						}
						html += Math.round(d) + " min</font></b>";
					}
					if (!dtime.isEmpty())
						html += " (" + vehicleInfo + "Arrival at " + dtime
								+ ")";
					displayed++;
					}
					if (displayed == 2){
						shortestTime = timeDiff;
						times = dtime;
						nextVehicleid = vehicleId;
					}
					if (!html.isEmpty()){
						if(!html2.toString().isEmpty())html2.append("<br>");
						html2.append(html);}
					if (!speedinfo.isEmpty()){
						if(!html3.toString().isEmpty())html3.append("&emsp;");
						html3.append(speedinfo);}
					processed = true;
				}

				// Stored under the stopId argument; fetchDepartures passes the key segment of its
				// routeStop string.
				if (processed) {
					EstimateTimeInfo.insertSingaporeEstimateTime(routeId, stopId,
							nextVehicleid, times, times, shortestTime,
							html2.toString()+"<!-- "+html3+" -->");
						if (debugMode)
						System.out.println(
								routeId + " "+ri.destination
								+" "+ stopId + "..." +html2.toString());
					return true;
				}
			}



		return false;
	}

	/**
	 * Input is "route&stop&key", e.g. "edb62&cta14508&cta2970@Northbound", where stop "cta14508"
	 * is sent as "14508". Returns false unless there are exactly three segments; otherwise it
	 * returns downloadStopTimes' result.
	 */
	public boolean fetchStopTimes(String routeIdstopId, HashMap cacheRequests, Object lock) {
		this.requestCounts = cacheRequests;
		this.lock = lock;
		String[] seg = routeIdstopId.split("&");
		
		if (seg.length != 3)
			return false;
		String routeId = seg[0];
		String stopId = seg[1];
		String destinationTime = seg[2];
		boolean result = false;
		
		String citycode = routeId.substring(0, 3);
		routeId.substring(3);
		
		result = downloadStopTimes(routeIdstopId, citycode, "http://ws.mybustracker" + TrackerHost.suffix()
				+ ".co.uk/?module=json&key=" + nextApiKey() + "&function=getBusTimes&stopId="
				+ URLEncoder.encode(stopId.substring(3)).replace("+", "%20"), destinationTime);

		// markCached runs only when the caller supplied both the map and the lock.
		if (requestCounts != null && lock != null)
			markCached(routeIdstopId);
		return result;
	}

	/**
	 * Resets the accumulators, builds the service map from the service list saved to
	 * siteId/AgencyRouteedb.json, downloads each service through RouteStopedb.json, and puts the
	 * three arrays under "result". Returns true even when downloads fail, and it leaves debugMode
	 * on for the whole process.
	 */
	public boolean exportAll(String siteId, JSONObject stations, JSONObject routeStations, JSONObject routes, HashMap stopLocations) {
		// init result set

		debugMode = true;
		routeStopsResult = new JSONArray();
		stopsResult = new JSONArray();
		routesResult = new JSONArray();
		stopIds = new HashSet();
		routeIds = new HashSet();

		boolean result = false;

		String routeFile = siteId + "/AgencyRoute" + fileSuffix + ".json";
		String routeStopsFile = siteId + "/RouteStop" + fileSuffix + ".json";
		String routeStationsFirstUrl = StringDecoder.decode(apiUrls[3]);

		HashMap routeMap = buildNameMap(routeStationsFirstUrl,routeFile);
		downloadRoutesAndStops(routeMap, routeStopsFile, stopLocations);

		try {
			stations.put("result", stopsResult);
			routeStations.put("result", routeStopsResult);
			routes.put("result", routesResult);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		result = true;
		return result;
	}

	/**
	 * Returns "" for strings shorter than 10 characters; otherwise the last five, e.g.
	 * "0123456789ab" gives "789ab".
	 */
	public String lastFiveChars(String str) {
		if (str.length() < 10)
			return "";
		return str.substring(str.length() - 5);
	}

	/**
	 * Tries three matches in order: the given route's destination, then any route with the same
	 * name whose destination contains or is contained in the cleaned destination, then the
	 * stop-position test below. Matching is case-insensitive and ignores apostrophes and periods.
	 * Returns null when nothing matches or when a lookup throws.
	 */
	public String matchRouteId(String routeId, String routeName,
			String destination, String stopLoc) {
		try {
			destination = destination.replace("-", " ");

			    // match destination first
			RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
			if (ri != null) {
				String des1 = ri.destination.toLowerCase().replace("'", "")
						.replace(".", "");
				String des2 = destination.toLowerCase().replace("'", "")
						.replace(".", "");
				if (des1.contains(des2) || des2.contains(des1)) {
					return routeId;
				}
			}
			ArrayList routeIds = ReadBusInfoDB.getRouteId(routeName);
			for (Iterator j = routeIds.iterator(); j.hasNext();) {
				String nr = (String) j.next();
				ri = ReadBusInfoDB.getRouteInfo(nr);

				String desClean = ri.destination.replace("'", "");
				desClean = desClean.replace(".", "");
				desClean = desClean.replace("-", " ");
				String desClean2 = destination.toLowerCase().replace("'", "");
				desClean2 = desClean2.replace(".", "");
				if (desClean.toLowerCase().contains(desClean2)
						|| desClean2.contains(desClean.toLowerCase())) {
					return ri.routeId;
				}
			}

			// No match, try match stop loc
			int nearestDistance = 9999;
			String lastRouteId = null;
			destination = destination.toLowerCase().replace("'", "");
			destination = destination.replace(".", "");
			destination = destination.replace("-", " ");
			for (Iterator i = routeIds.iterator(); i.hasNext();) {
				String nextRouteId = (String) i.next();
				ArrayList stopInfo = ReadStopInfo
						.getStopInfoByRouteId(nextRouteId);
				boolean found = false;
				// check if have stop
				for (Iterator ji = stopInfo.iterator(); ji.hasNext();) {
					StopInfo si = (StopInfo) ji.next();
					if (si.stopLocationId.equals(stopLoc)) {
						found = true;
						break;
					}
				}
				if (!found)
					continue;
				StopInfo matchInfo = null;
				// distance starts at the first index searched and gains one for each stop that
				// does not match, so at a match it equals that stop's index.
				int distance = stopInfo.size() / 2;
				for (int j = stopInfo.size() / 2; j < stopInfo.size(); j++) {
					String sname = ((StopInfo) stopInfo.get(j)).name();
					sname = sname.toLowerCase().replace("'", "");
					sname = sname.replace(".", "");
					sname = sname.replace("-", " ");
					if (sname.contains(destination)) {
						matchInfo = (StopInfo) stopInfo.get(j);
						break;
					}
					if (destination.contains(sname)) {
						matchInfo = (StopInfo) stopInfo.get(j);
						break;
					}
					distance++;
				}
				if (matchInfo == null)
					distance = -1;
				if (distance != -1) {
					int d = stopInfo.size() - distance;
					if (d < nearestDistance) {
						nearestDistance = d;
						lastRouteId = nextRouteId;
					}
				}
			}
			if (lastRouteId != null) {
				return lastRouteId;
			}
		} catch (Exception e) {
		}

		return null;
	}

	public HashMap parseRouteNames(JSONArray ja, HashMap routeNameMap) {
		if (ja == null)
			return routeNameMap;
		try {
			for (int i = 0; i < ja.length(); i++) {
				String key = ja.getJSONObject(i).getString("name");
				String routename = ja.getJSONObject(i).getString("description");
				if (routeNameMap.get(key) == null)
					routeNameMap.put(key, key + "@@" + routename);
				else
					System.err.println("Duplicate RouteID:" + key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (debugMode)
			System.out.println(routeNameMap);
		return routeNameMap;
	}

	/**
	 * The stop segment without its three-character prefix is looked up in
	 * ReadBusInfoDB.londonLaptIdStopId, e.g. "edb36246286" looks up "36246286". An unknown stop
	 * returns false before any request is made.
	 */
	public boolean fetchStopTimesByStopId(String routeIdstopId, HashMap cacheRequests, Object lock) {
		this.requestCounts = cacheRequests;
		this.lock = lock;
		String[] seg = routeIdstopId.split("&");
		
		if (seg.length != 3)
			return false;
		String routeId = seg[0];
		String laptid = seg[1];
		String destinationTime = seg[2];
		boolean result = false;
		
		String citycode = routeId.substring(0, 3);
		routeId.substring(3);
		
		String naptanCode = (String) ReadBusInfoDB.londonLaptIdStopId.get(laptid.substring(3));
		if (naptanCode==null){
			return false;
		}
		result = fetchDepartures(routeIdstopId, citycode, StringDecoder.decode(apiUrls[1])+ naptanCode, destinationTime);

		if (requestCounts != null && lock != null)
			markCached(routeIdstopId);
		return result;
	}

	/**
	 * Sets the count to 1 only for keys already in the map and never adds new ones; callers must
	 * guard the map with the same lock object.
	 */
	public void markCached(String routeIdstopId) {
		synchronized (lock) {
			Integer v = (Integer)requestCounts.get(routeIdstopId);
			if (v!=null){
				v=1;
				requestCounts.put(routeIdstopId, v);
			}
		}
	}
	/**
	 * Runs FetchThread and waits for it with join, so the caller blocks. It always returns false,
	 * and callers check lastSuccess instead.
	 */
	public boolean downloadInThread(String routeStop, String localFile){
		FetchThread f2 = new FetchThread(this, routeStop,localFile);
		f2.start();
		try {
			f2.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Works like downloadStopTimes, except that offline mode reads the snapshot file without
	 * touching the cache. Arrivals are parsed by parseDepartures with route checking on. A non-200
	 * reply leaves arrivals null, so the method returns false.
	 */
	public boolean fetchDepartures(String routeStop, String directionId, String url, String destinationTime) {
		boolean result = false;
		lastSuccess = false;
		try {
			String[] seg = routeStop.split("&");
			String routeId = "";
			String stopId = "";
			if (seg.length == 3) {
				routeId = seg[0];
				stopId = seg[1];
				EstimateTimeInfo.insertSingaporeEstimateTime(routeId, seg[2], null, null,
						null, -1, null);
			}
			Date ctime = (Date)cacheTimes.get(stopId);
			JSONArray arrivals = null;
			boolean loaded=false;
			if (BusDataFetcher.offlineMode){
				String string = FileUtil.read("edbstoptimes.json", "UTF-8");
				arrivals = new JSONArray(string);
				loaded=true;
			} else if (useCache&&ctime!=null){
				Date now = new Date();
				long diff = now.getTime()-ctime.getTime();
				if (diff<5000){
					ReadBusInfoDB.log("Use Cache: "+stopId);
					arrivals = (JSONArray) cachedResponses.get(stopId);
					loaded = true;
				}
			}

			if (!loaded) {
				if (debugMode)
					System.out.println("[BUS] Downloading ...." + url);

				URL urln = new URL(url);
				HttpURLConnection httpConn = (HttpURLConnection) urln
						.openConnection();
				httpConn.setRequestMethod("GET");
				httpConn.setRequestProperty("accept", "application/json");
				httpConn.setRequestProperty("User-Agent", USER_AGENT);
				int responseCode = httpConn.getResponseCode();

				// always check HTTP response code first
				if (responseCode == HttpURLConnection.HTTP_OK) {
					// opens input stream from the HTTP connection

					InputStream inputStream = httpConn.getInputStream();
					InputStreamReader isr = new InputStreamReader(inputStream);
					BufferedReader in = new BufferedReader(isr);

					String inputLine;
					StringBuilder strb = new StringBuilder();

					while ((inputLine = in.readLine()) != null) {
						strb.append(inputLine);
					}
					in.close();
					isr.close();
					inputStream.close();
					JSONObject busTimes = new JSONObject(strb.toString());
					arrivals = busTimes.getJSONArray("services");
					if(debugMode)
					FileUtil.writeFile("edbstoptimes.json", arrivals.toString());
				} else {
					if (debugMode)
						System.out
								.println("No file to download. Server replied HTTP code: "
										+ responseCode);
				}
				httpConn.disconnect();
				
				if (arrivals!=null){
					cacheTimes.put(stopId, new Date());
					cachedResponses.put(stopId, arrivals);
				}
			}
			// The third routeStop segment, not stopId, is passed as the key under which the
			// estimate is stored.
			result = parseDepartures(routeId, destinationTime, arrivals, true);
			lastSuccess=true;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Downloads to saveFilePath and then reads that file back. Returns null if lastSuccess is
	 * false after the download or if the file does not parse.
	 */
	public JSONArray loadJsonArray(String saveRoute, String saveFilePath) {
		downloadInThread(saveRoute, saveFilePath);
		if (this.lastSuccess==false)return null;
		JSONArray jo = null;
		try {
			String string = FileUtil.read(saveFilePath, "UTF-8");
			jo = new JSONArray(string);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jo;
	}
	/**
	 * Same as loadJsonArray, but parses a JSON object; lastSuccess is an instance field that other
	 * fetch methods on this object also overwrite.
	 */
	public JSONObject loadJsonObject(String saveRoute, String saveFilePath) {
		
		downloadInThread(saveRoute, saveFilePath);
		if (this.lastSuccess==false)return null;
		JSONObject jo = null;
		try {
			String string = FileUtil.read(saveFilePath, "UTF-8");					
			jo = new JSONObject(string);
		}catch(Exception e){
			e.printStackTrace();
		}
		return jo;
	}
	/**
	 * Builds a map from the "services" array through parseRoutes. A failed download leaves jo
	 * null, and the resulting exception is caught, giving an empty map.
	 */
	public HashMap buildRouteMap(String saveRoute, String saveFilePath) {
		HashMap result = new HashMap();
		try {

			JSONObject jo = loadJsonObject(saveRoute, saveFilePath);
			JSONArray routeData = jo
					.getJSONArray("services");
			parseRoutes(routeData, result);

			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Same as buildRouteMap, but uses parseRouteNames, so keys are service names.
	 */
	public HashMap buildNameMap(String saveRoute, String saveFilePath) {
		HashMap result = new HashMap();
		try {

			JSONObject jo = loadJsonObject(saveRoute, saveFilePath);
			JSONArray routeData = jo
					.getJSONArray("services");
			parseRouteNames(routeData, result);

			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Parses both times as "yyyyMMdd HH:mm" and returns the seconds from destination to actual as
	 * text, e.g. 10:00 to 10:05 on the same day gives "300". Negative gaps become "0", and
	 * unparsable input gives "".
	 */
	public String secondsBetween(String destination, String actual) {
		String result = "";
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd HH:mm");
			Date d1 = format.parse(destination);
			Date d2 = format.parse(actual);
			long diffInMillisec = d2.getTime() - d1.getTime();
			// The int cast applies before the division, so a gap above Integer.MAX_VALUE
			// milliseconds (about 24.8 days) wraps.
			int secs = (int) diffInMillisec / 1000;
			if (secs < 0)
				secs = 0;
			result = secs + "";
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * Any URL containing "https" goes to downloadFile; other URLs are fetched here over plain HTTP
	 * and written to saveFilePath, returning true only on a 200 reply.
	 */
	public boolean downloadToFile(String url, String saveFilePath){
		lastRequestUrl=url;
		if (url.contains("https")){
			return downloadFile(url, saveFilePath);
		}
		
		url = url.replace("+", "%20");

		boolean result = false;
		try {
			if (debugMode)
				System.out.println("[BUS] Downloading ...." + url);
			URL urln = new URL(url);
			HttpURLConnection httpConn = (HttpURLConnection) urln
					.openConnection();
			httpConn.setRequestMethod("GET");
			httpConn.setRequestProperty("User-Agent", USER_AGENT);
			int responseCode = httpConn.getResponseCode();

			// always check HTTP response code first
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// opens input stream from the HTTP connection

				InputStream inputStream = httpConn.getInputStream();
				FileOutputStream outputStream = new FileOutputStream(
						saveFilePath);

				int bytesRead = -1;
				byte[] buffer = new byte[8192];
				while ((bytesRead = inputStream.read(buffer)) > 0) {
					outputStream.write(buffer, 0, bytesRead);
				}

				outputStream.close();
				inputStream.close();
				result = true;
				if (debugMode)
					System.out.println("File downloaded to " + saveFilePath);
			} else {
				if (debugMode)
					System.out
							.println("No file to download. Server replied HTTP code: "
									+ responseCode);
			}
			httpConn.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

}
