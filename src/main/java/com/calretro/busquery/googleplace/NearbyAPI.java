/*
 * Answers nearby-place lookups for a location, either through the web Places endpoints or from
 * static in-memory lists of points such as speed cameras, toilets, parking lots, taxi stands,
 * bikes, luggage lockers, bus positions and mask outlets. Network queries run on a worker thread
 * that receives this instance, and the result is read back from the nearbyQueryInfo or placeDetail
 * field after join(), so those fields are the hand-off point between thread and caller. Parsers
 * turn JSON or comma-separated text into NearbyInfo lists and seed the matching static cache on
 * first use. The get*Detail methods then look up one entry in a cache by its exact placeId and
 * wrap it as a NearbyDetailInfo. API keys and city centers are static, so they are shared by every
 * instance.
 */
package com.calretro.busquery.googleplace;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.prepareData.NameEntryCodec;
import com.calretro.busquery.prepareData.MaskDataLoader;
import com.calretro.busquery.prepareData.LalaLockerClient;
import com.calretro.busquery.prepareData.BusDataFetcher6;
import com.calretro.busquery.prepareData.BusLocationClusterer;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.LocationInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyAPI {
	/**
	 * Prefix that marks a search type as a free-text keyword; buildNearbyUrl strips it and
	 * URL-encodes the rest.
	 */
	public static final String KEYWORDPREFIX = "KEYWORD:";
	public static final String SPECIALTOKENPREFIX = "SPTOKEN:";
	
	public static final String TRAFFICCAMERA = "trafficcamera";
	public static final String SPEEDCAMERA = "speedcamera";
	public static final String HIGHWAYCAMERA = "highwaycamera";
	public static final String TOILET = "toilet";
	public static final String PARKINGLOT = "parkinglot";
	public static final String TAXISTAND = "TAXISTAND";
	public static final String BIKE = "bike";
	public static final String LUGGAGE = "luggage";
	public static final String BUSPOSITION = "BusPosition";
	public static final String MASK = "MASK";

	/**
	 * When not -1, forces every built URL to use this key index instead of a random pick; setAPI
	 * resets it to -1 if it falls outside a new key list.
	 */
	public static int specificApiKeyIndex = -1;
	private static String[] apiKeys = {"API_KEY_PLACEHOLDER_1","API_KEY_PLACEHOLDER_2","API_KEY_PLACEHOLDER_3"};

	public String cityCode;
	public String mLanguage;
	public JSONObject placeDetail;
	public NearbyQueryInfo nearbyQueryInfo;
	
	public boolean DEBUG = false;
	
	/**
	 * Static caches shared by all instances, holding NearbyInfo items; parsers fill a cache only
	 * while it is still null, so the first successful parse is kept.
	 */
	public static ArrayList speedCameraCache;
	public static ArrayList toiletCache;
	public static ArrayList busPositionCache;
	public static Date busPositionCacheTime;
	public static ArrayList parkingLotCache;
	public static ArrayList taxiStandCache;
	public static ArrayList bikeCache;
	public static Date bikeCacheTime;
	
	public static ArrayList luggageCache;
	public static Date luggageCacheTime;
	
	public static ArrayList maskCache;
	public static Date maskCacheTime;

	public static boolean apiEnableFlag = true;
	
	/**
	 * Maps "En" to "en" and "Zh_tw" to "zh-TW"; any other code is kept as given, and a null
	 * language throws.
	 */
	public NearbyAPI(String language) {
		cityCode = null;
		if (language.equals("En")) {
			language = "en";
		}
		mLanguage = language.equals("Zh_tw") ? "zh-TW" : language;
	}
	
	public NearbyAPI(String language, String cityCode) {
		this.cityCode = cityCode;
		if (language.equals("En")) {
			language = "en";
		}
		mLanguage = language.equals("Zh_tw") ? "zh-TW" : language;
	}
	
	public static void enableAPI(boolean apiEnableFlag) {
		NearbyAPI.apiEnableFlag = apiEnableFlag;
	}
	
	public static boolean bGetRealtimeMOTCBike = true;
	
	public static void setGetRealtimeMOTCBike(boolean bGetRealtimeMOTCBike) {
		NearbyAPI.bGetRealtimeMOTCBike = bGetRealtimeMOTCBike;
	}
	
	public static int busLocationUpdateInterval = 10;
	
	public static String[] getKeyList() {
		return apiKeys;
	}
	
	/**
	 * Replaces the key list with the comma-separated entries, running each through
	 * NameEntryCodec.decode when isEncrypted is true; any exception is swallowed. For example,
	 * "k1,k2" gives two keys, and an existing index of 2 is then reset to -1.
	 */
	public static void setAPI(String keysStr, boolean isEncrypted) {
		try {
			String[] keys = keysStr.split(",");
			if (keys != null && keys.length > 0) {
				apiKeys = new String[keys.length];
				for (int i=0;i < keys.length; i++) {
					if (isEncrypted == false) {
						apiKeys[i] = keys[i];
					} else {
						apiKeys[i] = NameEntryCodec.decode(keys[i]);
					}
				}
				if (specificApiKeyIndex >= keys.length)
					specificApiKeyIndex = -1;
					
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Each line must read "name lat lng" separated by single spaces; a line that fails to split or
	 * parse is skipped without affecting the others, and the map is rebuilt from scratch on every
	 * call.
	 */
	public static void setCityCenter(String[] lines) {
		try {
			cityCenter = new HashMap();
			for (int i=0;i < lines.length; i++) {
				try {
					String[] values = lines[i].split(" ");
					LocationInfo info = new LocationInfo(Double.parseDouble(values[1]), Double.parseDouble(values[2]));
					cityCenter.put(values[0], info);
				} catch (Exception e2) {}
			}
		} catch (Exception e) {}
	}
	
	
	public static HashMap cityCenter = new HashMap();

	/**
	 * Measures the distance from the point to every city center, sorts the results with
	 * NearestCityComparator and keeps the first maxCity names. Because the break test comes after
	 * the add, maxCity 0 or below still yields one name. The marker "int" is always appended, so
	 * with 5 cities and maxCity 2 the result has 3 entries.
	 */
	public ArrayList getNearestCity(double lat, double log, int maxCity) {
		ArrayList nearestCity = new ArrayList();
		try {
			ArrayList cityDistances = new ArrayList();
			Set<String> cityNames = cityCenter.keySet();
			for (String cn:cityNames) {
				LocationInfo li = (LocationInfo) cityCenter.get(cn);
				double distance = GPSDistance.GetDistance(lat, log, li.latitude, li.longitude);
				cityDistances.add(new CityDistance(this, cn, distance));
			}
	
			Collections.sort(cityDistances, new NearestCityComparator(this));
			
			int i = 0;
			for (CityDistance cd: (ArrayList<CityDistance>) cityDistances) {
				nearestCity.add(cd.cityName);
				i++;
				if (i >= maxCity) break;
			}
			nearestCity.add("int");
		} catch (Exception e) {}
		return nearestCity;
	}

	
	/**
	 * Guards writes to the mask cache in getRealtimeMask.
	 */
	static Object lock = new Object();
	
	/**
	 * Linear scan over the speed-camera cache that keeps the entry with the smallest GPSDistance;
	 * returns null when the cache is null or empty. The large starting value is a sentinel that
	 * any real distance beats.
	 */
	private NearbyInfo nearestSpeedCamera(double lat, double log) {
		NearbyInfo nearest = null;
		if (speedCameraCache != null) {
			double shortDist = 9.999999999E9;
			for (int i=0;i < speedCameraCache.size(); i++) {
				NearbyInfo ni = (NearbyInfo) speedCameraCache.get(i);
				double distance = GPSDistance.GetDistance(lat, log, ni.lat, ni.log);
				if (distance < shortDist) {
					shortDist = distance;
					nearest = ni;
				}
			}
		}
		return nearest;
	}

	/**
	 * Runs the query on a NearbyQueryThread and blocks until it ends. The value returned is
	 * whatever the nearbyQueryInfo field holds afterwards, so a stale value from an earlier call
	 * comes back if the thread does not replace it.
	 */
	private NearbyQueryInfo queryNearbyInThread(double lat, double log, String searchParam, double dist, String nextToken, int timeout, String tmpDir) {
		NearbyQueryThread nbt = new NearbyQueryThread(this, mLanguage, lat, log, searchParam, dist, nextToken, timeout, tmpDir);
		nbt.start();
		try {
			nbt.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return nearbyQueryInfo;
	}

	public NearbyQueryInfo queryNearbyInfo (double lat, double log, String searchParam, double dist, String nextToken, int timeout) {
		return queryNearbyInfo (lat, log, searchParam, dist, nextToken, timeout, null);
	}
	
	public NearbyQueryInfo queryNearbyInfo (double lat, double log, String searchParam, double dist, String nextToken, int timeout, String tmpDir) {
		return queryNearbyInThread (lat, log, searchParam, dist, nextToken, timeout, tmpDir);
	}

	/**
	 * Runs a text place query, fetches details for each hit through a fresh NearbyAPI (so this
	 * instance's placeDetail field is untouched), and keeps hits within dist of the given point.
	 * Each kept hit uses its first photo reference or "". It stops once maxCount hits are kept; a
	 * maxCount of 0 or below never equals the counter, so there is no cap. It returns null when
	 * nothing is kept.
	 */
	private NearbyQueryInfo queryByKeyword(String keyword, int maxCount, String query, double lat, double log, double dist, String tmpDir) {
		PlaceAPI placeAPI = new PlaceAPI(mLanguage);
		ArrayList plist = placeAPI.queryPlaceInfo(query);
		if (plist == null || plist.size() == 0) return null;
		ArrayList niList = new ArrayList();
		int l = 0;
		for (int i1=0; i1 < plist.size(); i1++) {
			PlaceInfo pl = (PlaceInfo) plist.get(i1);
			NearbyAPI nearbyAPI = new NearbyAPI(mLanguage);
			JSONObject json = nearbyAPI.queryPlaceDetail(pl.placeId);
			NearbyDetailInfo ndi = nearbyAPI.parseNearbyDetailInfo(keyword, json, tmpDir);
			if (ndi == null) continue;
			ArrayList pList = ndi.photoReference;
			String url = "";
			if (pList.size() > 0) {
				url = (String) pList.get(0);
			}
			
			double distance = GPSDistance.GetDistance(lat, log, ndi.lat, ndi.log);
			if (distance > dist) continue;
			NearbyInfo ni = new NearbyInfo(ndi.lat, ndi.log, ndi.name, url, pl.placeId, ndi.rating, ndi.address);
			niList.add(ni);
			l++;
			if (l == maxCount) break;
		}
		NearbyQueryInfo nqi = null;
		if (niList.size() != 0) {
			nqi = new NearbyQueryInfo(null, niList);
		} else {
			return null;
		}
		return nqi;
	}
	
	public NearbyQueryInfo queryNearbyInfoByKeyword(String keyword, int maxCount, String query, double lat, double log, double dist, String tmpDir) {
		return queryByKeyword(keyword, maxCount, query, lat, log, dist, tmpDir);
	}

	/**
	 * Joins the response lines without separators. On any error it prints the trace and returns
	 * "", because data is only assigned after a full read. close() in finally can still throw
	 * IOException.
	 */
	String fetchUrl(String strUrl) throws IOException {
		String data = "";
		InputStream iStream = null;
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(strUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.connect();
			iStream = urlConnection.getInputStream();
			if (iStream != null) {
				BufferedReader br = new BufferedReader(
						new InputStreamReader(iStream));
				StringBuffer sb = new StringBuffer();
				String line = "";
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				data = sb.toString();
				br.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (iStream != null)
				iStream.close();
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		return data;
	}

	/**
	 * The key index is (int)(len * random), which is always in 0..len-1; with 3 keys and r = 0.7
	 * it is 2. The key passes through dec before use. LUGGAGE returns a bare "lat,lng" string
	 * rather than a URL, and SPEEDCAMERA (any case) returns a fixed dataset URL.
	 */
	String buildNearbyUrl (String language, double lat, double lng, String type, double distance, String nextToken, int keywordOrText) {
		double len = apiKeys.length;
		double r = Math.random();
		int keyIdx = (int) (len * r);
		if (specificApiKeyIndex != -1) keyIdx = specificApiKeyIndex;
		String apiKey = dec(apiKeys[keyIdx]);
		String path = "";
		String keyUri = "";
		String parameters = "";
		String output = "json";

		if (type.equals(LUGGAGE)) { 
			return "" + lat + "," + lng;
		}
		
		if(type.equalsIgnoreCase(SPEEDCAMERA)) {
			return "http://od.moi.gov.tw/api/v1/rest/datastore/A01010000C-000674-011";
		}
		
		// keywordOrText 2 selects radar search, using a keyword when the type carries
		// KEYWORDPREFIX and otherwise a types filter.
		if (keywordOrText == 2) {
			if (type.startsWith(KEYWORDPREFIX)) {
				parameters = "location="+lat+","+lng+"&radius="+distance+"&keyword="+URLEncoder.encode(type.substring(KEYWORDPREFIX.length()))+"&language="+language+"&key="+apiKey;
			} else {
				parameters = "location="+lat+","+lng+"&radius="+distance+"&types="+type+"&language="+language+"&key="+apiKey;
			}
			path = "radarsearch";
		} else {
			if (nextToken == null) {
				if (keywordOrText == 0) {
					parameters = "location="+lat+","+lng+"&radius="+distance+"&types="+type+"&language="+language+"&key="+apiKey;
					path = "nearbysearch";
				} else {
					parameters = "location="+lat+","+lng+"&radius="+distance+"&query="+URLEncoder.encode(type)+"&language="+language+"&key="+apiKey;
					path = "textsearch";
				}
			} else {
				if (keywordOrText == 0) {
					parameters = "pagetoken="+URLEncoder.encode(nextToken)+"&language="+language+"&key="+apiKey;
					path = "nearbysearch";
					keyUri = "https://maps.googleapis.com/maps/api/place/"+path+"/"+output+"?"+parameters;
					return keyUri;
				} else {
					parameters = "pagetoken="+URLEncoder.encode(nextToken)+"&language="+language+"&key="+apiKey;
					path = "textsearch";
					keyUri = "https://maps.googleapis.com/maps/api/place/"+path+"/"+output+"?"+parameters;
					return keyUri;
				}
			}
		}
		
		keyUri = "https://maps.googleapis.com/maps/api/place/"+path+"/"+output+"?"+parameters;
		return keyUri;
	}
	
	String buildDetailsUrl (String language, String placeId) {
		double len = apiKeys.length;
		double r = Math.random();
		int keyIdx = (int) (len * r);
		if (specificApiKeyIndex != -1) keyIdx = specificApiKeyIndex;
		String output = "json";
		String apiKey = dec(apiKeys[keyIdx]);
		String parameters = "placeid="+placeId+"&language="+language+"&key="+apiKey;
		String keyUri = "https://maps.googleapis.com/maps/api/place/details/"+output+"?"+parameters;
		return keyUri;
	}
	
	/**
	 * Sorts the caller's list in place with DistanceComparator and keeps at most 100 entries. When
	 * routes are given, the placeId must have at least three ":" parts, and part 1 is looked up as
	 * a route id; for example, "x:307:2" checks route "307". The entry is kept only if that
	 * route's name is in the set, and unknown routes are dropped.
	 */
	private static ArrayList sortAndFilterNearby (ArrayList nearbyInfoList, HashSet interestedRouteSet, double lat, double lng) {
		ArrayList newList = new ArrayList();
		Collections.sort (nearbyInfoList, new DistanceComparator(lat, lng));
		int i = 0;
		for (int z=0; z < nearbyInfoList.size(); z++) {
			NearbyInfo info = (NearbyInfo) nearbyInfoList.get(z);
			if (interestedRouteSet.size() > 0) {
				String[] pp = info.placeId.split(":");
				if (pp.length < 3) continue;
				RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(pp[1]);
				if (routeInfo != null) {
					String rName = routeInfo.name;
					if (interestedRouteSet.contains(rName) == false) continue;
				} else {
					continue;
				}
			}
			newList.add(info);
			i++;
			if (i >= 100) break;
		}
		return newList;
	}
	
	public static ArrayList filterNearbyInfoByNear (ArrayList nearbyInfoList, HashSet interestedRouteSet, double lat, double lng) {
		return sortAndFilterNearby (nearbyInfoList, interestedRouteSet, lat, lng);
	}

	/**
	 * Copies the route set into a list and returns BusLocationClusterer's stop locations for those
	 * routes.
	 */
	public static HashMap downloadRoutePath (HashSet interestedRouteSet) {
		ArrayList sList = new ArrayList();
		sList.addAll(interestedRouteSet);
		BusLocationClusterer blc = new BusLocationClusterer();
		return blc.getStopLocations(sList);
	}

	public JSONObject queryPlaceDetail (String placeId) {
		return fetchPlaceDetail(placeId);
	}
	
	/**
	 * Same thread-and-join pattern as queryNearbyInThread, with the result read back from the
	 * placeDetail field.
	 */
	private JSONObject fetchPlaceDetail(String placeId) {
		PlaceDetailThread placeDetailThread = new PlaceDetailThread(this, mLanguage, placeId);
		placeDetailThread.start();
		try {
			placeDetailThread.join();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		return placeDetail;
	}
	
	/**
	 * If loading throws, the exception is swallowed and the previous nearbyQueryInfo value is
	 * returned. On success the list is shallow-copied into maskCache with a timestamp while
	 * holding lock.
	 */
	public NearbyQueryInfo getRealtimeMask(String dir) {
		try {
			MaskDataLoader maskLoader = new MaskDataLoader();
			nearbyQueryInfo = maskLoader.loadRealtimeMask(dir);
			if (nearbyQueryInfo != null) {
				synchronized (lock) {
					maskCache = (ArrayList) nearbyQueryInfo.nearbyInfoList.clone();
					maskCacheTime = new Date();
				}
			}
		} catch (Exception e) {}
		return nearbyQueryInfo;
	}
	
	public NearbyInfo findNearestSpeedCamera (double lat, double lng) {
		return nearestSpeedCamera (lat, lng);
	}
	
	private NearbyInfo nearestToilet (double lat, double lng) {
		NearbyInfo nearest = null;
		if (toiletCache != null) {
			double shortDist = 9.999999999E9;
			for (int i=0;i < toiletCache.size(); i++) {
				NearbyInfo ni = (NearbyInfo) toiletCache.get(i);
				double distance = GPSDistance.GetDistance(lat, lng, ni.lat, ni.log);
				if (distance < shortDist) {
					shortDist = distance;
					nearest = ni;
				}
			}
		}
		return nearest;
	}

	private void printNearbyQueryInfo(NearbyQueryInfo nqi) {
		System.out.println(nqi.nextToken);
		for (int i=0; i < nqi.nearbyInfoList.size(); i++) {
			NearbyInfo ni = (NearbyInfo) nqi.nearbyInfoList.get(i);
			System.out.println(ni.name+" "+ni.lat+" "+ni.log+" "+ni.address+" "+ni.rating+" "+ni.placeId);
			System.out.println(ni.getPhotoUrl(128, 128));
		}
	}

	/**
	 * Returns null unless status is "OK". name, rating, photos and vicinity are optional, but a
	 * missing geometry or place_id throws JSONException and makes the whole parse return null.
	 * Only the first photo reference is kept, and the address falls back from vicinity to
	 * formatted_address.
	 */
	final NearbyQueryInfo parseNearbyJson (String jsonStr) {
		JSONObject json;
		try {
			json = new JSONObject(jsonStr);
			String result = json.getString("status");
			if (!result.equals("OK")) {
				return null;
			}
			String nextToken = null;
			try {
				nextToken = json.getString("next_page_token");
			} catch (Exception e1) {}
			JSONArray placeArray = json.getJSONArray("results");
			ArrayList niList = new ArrayList();
			for(int i = 0; i < placeArray.length(); i++){
				JSONObject ss = placeArray.getJSONObject(i);
				String name = "";
				try {
				name = ss.getString("name");
				} catch (Exception e1) {}
				double lat = ss.getJSONObject("geometry").getJSONObject("location").getDouble("lat");
				double log = ss.getJSONObject("geometry").getJSONObject("location").getDouble("lng");
				String placeid = ss.getString("place_id");
				double rating = 0.0;
				try {
					rating = ss.getDouble("rating");
				} catch (Exception e) {}
				JSONArray photos = null;
				String refStr = "";
				try {
					photos = ss.getJSONArray("photos");
				} catch (Exception e) {
				}
				if (photos != null) {
					for (int ph=0;ph < photos.length() && ph < 1; ph++) {
						String pref = photos.getJSONObject(ph).getString("photo_reference");
						refStr = pref;
					}
				}
				String vic = "";
				try {
					vic = ss.getString("vicinity");
				} catch (Exception e8) {}
				if (vic.isEmpty()) {
					try {
						vic = ss.getString("formatted_address");
					} catch (Exception e8) {}
				}
				NearbyInfo ni = new NearbyInfo(lat, log, name, refStr, placeid, rating, vic);
				niList.add(ni);
			}
			return new NearbyQueryInfo(nextToken, niList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns an element of images, not an index: images[0] when the distance parses to more than
	 * 180, otherwise images[1]. For example, "250" gives images[0], while "180", "" or "abc" give
	 * images[1].
	 */
	private static int selectDrawableIndex (String distance, int[] images) {
		int drawableIndex = 0;
		int ndis = 0;
		if (!distance.isEmpty()) {
			try {
				ndis = Integer.parseInt(distance);
			} catch (Exception e) {
			}
		}
		if (ndis > 180) {
			drawableIndex = images[0];
		} else {
			drawableIndex = images[1];
		}
		return drawableIndex;
	}
	
	public static int getDrawable (String distance, int[] images) {
		return selectDrawableIndex (distance, images);
	}

	public NearbyDetailInfo getSpeedCameraDetail(String placeId) {
		return buildSpeedCameraDetail(placeId);
	}

	/**
	 * Needs a ":" in the placeId and an exact placeId match in the speed-camera cache, otherwise
	 * it returns null. The detail has no phone, reviews or hours, and carries a photo only if the
	 * reference is non-empty.
	 */
	private NearbyDetailInfo buildSpeedCameraDetail (String placeId) {
		try {
			String[] pp = placeId.split(":");
			if (speedCameraCache == null || pp.length <= 1) return null;
			
			int si = -1;
			for (int i=0;i < speedCameraCache.size(); i++) {
				NearbyInfo ntmp = (NearbyInfo) speedCameraCache.get(i);
				if (ntmp.placeId.equals(placeId)) {
					si = i;
					break;
				}
			}
			
			NearbyInfo ni;
			if (si >= 0) {
				ni = (NearbyInfo) speedCameraCache.get(si);
			} else {
				return null;
			}

			ArrayList photoArray = new ArrayList();
			if (!ni.photoReference.isEmpty()) {
				photoArray.add(ni.photoReference);
			}
			ArrayList reviewArray = new ArrayList();
			ArrayList openingHour = new ArrayList();
			return new NearbyDetailInfo(ni.lat, ni.log, ni.placeId, ni.name, ni.rating, ni.address, "", photoArray, reviewArray, openingHour, "", "");
			
		} catch (Exception e) {}
		return null;
	}


	public NearbyDetailInfo getToiletDetail(String placeId) {
		return buildToiletDetail(placeId);
	}

	/**
	 * Same lookup as the speed-camera detail, applied to the toilet cache.
	 */
	private NearbyDetailInfo buildToiletDetail (String placeId) {
		try {
			String[] pp = placeId.split(":");
			if (toiletCache == null || pp.length <= 1) return null;
			
			int si = -1;
			for (int i=0;i < toiletCache.size(); i++) {
				NearbyInfo ntmp = (NearbyInfo) toiletCache.get(i);
				if (ntmp.placeId.equals(placeId)) {
					si = i;
					break;
				}
			}
			
			NearbyInfo ni;
			if (si >= 0) {
				ni = (NearbyInfo) toiletCache.get(si);
			} else {
				return null;
			}

			ArrayList photoArray = new ArrayList();
			if (!ni.photoReference.isEmpty()) {
				photoArray.add(ni.photoReference);
			}
			ArrayList reviewArray = new ArrayList();
			ArrayList openingHour = new ArrayList();
			return new NearbyDetailInfo(ni.lat, ni.log, ni.placeId, ni.name, ni.rating, ni.address, "", photoArray, reviewArray, openingHour, "", "");
			
		} catch (Exception e) {}
		return null;
	}

	/**
	 * Keeps the characters at even positions 0, 2, 4 and so on; for example, "aXbYc" becomes
	 * "abc". An empty string gives "".
	 */
	public static String dec(String encrypted) {
		StringBuilder stringbuilder = new StringBuilder();
		for (int i = 0; i < encrypted.length(); i += 2)
			stringbuilder.append(encrypted.charAt(i));

		return stringbuilder.toString();
	}

	/**
	 * A parking lot address may pack five "@@@"-separated parts. Part 0 is the address, or
	 * "address\nextra" whose second line becomes a labelled review line. Parts 1 and 2 become
	 * review lines. Part 3 is the first opening-hour line, followed by two empty lines. Part 4 is
	 * status text placed in the phone slot. Any other part count leaves the address as stored.
	 */
	private NearbyDetailInfo buildParkingLotDetail (String placeId) {
		try {
			String[] pp = placeId.split(":");
			if (parkingLotCache == null || pp.length <= 1) return null;
			
			int si = -1;
			for (int i=0;i < parkingLotCache.size(); i++) {
				NearbyInfo ntmp = (NearbyInfo) parkingLotCache.get(i);
				if (ntmp.placeId.equals(placeId)) {
					si = i;
					break;
				}
			}

			NearbyInfo ni;
			if (si >= 0) {
				ni = (NearbyInfo) parkingLotCache.get(si);
			} else {
				return null;
			}

			ArrayList photoArray = new ArrayList();
			if (!ni.photoReference.isEmpty()) {
				photoArray.add(ni.photoReference);
			}
			ArrayList reviewArray = new ArrayList();
			ArrayList openingHour = new ArrayList();
			
			String addr = ni.address;
			String statusText = "";
			// address holds five "@@@"-separated parts
			String[] addrParts = ni.address.split("@@@");
			if (addrParts.length == 5) {
				String addrLines[] = addrParts[0].split("\n");
				if (addrLines.length == 2) {
					addr = addrLines[0];
					reviewArray.add("地址: "+addrLines[1]);
				} else {
					addr = addrParts[0];
				}
				
				reviewArray.add(addrParts[1]);
				reviewArray.add(addrParts[2]);
				
				openingHour.add(addrParts[3]);
				openingHour.add("");
				openingHour.add("");
				
				statusText = addrParts[4];
			}
			
			return new NearbyDetailInfo(ni.lat, ni.log, ni.placeId, ni.name, ni.rating, addr, statusText, photoArray, reviewArray, openingHour, "", "");
			
		} catch (Exception e) {}
		return null;
	}
	
	public NearbyDetailInfo getParkingLotDetail(String placeId) {
		return buildParkingLotDetail(placeId);
	}

	/**
	 * Taxi stand details never carry photos, reviews or hours, even when the cached entry has a
	 * photo reference.
	 */
	private NearbyDetailInfo buildTaxiStandDetail (String placeId) {
		try {
			String[] pp = placeId.split(":");
			if (taxiStandCache == null || pp.length <= 1) return null;
			
			int si = -1;
			for (int i=0;i < taxiStandCache.size(); i++) {
				NearbyInfo ntmp = (NearbyInfo) taxiStandCache.get(i);
				if (ntmp.placeId.equals(placeId)) {
					si = i;
					break;
				}
			}
			
			NearbyInfo ni;
			if (si >= 0) {
				ni = (NearbyInfo) taxiStandCache.get(si);
			} else {
				return null;
			}

			ArrayList photoArray = new ArrayList();
			ArrayList reviewArray = new ArrayList();
			ArrayList openingHour = new ArrayList();
			return new NearbyDetailInfo(ni.lat, ni.log, ni.placeId, ni.name, ni.rating, ni.address, "", photoArray, reviewArray, openingHour, "", "");
			
		} catch (Exception e) {}
		return null;
	}

	public NearbyDetailInfo getTaxiStandDetail(String placeId) {
		return buildTaxiStandDetail(placeId);
	}

	/**
	 * Same lookup as the speed-camera detail, applied to the bike cache.
	 */
	private NearbyDetailInfo buildBikeDetail (String placeId) {
		try {
			String[] pp = placeId.split(":");
			if (bikeCache == null || pp.length <= 1) return null;
			
			int si = -1;
			for (int i=0;i < bikeCache.size(); i++) {
				NearbyInfo ntmp = (NearbyInfo) bikeCache.get(i);
				if (ntmp.placeId.equals(placeId)) {
					si = i;
					break;
				}
			}

			NearbyInfo ni;
			if (si >= 0) {
				ni = (NearbyInfo) bikeCache.get(si);
			} else {
				return null;
			}

			ArrayList photoArray = new ArrayList();
			if (!ni.photoReference.isEmpty()) {
				photoArray.add(ni.photoReference);
			}
			ArrayList reviewArray = new ArrayList();
			ArrayList openingHour = new ArrayList();
			return new NearbyDetailInfo(ni.lat, ni.log, ni.placeId, ni.name, ni.rating, ni.address, "", photoArray, reviewArray, openingHour, "", "");
			
		} catch (Exception e) {}
		return null;
	}
	
	public NearbyDetailInfo getBikeDetail(String placeId) {
		return buildBikeDetail(placeId);
	}

	/**
	 * Always adds the photo reference, even when it is empty. It builds a store link from the
	 * client class's base URL, using an "en" path when the language contains "en" and "zh-TW"
	 * otherwise, and placeId part 1 as the store id; for example, "luggage:42" gives store=42. The
	 * link goes in the url slot.
	 */
	private NearbyDetailInfo buildLuggageDetail (String placeId) {
		try {
			String[] pp = placeId.split(":");
			if (luggageCache == null || pp.length <= 1) return null;
			
			int si = -1;
			for (int i=0;i < luggageCache.size(); i++) {
				NearbyInfo ntmp = (NearbyInfo) luggageCache.get(i);
				if (ntmp.placeId.equals(placeId)) {
					si = i;
					break;
				}
			}

			NearbyInfo ni;
			if (si >= 0) {
				ni = (NearbyInfo) luggageCache.get(si);
			} else {
				return null;
			}

			ArrayList photoArray = new ArrayList();
			photoArray.add(ni.photoReference);
			ArrayList reviewArray = new ArrayList();
			ArrayList openingHour = new ArrayList();

			String baseUri = LalaLockerClient.baseUrl+"/zh-TW";
			if (mLanguage.toLowerCase().contains("en")) {
				baseUri = LalaLockerClient.baseUrl+"/en";
			} 
			String geo = ni.lat+","+ni.log;
			String lodri = baseUri+"/store/?q="+geo+"&store="+pp[1]+"&lat="+ni.lat+"&lng="+ni.log;
			return new NearbyDetailInfo(ni.lat, ni.log, ni.placeId, ni.name, ni.rating, ni.address, "", photoArray, reviewArray, openingHour, "", lodri);
			
		} catch (Exception e) {}
		return null;
	}
	
	public NearbyDetailInfo getLuggageDetail(String placeId) {
		return buildLuggageDetail (placeId);
	}

	/**
	 * Bus position entries need no ":" in the placeId, and the address is left blank in the
	 * result.
	 */
	private NearbyDetailInfo buildBusPositionDetail (String placeId) {
		try {
			if (busPositionCache == null) return null;
			
			int si = -1;
			for (int i=0;i < busPositionCache.size(); i++) {
				NearbyInfo ntmp = (NearbyInfo) busPositionCache.get(i);
				if (ntmp.placeId.equals(placeId)) {
					si = i;
					break;
				}
			}

			NearbyInfo ni;
			if (si >= 0) {
				ni = (NearbyInfo) busPositionCache.get(si);
			} else {
				return null;
			}

			ArrayList photoArray = new ArrayList();
			ArrayList reviewArray = new ArrayList();
			ArrayList openingHour = new ArrayList();
			return new NearbyDetailInfo(ni.lat, ni.log, ni.placeId, ni.name, ni.rating, "", "", photoArray, reviewArray, openingHour, "", "");
			
		} catch (Exception e) {}
		return null;
	}
	
	public NearbyDetailInfo getBusPositionDetail(String placeId) {
		return buildBusPositionDetail(placeId);
	}
	/**
	 * Reads the mask cache filled by getRealtimeMask; like bus positions, there is no ":" check on
	 * the placeId.
	 */
	private NearbyDetailInfo buildMaskDetail (String placeId) {
		try {
			if (maskCache == null) return null;
			
			int si = -1;
			for (int i=0;i < maskCache.size(); i++) {
				NearbyInfo ntmp = (NearbyInfo) maskCache.get(i);
				if (ntmp.placeId.equals(placeId)) {
					si = i;
					break;
				}
			}

			NearbyInfo ni;
			if (si >= 0) {
				ni = (NearbyInfo) maskCache.get(si);
			} else {
				return null;
			}

			ArrayList photoArray = new ArrayList();
			if (!ni.photoReference.isEmpty()) {
				photoArray.add(ni.photoReference);
			}
			ArrayList reviewArray = new ArrayList();
			ArrayList openingHour = new ArrayList();
			return new NearbyDetailInfo(ni.lat, ni.log, ni.placeId, ni.name, ni.rating, ni.address, "", photoArray, reviewArray, openingHour, "", "");
			
		} catch (Exception e) {}
		return null;
	}
	
	public NearbyDetailInfo getMaskDetail(String placeId) {
		return buildMaskDetail(placeId);
	}
	
	/**
	 * Each line needs exactly four comma fields: name, vicinity, lat, lng. Other lines are skipped
	 * but still use up an index, so ids such as "speedcamera:3" track the line number. A bad
	 * number throws NumberFormatException, which this catch block does not handle.
	 */
	final NearbyQueryInfo parseSpeedCameraText(String speedCameraText) {
		try {
			ArrayList nearbyArray = new ArrayList();
			String[] lines = speedCameraText.split("\n");
			for (int i=0; i < lines.length; i++) {
				String[] p = lines[i].split(",");
				if (p.length != 4) continue;
				double lat = Double.parseDouble(p[2]);
				double log = Double.parseDouble(p[3]);
				String placeid = "speedcamera:"+i;
				String vic = p[1];
				String name = p[0];
				NearbyInfo ni = new NearbyInfo(lat, log, name, "", placeid, 0.0, vic);
				nearbyArray.add(ni);
			}
			
			NearbyQueryInfo nearbyQueryInfo = new NearbyQueryInfo(null, nearbyArray);
			if (speedCameraCache == null && nearbyQueryInfo != null) {
				speedCameraCache = (ArrayList) nearbyQueryInfo.nearbyInfoList.clone();
			}
			return nearbyQueryInfo;
			} catch (JSONException e) {
			e.printStackTrace();
			}
			return null;
	}

	/**
	 * Each line needs at least four fields, and "@@" in the address becomes a newline. Any bad
	 * line throws, and the whole parse then returns null.
	 */
	final NearbyQueryInfo parseToiletData(String toiletData) {
		try {
			ArrayList nearbyArray = new ArrayList();
			String[] lines = toiletData.split("\n");
			for (int i=0; i < lines.length; i++) {
				String[] p = lines[i].split(",");
				String name = p[0];
				String address= p[1];
				address = address.replace("@@", "\n");
				double lat = Double.parseDouble(p[2]);
				double log = Double.parseDouble(p[3]);
				String placeid = "toilet:"+i;
				NearbyInfo ni = new NearbyInfo(lat, log, name, "", placeid, 0.0, address);
				nearbyArray.add(ni);
			}
			
			NearbyQueryInfo nearbyQueryInfo = new NearbyQueryInfo(null, nearbyArray);
			if (toiletCache == null && nearbyQueryInfo != null) {
				toiletCache = (ArrayList) nearbyQueryInfo.nearbyInfoList.clone();
			}
			return nearbyQueryInfo;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
	}
	
	/**
	 * Requires status "OK" plus place_id, name and geometry; other fields default to ""/0.0/empty,
	 * and all photo references and weekday lines are kept. Reviews appear only when
	 * BusDataFetcher6 returns a non-empty JSON with minRating.
	 */
	public NearbyDetailInfo parseNearbyDetailInfo (String keyword, JSONObject json, String tmpDir) {
		try {
			String result = json.getString("status");
			if (result.equals("OK")) {
				JSONObject result1 = json.getJSONObject("result");
				String placeid = result1.getString("place_id");
				String name = result1.getString("name");
				String address = "";
				try {
					address = result1.getString("formatted_address");
				} catch (Exception e7) {}
				String phone = "";
				try {
					phone = result1.getString("formatted_phone_number");
				} catch (Exception e2) {}
				double rating = 0.0;
				try {
					rating = result1.getDouble("rating");
				} catch (Exception e3) {}
				JSONArray photos = null;
				try {
					photos = result1.getJSONArray("photos");
				} catch (Exception e4) {}
				ArrayList refStr = new ArrayList();
				if (photos != null) {
					for (int i=0;i < photos.length(); i++) {
						String pref = photos.getJSONObject(i).getString("photo_reference");
						refStr.add(pref);
					}
				}
				JSONArray opens = null;
				try {
					opens = result1.getJSONObject("opening_hours").getJSONArray("weekday_text");
				} catch (Exception e6) {}
				ArrayList openStr = new ArrayList();
				if (opens != null) {
					for (int i=0;i < opens.length(); i++) {
						String wd = opens.getString(i);
						openStr.add(wd);
					}
				}
				
				JSONArray reviews = null;
				try {
					reviews = result1.getJSONArray("reviews");
				} catch (Exception e5) {}
				ArrayList reviewStr = new ArrayList();
				
				String reviewList = BusDataFetcher6.getPlaceReview (keyword, placeid, tmpDir);
				int counter = 0;
				if (reviewList == null || reviewList.isEmpty() == true) {
					
				} else {
					JSONObject reviewListJson = new JSONObject(reviewList);
					int minRating = reviewListJson.getInt("minRating");

					// minRating -1 keeps every review. Otherwise a review needs a rating of at
					// least minRating, and unrated reviews are dropped. Each kept review is
					// numbered from 1, with a star entity per rating point (3 gives three) and the
					// author linked when author_url exists.
					if (reviews != null) {
						for (int x=0; x < reviews.length(); x++) {
							Integer rating1 = null;
							String ratingStr = "";
							try {
								rating1 = reviews.getJSONObject(x).getInt("rating");
							} catch (Exception e8) {}
							if (rating1 != null) {
								StringBuilder ratingTmp = new StringBuilder ();
								for (int i=0;i < rating1.intValue(); i++) {
									ratingTmp.append("&#9733;");
								}
								if (!ratingTmp.toString().isEmpty()) {
									ratingStr = "<font color=\"#eeee00\">"+ratingTmp.toString()+"</font>";
								}
							}
							if (minRating == -1 || (rating1 != null && rating1.intValue() >= minRating)) {
								String auu = "";
								try {
									auu = reviews.getJSONObject(x).getString("author_url");
								} catch (Exception e9) {}
								String theA = "";
								String theB = "";
								if (auu.isEmpty() == false) {
									theA = "<a href=\""+auu+"\">";
									theB = "</a>";
								}
								String authorStr = "";
								try {
									authorStr = theA+reviews.getJSONObject(x).getString("author_name")+theB;
								} catch (Exception e9) {}			
								reviewStr.add(++counter+ ". "+ authorStr+ratingStr+"<br>"+reviews.getJSONObject(x).getString("text"));
							}
						}
					}
				}
				double lat = json.getJSONObject("result").getJSONObject("geometry").getJSONObject("location").getDouble("lat");
				double nlong = json.getJSONObject("result").getJSONObject("geometry").getJSONObject("location").getDouble("lng");
				String website = "";
				try {
					website = result1.getString("website");
				} catch (Exception e1) {}
				String url = "";
				try {
					url = result1.getString("url");
				} catch (Exception e) {}
				
				// The "SHOWLINK" marker is added when a place URL exists but no review was kept.
				if (!url.isEmpty() && counter == 0) {
					reviewStr.add("SHOWLINK");
				}
				
				return new NearbyDetailInfo(lat, nlong, placeid, name, rating, address, phone, refStr, reviewStr, openStr, website, url);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns null unless success is true. Records are read from index 1, so the first record is
	 * skipped. Each record's address becomes the name, and its direction (defaulting to the
	 * two-way label) plus the speed limit becomes the address text. As in the text parser, the
	 * cache is seeded only while null.
	 */
	private NearbyQueryInfo parseSpeedCameraJson(String cityInfoStr) {
		try {
			ArrayList nearbyArray = new ArrayList();
			JSONObject json;
			json = new JSONObject(cityInfoStr);
		
			Boolean success = json.getBoolean("success");
			if (success == null || success == false) {
				return null;
			}

			JSONObject result = json.getJSONObject("result");
			JSONArray records = result.getJSONArray("records");
			for (int i=1; i < records.length(); i++) {
				JSONObject rec = records.getJSONObject(i);
				String city = String.valueOf(rec.getString("CityName"));
				String region  = rec.getString("RegionName");
				String dept  = String.valueOf(rec.getString("DeptNm"));
				String branch  = rec.getString("BranchNm");
				String address  = rec.getString("Address");
				String limit  = rec.getString("limit");
				String direct  = rec.getString("direct");
				double lat = Double.parseDouble(rec.getString("Latitude"));
				double log = Double.parseDouble(rec.getString("Longitude"));
				String placeid = "speedcamera:"+i;
				
				if (direct.isEmpty()) {
					direct = "雙向";
				}

				direct += " 速限:"+limit;
				NearbyInfo ni = new NearbyInfo(lat, log, address, "", placeid, 0.0, direct);
				nearbyArray.add(ni);
			}
			
			NearbyQueryInfo nearbyQueryInfo = new NearbyQueryInfo(null, nearbyArray);
			if (speedCameraCache == null && nearbyQueryInfo != null) {
				speedCameraCache = (ArrayList) nearbyQueryInfo.nearbyInfoList.clone();
			}
			return nearbyQueryInfo;
			} catch (JSONException e) {
			e.printStackTrace();
			}
			return null;
	}

	/**
	 * Demo run with network use disabled. It loads city centers from a file, queries the mask type
	 * twice (with and without a temp dir) and prints each hit along with any bus-position detail
	 * found for its placeId.
	 */
	public static void main(String[] args) {
		NearbyAPI api = new NearbyAPI("Zh_tw", "xxx");
		enableAPI(false);
		api.DEBUG = true;
		setCityCenter(FileUtil.readLine("citycenter.txt"));
		MaskDataLoader.dateCode = "0124";
		api.queryNearbyInfo(25.145167350750384, 121.49349700185397, MASK, 10000.0, "0", 0, "tmp2");
		NearbyQueryInfo nqi = api.queryNearbyInfo(25.145167350750384, 121.49349700185397, MASK, 10000.0, "0", 0);
		for (int i=0; i < nqi.nearbyInfoList.size(); i++) {
			NearbyInfo ni = (NearbyInfo) nqi.nearbyInfoList.get(i);
			System.out.println(ni.name+" "+ni.lat+" "+ni.log+" "+ni.placeId);
			NearbyDetailInfo ndi = api.getBusPositionDetail(ni.placeId);
			if (ndi != null) {
				System.out.println(ndi.lat+" "+ndi.log+" "+ndi.name+" "+ndi.address+ni.placeId+" "+ndi.url+" "+ndi.photoReference);
			}
		}
	}
}
