/*
 * Downloads bus data from a remote transit JSON API and turns it into estimates, vehicle positions
 * and route files. For live data, refreshEstimate builds a prediction URL for one stop, and
 * insertBusEstimate fetches the predictions (or reuses ones fetched for that stop in the last
 * minute) and stores up to three arrival lines through EstimateTimeInfo. fetchRouteBusPositions
 * groups each vehicle under the nearest stop of its direction. buildRouteJson must call loadStops,
 * loadRoutes and fetchRouteDetails in that order, because parseRouteDetail reads the name-to-id
 * map and route descriptions the first two fill and appends to JSON arrays shared by the whole
 * build. JSON loaders download through downloadInThread and then read the saved file only when the
 * instance field succeeded is true, and every request takes its key from nextApiKey.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.GPSDistance;

import java.io.BufferedReader;
import java.io.File;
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
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusDataPreparer {
	public static final String BOM = "\uFEFF";
	public static int limit = 50;
	private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36";
	/**
	 * Pool of request keys read by nextApiKey; addApiKeys replaces it with a longer array.
	 */
	public static String[] apiKeys = {"YOUR_WMATA_API_KEY"};
	/**
	 * Static, so all instances share it: stop id mapped to the time its predictions were last
	 * fetched with HTTP 200, always written together with predictionCache.
	 */
	static HashMap fetchTimes = new HashMap();
	static HashMap predictionCache = new HashMap();
	/**
	 * Next index for round-robin selection; only read when roundRobin is true.
	 */
	public static int keyIndex = 0;
	public static boolean roundRobin = false;

	/**
	 * Draws a random index in [0, N) by default; with roundRobin it instead cycles keyIndex, e.g.
	 * with three keys it returns indexes 0, 1, 2, 0. The pool needs at least one key: with none,
	 * apiKeys[0] throws.
	 */
	public static String nextApiKey() {
		int N = apiKeys.length;
		int n = (int)(N * Math.random());
		if (roundRobin)
		{
			n = keyIndex;
			keyIndex++;
			if (keyIndex == N)
				keyIndex = 0;
		}
		// Falls back to index 0 if n has reached N.
		if (n>= N)
			n = 0;
		return apiKeys[n];
	}

	// Appends the comma separated keys to the existing API keys
	public static void addApiKeys(String keys) {
		try {
			String[] newKeys = keys.split(",");
			String[] merged = new String[apiKeys.length + newKeys.length];
			int n = 0;
			for (int k = 0; k < apiKeys.length; k++)
				merged[n++] = apiKeys[k];
			for (int k = 0; k < newKeys.length; k++)
				merged[n++] = newKeys[k];
			apiKeys = merged;
		} catch (Exception e) {
		}
	}


	/**
	 * Splits on single whitespace characters, so runs of spaces give empty pieces that are
	 * skipped: "MAIN  st" becomes "Main St", always joined with one space.
	 */
	public static String toTitleCase(String input) {
		String[] words = input.split("\\s");
		StringBuilder ret = new StringBuilder();
		for (String word : words) {
			if (word.isEmpty()) continue;
			String title = word.substring(0, 1).toUpperCase()
					+ (word.length() > 1 ? word.substring(1).toLowerCase() : "");
			if (!ret.toString().isEmpty())
				ret.append(" ");
			ret.append(title);
		}
		return ret.toString();
	}

	public boolean succeeded = false;

	public boolean verbose = false;

	String agencyCode = "wdc";

	HashMap stopLocationCache = new HashMap();
	HashMap routeCache = new HashMap();
	HashMap stopCache = new HashMap();
	HashSet stopIdSet = new HashSet();

	/**
	 * Linear scan over the route's stops that returns the id with the smallest GPSDistance among
	 * those whose goBack equals the given direction text, or null when none match. The start value
	 * acts as infinity, so a stop farther than that is never chosen.
	 */
	public String findNearestStopId(String routeId, String goBack, double lat, double lng) {
		double minDistance = 9.999999999E9;
		String nearestStopId = null;

		ArrayList arrFound = ReadStopInfo.getStopInfoByRouteId(routeId);
		ArrayList<StopInfo> arr = arrFound;
		for (StopInfo stopInfo : arr) {
			// Compared as text, so the direction must be written the same way as the stored
			// goBack, e.g. "0" or "1".
			if (!stopInfo.goBack.equals(goBack)) continue;
			double distance = GPSDistance.GetDistance(stopInfo.lat(), stopInfo.log(), lat, lng);
			if (distance < minDistance) {
				minDistance = distance;
				nearestStopId = stopInfo.stopId;
			}
		}
		return nearestStopId;
	}

	/**
	 * Collects the agency ids listed under "data" in the JSON response.
	 */
	public ArrayList parseAgencyIds(JSONObject node) {
		ArrayList result = new ArrayList();
		if (node == null) return result;
		// An element lacking agency or id throws, ending the loop, so the ids gathered before it
		// are still returned.
		try {
			JSONArray datas = node.getJSONArray("data");
			for (int k = 0; k < datas.length(); k++) {
				JSONObject data = datas.getJSONObject(k);

				JSONObject agency = data.getJSONObject("agency");
				String id = agency.getString("id");

				result.add(id);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		if (verbose)
			System.out.println(result);
		return result;
	}

	/**
	 * Returns stop id mapped to a set of vehicle ids. succeeded is cleared first and set only when
	 * the call ends without an exception, so a non-200 reply yields an empty map with succeeded
	 * true.
	 */
	public HashMap fetchBusPositions(String agencyCode, String routeId, String url, ArrayList infoCollector) {
		succeeded = false;
		HashMap busLocations = new HashMap();
		try {
			JSONArray busPositions = new JSONArray();
			if (verbose)
				System.out.println("[BUS] Downloading ...." + url);
			URL obj = new URL(url);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();

			// optional default is GET
			con.setRequestMethod("GET");
			con.setRequestProperty("accept", "application/json");

			// add request header
			con.setRequestProperty("User-Agent", USER_AGENT);
			con.setRequestProperty("api_key", nextApiKey());
			int responseCode = con.getResponseCode();
			if (responseCode == 200) {
				InputStream inputStream = con.getInputStream();
				InputStreamReader isReader = new InputStreamReader(inputStream);
				// Creating a BufferedReader object
				BufferedReader reader = new BufferedReader(isReader);
				StringBuilder sb = new StringBuilder();
				String str;
				while ((str = reader.readLine()) != null) {
					sb.append(str);
				}
				reader.close();
				isReader.close();
				inputStream.close();
				if (verbose)
					System.out.println(sb.toString());
				JSONObject response = new JSONObject(sb.toString());
				// A reply without "BusPositions" throws JSONException, which is caught and leaves
				// succeeded false; a failure inside the loop returns the map built so far, also
				// with succeeded false.
				busPositions = response.getJSONArray("BusPositions");

				for (int k = 0; k < busPositions.length(); k++) {
					JSONObject busPosition = busPositions.getJSONObject(k);
					String id = busPosition.getString("VehicleID");
					// toString accepts the direction whether the JSON holds it as a number or as
					// text, giving the same text form that findNearestStopId compares.
					String DirectionNum = busPosition.get("DirectionNum").toString();
					double lat = busPosition.getDouble("Lat");
					double lng = busPosition.getDouble("Lon");

					String stopId = findNearestStopId(routeId, DirectionNum, lat, lng);

					// Vehicles with no matching stop are left out of both the map and
					// infoCollector.
					if (stopId != null) {
						HashSet buses = (HashSet) busLocations.get(stopId);
						if (buses == null) {
							buses = new HashSet();
							buses.add(id);
							busLocations.put(stopId, buses);
						} else
							buses.add(id);

						if (infoCollector != null) {
							try {
								// A non-numeric direction makes parseInt throw, so the vehicle is
								// skipped in infoCollector but stays in the map.
								BusLocationInfo info = new BusLocationInfo(id, lat, lng, Integer.parseInt(DirectionNum), "", "");
								infoCollector.add(info);
							} catch (Exception ex) {

							}
						}
					}
				}

			} else {
				if (verbose)
					System.out.println("No file to download. Server replied HTTP code: " + responseCode);
			}
			con.disconnect();
			succeeded = true;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return busLocations;
	}

	/**
	 * The first three characters are the agency prefix: "wdc52" gives agency "wdc" and API route
	 * "52", while the full id is kept for the stop lookup. Ids shorter than three characters
	 * throw.
	 */
	public HashMap fetchRouteBusPositions(String routeId, ArrayList infoCollector) {
		String agencyCode = routeId.substring(0, 3);
		String baseRouteId = routeId.substring(3);

		String url = "https://api.wmata.com/Bus.svc/json/jBusPositions?RouteID="+baseRouteId;
		return this.fetchBusPositions(agencyCode, routeId, url, infoCollector);
	}

	/**
	 * Expects an https URL, because the cast to HttpsURLConnection otherwise throws
	 * ClassCastException, which is not caught here. Returns true only when the reply is 200 and
	 * the body has been copied to filePath.
	 */
	public boolean downloadSecureFile(String url1, String filePath) {
		url1 = url1.replace("+","%20");
		boolean success = false;
		try {

			if (verbose)
				System.out.println("[BUS] Downloading ...." + url1);
			final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36";
			URL url = new URL(url1);
			HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
			con.setRequestMethod("GET");

			// add request header
			con.setRequestProperty("User-Agent", USER_AGENT);
			con.setRequestProperty("api_key", nextApiKey());
			int responseCode = con.getResponseCode();
			if (responseCode == 200) {
				InputStream input = con.getInputStream();
				FileOutputStream output = new FileOutputStream(filePath);

				byte[] buffer = new byte[8192];
				int read;

				// Copying stops as soon as read returns 0 or -1.
				while ((read = input.read(buffer)) > 0) {
					output.write(buffer, 0, read);
				}
				output.close();
				input.close();
				success = true;
				if (verbose)
					System.out.println("File downloaded to " + filePath);
			} else {
				if (verbose)
					System.out.println("No file to download. Server replied HTTP code: " + responseCode);
			}
			con.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Fetches the arrival predictions of a stop and stores up to three of them
	 * as the estimate text of the route.
	 */
	public boolean insertBusEstimate(String routeId, String agencyCode, String getUrl, String tripId) {
		lastUrl = getUrl;
		succeeded = false;
		try {
			boolean managed = false;

			String nextBusId = "";
			String firstAvailableStopId = "";
			String firstAvailableTripId = "";
			String shortRoute = "";
			int firstEstimateSec = -1;

			// With three parts, the stored estimate for the trip is cleared (-1 and nulls) before
			// fetching. With any other count, firstAvailableTripId stays "", and the split at the
			// trip id below throws; the final catch then returns false.
			String items[] = routeId.split("&");
			if (items.length == 3) {
				nextBusId = items[0];
				firstAvailableStopId = items[1];
				firstAvailableTripId = items[2];
				EstimateTimeInfo.insertSingaporeEstimateTime(nextBusId, firstAvailableTripId, null, null, null, -1, null);
			}

			// Finds the terminal stop of direction 0, i.e. the one with the highest sequenceNo;
			// the filter on predictions uses it below.
			ArrayList<StopInfo> stopArr = ReadStopInfo.getStopInfoByRouteId(nextBusId);
			int max = -1000;
			// Stop location with the highest sequence number in direction 0
			String lastStopLocationId = null;
			for(StopInfo stopInfo: stopArr) {
				if (stopInfo.goBack.equals("0"))
					if (stopInfo.sequenceNo > max) {
						lastStopLocationId = stopInfo.stopLocationId;
						max = stopInfo.sequenceNo;
					}

			}

			// The part after "_" is the trip direction: "wdc5004771_0" gives "0".
			String firstTripId = firstAvailableTripId.split("_")[1];

			JSONArray predictions = null;

			{
				// Drops the agency prefix, e.g. "wdc10A" becomes "10A", to match the prediction
				// RouteID.
				shortRoute = nextBusId.substring(3);
				// Predictions are cached per stop for one minute
				boolean cached = false;
				// Predictions for a stop fetched less than 60000 ms ago are reused instead of
				// downloading again.
				Date d1 = (Date) fetchTimes.get(firstAvailableStopId);
				if (d1 != null) {
					long time = new Date().getTime() - d1.getTime();
					if (time < 1000 * 60)
					{
						cached = true;
						predictions = (JSONArray)predictionCache.get(firstAvailableStopId);
					}
				}
				if (!cached){
					if (verbose)
						System.out.println("[BUS] Downloading ...." + getUrl);
					URL obj = new URL(getUrl);
					HttpURLConnection con = (HttpURLConnection) obj.openConnection();
					con.setRequestMethod("GET");
					con.setRequestProperty("accept", "application/json");
					con.setRequestProperty("User-Agent", USER_AGENT);
					con.setRequestProperty("api_key", nextApiKey());
					int responseCode = con.getResponseCode();
					if (responseCode == 200) {
						InputStream inputStream = con.getInputStream();
						InputStreamReader isReader = new InputStreamReader(inputStream);
						// Creating a BufferedReader object
						BufferedReader reader = new BufferedReader(isReader);
						StringBuilder sb = new StringBuilder();
						String str;
						while ((str = reader.readLine()) != null) {
							sb.append(str);
						}
						reader.close();
						isReader.close();
						inputStream.close();
						if (verbose)
							System.out.println(sb.toString());
						JSONObject response = new JSONObject(sb.toString());
						predictions = response.getJSONArray("Predictions");
						// Only a 200 reply is cached, and it stores both the time and the array.
						fetchTimes.put(firstAvailableStopId, new Date());
						predictionCache.put(firstAvailableStopId, predictions);
					} else {
						if (verbose)
							System.out.println("No file to download. Server replied HTTP code: " + responseCode);
					}
					con.disconnect();
				}
				int count = 0;
				StringBuilder infoText = new StringBuilder();
				// When the reply was not 200 and nothing was cached, predictions is still null.
				// length() then throws, the catch-all returns false, and the estimate stays
				// cleared.
				for (int k = 0; k < predictions.length(); k++) {
					JSONObject prediction = predictions.getJSONObject(k);
					String routeno = prediction.getString("RouteID");
					String DirectionNum = prediction.get("DirectionNum").toString();
					// Minutes are turned into seconds to give firstEstimateSec; the display turns
					// them back, so 7 becomes 420 and then shows "7 mins".
					int Minutes = prediction.getInt("Minutes") * 60;
					// Keeps predictions for this route in the trip's direction. At the terminal
					// stop of direction 0, a trip in direction "0" accepts predictions for any
					// direction.
					if (routeno.equals(shortRoute) && (DirectionNum.equals(firstTripId) || ((firstAvailableStopId.equals(lastStopLocationId)) && firstTripId.equals("0"))))
					{

						// Get the minutes and bus id
						String busInfo = "";
						String busId = "";
						try {
							busId = prediction.getString("VehicleID");
							busInfo = "(BusID: "+busId+")";
						} catch (Exception ex) {
						}

						String info = busInfo;

						// A negative value shows only the bus id text, without a minute count.
						if (Minutes >= 0) {
							Double minDouble = Minutes/60.0;
							long minutes = Math.round(minDouble);
							info = "●<b><font color=\"#0000aa\">" + minutes + " mins</font></b> " + busInfo;
						}

						// firstEstimateSec comes from the first matching prediction; if nothing
						// matches it stays -1 and the text is empty.
						if (count == 0)
							firstEstimateSec = Minutes;
						count++;
						if (!infoText.toString().isEmpty())
							infoText.append("<br>");
						infoText.append(info);
						// At most three arrival lines, joined by "<br>".
						if (count == 3)
							break;
					}

				}

				EstimateTimeInfo.insertSingaporeEstimateTime(nextBusId, tripId, null, "", "", firstEstimateSec, infoText.toString());
				managed = true;
				succeeded = true;

			}

			return managed;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch(JSONException e) {
			e.printStackTrace();
		} catch (final Exception ex) {
			return false;
		}
		return false;
	}

	/**
	 * Set by refreshEstimate and read by markPending; counters and lock come from the caller.
	 */
	HashMap pendingCounts;
	Object lock;

	/**
	 * With "wdc10A&wdc5004771&wdc5004771_0" this requests predictions for StopID "5004771" and
	 * stores them for trip "wdc5004771_0". An id without three parts returns false before any
	 * request. markPending runs after the fetch whether or not the fetch succeeded.
	 */
	public boolean refreshEstimate(String estimateId, HashMap counters, Object lock) {
		pendingCounts = counters;
		this.lock = lock;

		boolean success = false;
		String nextBusId = "";
		String stopId = "";
		String latestTripId = "";
		String items[] = estimateId.split("&");
		if (items.length == 3) {
			nextBusId = items[0];
			stopId = items[1];
			latestTripId = items[2];
		} else
			return success;
		String agencyCode = nextBusId.substring(0, 3);
		String shortRoute = nextBusId.substring(3);
		String shortStopId = stopId.substring(3);
		String getUrl = "https://api.wmata.com/NextBusService.svc/json/jPredictions"
				+BusDataImporter.getVersion()+"?StopID=" + shortStopId;
		success = insertBusEstimate(estimateId, agencyCode, getUrl, latestTripId);
		if (pendingCounts != null && lock != null) {
			markPending(estimateId);
		}
		return success;
	}

	/**
	 * Opens the bus database, refreshes one estimate, prints the stored estimates, then fetches
	 * positions for route "wdc52".
	 */
	public static void main(String[] args) {
		ReadBusInfoDB.initialize("citydb/buswashington", "En");
		BusDataPreparer prepare = new BusDataPreparer();
		prepare.verbose = true;
		prepare.refreshEstimate("wdc10A&wdc5004771&wdc5004771_0", new HashMap(), new Object());
		EstimateTimeInfo.printEstimateTime();
		ArrayList arr = new ArrayList();
		HashMap busLocations = prepare.fetchRouteBusPositions("wdc52", arr);
		System.out.println(busLocations + " " + arr);
	}

	/**
	 * Per-build state: buildRouteJson recreates all six before any route data is loaded.
	 */
	JSONArray featureArray;
	JSONArray stopArray;
	JSONArray routeArray;
	HashMap routeDescriptions;
	HashSet seenRouteIds;
	HashSet seenStopIds;

	/**
	 * Always returns true; the three arrays are placed under "result" in the caller's objects.
	 * Every route detail reply is saved to the same outRouteStopFile, each one replacing the last.
	 */
	public boolean buildRouteJson(String folderPath, JSONObject stopsFeatures, JSONObject features, JSONObject routes) {
		verbose = true;
		featureArray = new JSONArray();
		stopArray = new JSONArray();
		routeArray = new JSONArray();
		seenStopIds = new HashSet();
		seenRouteIds = new HashSet();
		routeDescriptions = new HashMap();
		String outputFilePath = folderPath + "/AgencyRoute" + this.agencyCode + ".json";
		String outRouteStopFile = folderPath + "/RouteStop" + this.agencyCode + ".json";
		String stopLocationUrl = "https://api.wmata.com/Bus.svc/json/jStops/";
		String routeUrl = "https://api.wmata.com/Bus.svc/json/jRoutes/";
		loadStops(stopLocationUrl, folderPath + "/RouteStopLocation" + this.agencyCode + ".xml");
		loadRoutes(routeUrl, outputFilePath);
		String intervalStopUrl = "https://api.wmata.com/Bus.svc/json/jRouteDetails?";
		fetchRouteDetails(intervalStopUrl, outRouteStopFile);
		try {
			stopsFeatures.put("result", stopArray);
			features.put("result", featureArray);
			routes.put("result", routeArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Today plus offset days in the local time zone, as yyyy-MM-dd. The deprecated getters need
	 * corrections: getYear counts from 1900, and getMonth is zero-based, so month 0 prints as
	 * "01".
	 */
	private String dateForOffset(int offset)
	{
		long time = new Date().getTime();
		time += offset * 24 * 3600l * 1000;
		Date d1 = new Date(time);
		String date = String.format("%04d", d1.getYear()+1900) + "-" +String.format("%02d", d1.getMonth()+1) +
				"-"+String.format("%02d", d1.getDate());
		return date;
	}

	/**
	 * Each route is first requested with no date, then with offsets 1 to 6: k=1 sends no date, and
	 * after a failure at k the next try uses offset k. That makes up to seven requests per route
	 * before it is reported as an error.
	 */
	public void fetchRouteDetails(String intervalStopUrl, String outRouteStopFile) {
		// Each route is tried for today and, failing that, for the next days
		try {
			ArrayList arrKeys = new ArrayList();
			arrKeys.addAll(routeDescriptions.keySet());
			Collections.sort(arrKeys, new StringOrderComparator(this));
			for(String key: (ArrayList<String>) arrKeys) {
				boolean success = false;
				String dateStr = "";
				for (int k = 1; k < 8; k++) {
					// URLEncoder.encode without a charset uses the platform default encoding.
					JSONObject node = loadJsonFile(intervalStopUrl + "RouteID="+ URLEncoder.encode(key)+dateStr, outRouteStopFile);
					success = parseRouteDetail(node);
					if (success) {
						break;
					}
					else
						dateStr = "&date=" + dateForOffset(k);
				}
				if (!success) {
					System.err.println("Error Route " + key);
				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Converts the stops of both directions of a route into stop sequence,
	 * stop and route entries.
	 */
	public boolean parseRouteDetail(JSONObject node) {
		if (node == null) return false;
		try {
			String routeId = node.getString("RouteID");
			String[] directionId = new String[]{"Direction0", "Direction1"};
			HashMap stopMap = new HashMap();
			JSONArray seqFeatures = new JSONArray();
			String departureName = "";
			String branch1DepartureName = "";
			String destinationName = "";
			String branch1DestinationName = "";
			// Numbering runs on across both directions: direction 0 stops are 1..n and direction 1
			// continues from n+1.
			int seqNo = 1;
			for (int j = 0; j < 2; j++) {
				JSONObject direction;
				try {
					direction = node.getJSONObject(directionId[j]);
				} catch (Exception e) {
					// A missing direction is skipped. A direction present with zero stops rejects
					// the whole route, although stops from direction 0 already added to stopArray
					// stay there.
					continue;
				}
				JSONArray stops = direction.getJSONArray("Stops");
				if (stops.length() == 0) return false;

				for (int k = 0; k < stops.length(); k++) {
					JSONObject stop = stops.getJSONObject(k);
					String stopId = stop.getString("StopID");
					String name = stop.getString("Name").replace(",","");
					String lat = stop.get("Lat").toString();
					String lon = stop.get("Lon").toString();
					// An id of "0" is resolved by stop name through stopIdsByName. Stops that
					// cannot be resolved are skipped without taking a sequence number.
					if (stopId.equals("0")) {
						String foundStopId = (String) stopIdsByName.get(name);
						if (foundStopId == null) {
							System.err.println("Can't find stop Id: " + stopId + " " + name + " " + lat + " " + lon);
							continue;
						}
						if (foundStopId.equals("0")) {
							System.err.println("Can't find stop Id: " + foundStopId + " " + name + " " + lat + " " + lon);
							continue;
						}
						stopId = foundStopId;
					}

					name = BusDataPreparer.toTitleCase(name);

					// For example "Main St#5004771", so stops with the same name stay distinct.
					name = name + "#" + stopId;

					JSONObject seqFeature = new JSONObject();
					seqFeature.put("goBack", j);
					seqFeature.put("seqNo", seqNo);
					seqFeature.put("routeId", routeId);
					seqFeature.put("stationNameZh", name);
					// Joins stop and direction, e.g. "5004771_0".
					seqFeature.put("stationId", stopId+"_"+j);
					seqFeature.put("longitude", lon);
					seqFeature.put("latitude", lat);
					seqFeature.put("stopLocationId", stopId);
					seqFeature.put("stationEn", name);

					seqFeatures.put(seqFeature);

					// The endpoints come from k, not from the kept stops, so if the first stop of
					// a direction was skipped, its departure name stays empty.
					if (k == 0 && j == 0)
						departureName = name;
					if (j == 0)
						branch1DestinationName = name;

					if (k == 0 && j == 1)
						branch1DepartureName = name;
					if (j == 1)
						destinationName = name;

					// Each stop id enters stopArray only once across all routes in a build.
					if (seenStopIds.contains(stopId));
					else
					{
						seenStopIds.add(stopId);
						JSONObject feature = new JSONObject();
						feature.put("id",stopId);
						feature.put("lon",lon);
						feature.put("lat",lat);
						feature.put("name",name);
						feature.put("english",name);
						stopArray.put(feature);
					}
					seqNo++;
				}

			}
			// Fall back to the endpoints of direction 1 when direction 0 has none
			if (departureName.isEmpty() || branch1DestinationName.isEmpty()) {
				if (branch1DepartureName.isEmpty() || destinationName.isEmpty()) {
					System.err.println("Empty destination or departure for routeId=" + routeId);
					return false;
				} else {
					departureName = branch1DepartureName;
					branch1DestinationName = destinationName;
				}
			}

			// Sequence entries are copied only after the endpoints pass the check, so a rejected
			// route adds none.
			for(int sq = 0; sq < seqFeatures.length(); sq++)
			{
				JSONObject seq2 = seqFeatures.getJSONObject(sq);
				featureArray.put(seq2);
			}

			// A route missing from parseRoutes gives null here, which the concatenation below
			// writes as "@@null".
			String description = (String) this.routeDescriptions.get(routeId);

			JSONObject feature = new JSONObject();
			feature.put("routeId", routeId);
			feature.put("name", routeId);
			feature.put("departure", departureName);
			// The destination field packs the destination name and the line description, separated
			// by "@@".
			feature.put("destination", branch1DestinationName+"@@"+description);
			feature.put("english", routeId);
			feature.put("departureen", departureName);
			feature.put("destinationen", branch1DestinationName);
			routeArray.put(feature);

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Stop name with commas removed, mapped to stop id; a repeated name replaces the earlier id
	 * after printing a message.
	 */
	HashMap stopIdsByName = new HashMap();

	/**
	 * Blocks until ResultFetchThread finishes and always returns false, so callers test the
	 * succeeded field instead.
	 */
	public boolean downloadInThread(String url, String filePath) {
		ResultFetchThread downloadTask = new ResultFetchThread(this, url, filePath);
		downloadTask.start();
		try {
			downloadTask.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Maps the stop names of the "Stops" array to their stop ids.
	 */
	public boolean parseStops(JSONObject node) {
		if (node == null) return false;
		try {
			JSONArray stops = node.getJSONArray("Stops");
			for (int k = 0; k < stops.length(); k++) {
				JSONObject stop = stops.getJSONObject(k);
				String stopId = stop.getString("StopID");
				String name = stop.getString("Name").replace(",", "");
				if (stopIdsByName.get(name) != null)
					System.err.println("Exists stop location: "+name);
				stopIdsByName.put(name, stopId);
			}
			return true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns null when parseNearbyCsv throws or itself returns null.
	 */
	public NearbyQueryInfo tryParseNearbyCsv(String text) {
		NearbyQueryInfo result = null;
		try {
			result = parseNearbyCsv(text);
		}
		catch (Exception e)
		{

		}
		return result;
	}

	/**
	 * Same as loadJsonFile, but returns the "features" array, or null on any failure.
	 */
	public JSONArray loadFeatures(String url, String filePath) {
		boolean success = this.downloadInThread(url, filePath);
		if (!succeeded) return null;
		try {
			String text = FileUtil.read(filePath, "UTF-8");
			JSONObject node = new JSONObject(text);
			JSONArray features = node.getJSONArray("features");
			return features;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * False when the download left succeeded false or when parseRoutes fails.
	 */
	public boolean loadRoutes(String url, String filePath) {
		boolean success = false;
		try {
			JSONObject obj1 = loadJsonFile(url, filePath);
			success = parseRoutes(obj1);
			return success;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * False when the download left succeeded false or when parseStops fails.
	 */
	public boolean loadStops(String url, String filePath) {
		boolean success = false;
		try {
			JSONObject obj1 = loadJsonFile(url, filePath);
			success = parseStops(obj1);
			return success;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Downloads the camera CSV into folderPath, converts it and writes the result to outputPath,
	 * then calls delete on folderPath. Every exception is printed and ignored.
	 */
	public void exportSpeedCameras(String folderPath, String outputPath) {
		try {
			File folder = new File(folderPath);
			if (!folder.exists())
				folder.mkdirs();

			String file = folderPath + "/wdcspeedcamera.json";

			String url = "https://opendata.arcgis.com/datasets/527dd12b814943658d31f2a9b4b6e07f_16.csv";
			downloadFile(url, file);

			String singleLine = convertSpeedCameras(file);
			FileUtil.writeFile(outputPath, singleLine);

			folder = new File(folderPath);
			if (folder.exists())
				folder.delete();
		} catch(Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Skips the header row and reorders plain comma-split fields: "a,b,c,d,e,f" becomes
	 * "b,a,e,speedcamera:c,f". A row with fewer than six fields throws
	 * ArrayIndexOutOfBoundsException, which this catch does not handle.
	 */
	public String  convertSpeedCameras(String gpsCsvFile) {
		StringBuilder sb = new StringBuilder();

		try {
			String arr[] = FileUtil.readLine(gpsCsvFile);
			for (int k = 0; k < arr.length; k++) {
				if (k == 0) continue;
				String line = arr[k];
				String fields[] = line.split(",");
				String type = "speedcamera:"+fields[2];
				String gps = fields[0];
				String location = fields[1];

				String name = fields[4];
				String speedLimit = fields[5];

				String singleLine = location+","+gps+","+name.replace(",","")+","+type+","+
						speedLimit.replace(",","");

				if (!sb.toString().isEmpty())
					sb.append("\n");
				sb.append(singleLine);
			}

		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * Runs one StopListFetchTask on a single-thread pool and waits for it. On failure it returns
	 * an empty list, and the pool is shut down either way.
	 */
	public ArrayList fetchListAsync(String url) {

		ArrayList totalResult = new ArrayList();

		ExecutorService executor = Executors.newFixedThreadPool(1);
		Future result = executor.submit(new StopListFetchTask(this, url));
		try {
			totalResult = (ArrayList)result.get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		executor.shutdown();

		return totalResult;

	}

	/**
	 * Stores the line description of every route in the "Routes" array.
	 */
	public boolean parseRoutes(JSONObject node) {
		// A route missing a field ends the loop; descriptions already stored stay in
		// routeDescriptions.
		if (node == null) return false;
		try {
			JSONArray stops = node.getJSONArray("Routes");
			for (int k = 0; k < stops.length(); k++) {
				JSONObject stop = stops.getJSONObject(k);
				String stopId = stop.getString("RouteID");
				String name = stop.getString("Name");
				String description = stop.getString("LineDescription").replace(",","");
				this.routeDescriptions.put(stopId, description);
			}
			return true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns the saved file parsed as JSON, or null when succeeded is false or the text is not
	 * valid JSON.
	 */
	public JSONObject loadJsonFile(String url, String filePath) {
		boolean success = this.downloadInThread(url, filePath);
		if (!succeeded) return null;
		try {
			String text = FileUtil.read(filePath, "UTF-8");
			JSONObject node = new JSONObject(text);
			return node;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Cuts each timestamp to its first 19 characters (yyyy-MM-ddTHH:mm:ss) and parses it as UTC.
	 * End 10:05:30 and start 10:00:00 on the same day give 330. Returns -3 when the end is 19
	 * characters or shorter, -1 when parsing fails, and 0 when the end is earlier than the start.
	 */
	public int secondsBetween(String startUtc, String endUtc) {
		String endRaw;
		String startRaw;
		int timeDeltaValue = -1;
		if (endUtc.length() <= 19) {
			timeDeltaValue = -3;
			return timeDeltaValue;
		} else {
			endRaw = endUtc.substring(0, 19)+"Z";
			// A start shorter than 19 characters throws here, outside the try.
			startRaw =  startUtc.substring(0, 19)+"Z";
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("GMT/UTC"));
		try {
			Date d1 = format.parse(endRaw);
			Date d2 = format.parse(startRaw);
			long diff = d1.getTime() - d2.getTime();

			timeDeltaValue = (int)(diff/1000);
			if (timeDeltaValue < 0) timeDeltaValue = 0;


		} catch (Exception e) {
		}
		return timeDeltaValue;
	}

	/**
	 * Each non-empty line must be lat,lng,placeId,name,address, and distance is always 0. Any bad
	 * line ends parsing and returns null, discarding the lines already read.
	 */
	public NearbyQueryInfo parseNearbyCsv(String csv) {
		ArrayList alNearby = new ArrayList();
		NearbyQueryInfo nearby = null;
		try {
			String arr[] = csv.split("\n");

			for(int k = 0; k < arr.length; k++) {
				if (!arr[k].isEmpty()) {
					String line = arr[k];
					String fields[] = line.split(",");
					double lat = Double.parseDouble(fields[0]);
					double lng = Double.parseDouble(fields[1]);
					String placeId = fields[2];
					String busName = fields[3];
					String address = fields[4];
					double distance = 0;
					NearbyInfo info = new NearbyInfo(lat, lng, placeId, "", busName, distance, address);
					alNearby.add(info);
				}
			}
			nearby = new NearbyQueryInfo(null, alNearby);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return nearby;
	}
	/**
	 * Written by insertBusEstimate and downloadFile; downloadFile stores the URL before '+' is
	 * replaced.
	 */
	public String lastUrl = "";

	/**
	 * A URL containing "https" anywhere goes to downloadSecureFile; any other URL is fetched over
	 * plain HTTP with the same headers.
	 */
	public boolean downloadFile(String url, String filePath) {
		lastUrl = url;
		url = url.replace("+","%20");
		if (url.contains("https")) {
			return downloadSecureFile(url, filePath);
		}
		boolean success = false;
		try {

			if (verbose)
				System.out.println("[BUS] Downloading ...." + url);
			final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36";
			URL obj = new URL(url);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();

			// optional default is GET
			con.setRequestMethod("GET");

			// add request header
			con.setRequestProperty("User-Agent", USER_AGENT);
			con.setRequestProperty("api_key", nextApiKey());
			int responseCode = con.getResponseCode();
			if (responseCode == 200) {
				InputStream input = con.getInputStream();
				FileOutputStream output = new FileOutputStream(filePath);

				byte[] buffer = new byte[8192];
				int read;

				while ((read = input.read(buffer)) > 0) {
					output.write(buffer, 0, read);
				}
				output.close();
				input.close();
				success = true;
				if (verbose)
					System.out.println("File downloaded to " + filePath);
			} else {
				if (verbose)
					System.out.println("No file to download. Server replied HTTP code: " + responseCode);
			}
			con.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Under the caller's lock, sets the count to 1 only for ids already in the map; absent ids are
	 * not added. Needs a non-null lock, which refreshEstimate checks before calling.
	 */
	public void markPending(String estimateId) {
		synchronized(lock) {
			Integer oldValue = (Integer) pendingCounts.get(estimateId);
			if (oldValue != null)
				pendingCounts.put(estimateId, 1);
		}
	}

	/**
	 * Returns characters 11 to 15, the HH:mm part of an ISO timestamp: "...T08:45:00" gives
	 * "08:45". Non-empty input shorter than 16 characters throws.
	 */
	public String extractTime(String timer) {
		if (!timer.isEmpty())
			return timer.substring(11, 16);
		return "";
	}

}
