package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

// Chicago CTA Bus Tracker client (Bus Tracker API v2, www.ctabustracker.com/bustime/api/v2, JSON; key from the
// config's extractakey): arrival times, bus positions, plus Chicago speed cameras.
public class ChicagoBusDownloader {
	public static ArrayList extraKeys = new ArrayList();
	public static String skipDefaultKey = "";
	public boolean debug = false;
	public String lastUrl = "";
	public boolean downloadOk = false;

	public static void addKey(String keys) {
		appendKeys(extraKeys, keys);
	}

	// the keys of a comma list, added to the list of a city's client
	static void appendKeys(ArrayList list, String keys) {
		String[] arr = keys.split(",");
		for (int i = 0; i < arr.length; i++) {
			if (!arr[i].trim().isEmpty())
				list.add(arr[i].trim());
		}
	}

	public static void setSkipDefaultKey(String s) {
		skipDefaultKey = s;
	}

	public static String defaultKey = "CTA_BUSTRACKER_KEY";
	public static int keyIndex = 0;
	public static String apiRoot = "http://www.ctabustracker.com/bustime/api/v2/";
	public String lastResponse = "";

	// the Bus Tracker key to use: the app's own key first (unless skipDefaultKey is "1"), then the config's extractakey keys in turn
	public static String getKey() {
		ArrayList keys = new ArrayList();
		if( !skipDefaultKey.equals("1") )
			keys.add(defaultKey);
		keys.addAll(extraKeys);
		if( keys.isEmpty() )
			return defaultKey;
		return (String)keys.get(keyIndex % keys.size());
	}

	static long toMillis(String cdtTime) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd HH:mm");
		f.setTimeZone(TimeZone.getTimeZone("America/Chicago"));
		return f.parse(cdtTime).getTime();
	}

	// the "bustime-response" of a Bus Tracker request, or null; an invalid key moves on to the next key
	JSONObject request(String service, String params) {
		try {
			lastUrl = apiRoot + service + "?key=" + getKey() + params + "&format=json";
			if( debug )
				System.out.println("[CTA] " + lastUrl);
			lastResponse = BusDataFetcher6.downloadText(lastUrl);
			if( lastResponse == null )
				return null;
			JSONObject res = new JSONObject(lastResponse).getJSONObject("bustime-response");
			if( res.has("error") && res.getJSONArray("error").getJSONObject(0).optString("msg").contains("key") ) {
				keyIndex++;
				return null;
			}
			return res;
		} catch( Exception ex ) {
			if( debug )
				ex.printStackTrace();
		}
		return null;
	}

	// key "routeId&stopLocationId&stopId": the predictions of the route at the stop (Bus Tracker getpredictions)
	public boolean downloadRoute(String routeId, HashMap queue, Object lock) {
		boolean ret = false;
		try {
			String[] tokens = routeId.split("&");
			String rid = tokens[0];
			String stopId = tokens[2];
			RouteInfo ri = ReadBusInfoDB.getRouteInfo(rid);
			String rt = ri != null ? ri.name : rid.substring(3);
			JSONObject res = request("getpredictions", "&rt=" + URLEncoder.encode(rt, "UTF-8") + "&stpid=" + tokens[1].substring(3));
			if( res != null ) {
				EstimateTimeInfo.insertSingaporeEstimateTime(rid, stopId, null, null, null, -1, null);
				ret = true;
				JSONArray prd = res.optJSONArray("prd");
				int first = -1;
				StringBuilder sb = new StringBuilder();
				String plate = "";
				long now = System.currentTimeMillis();
				for( int i = 0; prd != null && i < prd.length(); i++ ) {
					JSONObject p = prd.getJSONObject(i);
					int seconds = (int)((toMillis(p.getString("prdtm")) - now) / 1000);
					if( seconds < -60 )
						continue;
					if( seconds < 0 )
						seconds = 0;
					if( first == -1 ) {
						first = seconds;
						plate = p.optString("vid");
					}
					if( sb.length() > 0 )
						sb.append("<br>");
					sb.append("● ").append(p.optString("des")).append(": <b><font color=\"#0000aa\">").append(seconds / 60).append(" min</font></b>");
				}
				if( first != -1 )
					EstimateTimeInfo.insertSingaporeEstimateTime(rid, stopId, plate, "", "", first, sb.toString());
			}
		} catch( Exception ex ) {
			if( debug )
				ex.printStackTrace();
		}
		if( queue != null && lock != null ) {
			synchronized( lock ) {
				queue.put(routeId, 1);
			}
		}
		return ret;
	}

	// the stops of a line in one direction (Bus Tracker getstops), kept in lastResponse
	public boolean tryDownload(String line, String direction) {
		try {
			JSONObject res = request("getstops", "&rt=" + URLEncoder.encode(line, "UTF-8") + "&dir=" + URLEncoder.encode(direction, "UTF-8"));
			return res != null && res.has("stops");
		} catch( Exception ex ) {}
		return false;
	}

	// the predictions at one stop ("cta" + stpid) of a line, by RouteRecord code (vehicle id); each also in cache
	public HashMap fetchRoutes(String stopKey, String lineCode, ArrayList stops, HashMap cache) {
		HashMap result = new HashMap();
		try {
			JSONObject res = request("getpredictions", "&rt=" + URLEncoder.encode(lineCode, "UTF-8") + "&stpid=" + stopKey.substring(3));
			JSONArray prd = res == null ? null : res.optJSONArray("prd");
			for( int i = 0; prd != null && i < prd.length(); i++ ) {
				JSONObject p = prd.getJSONObject(i);
				RouteRecord r = new RouteRecord(this);
				r.code = p.optString("vid");
				r.label = p.optString("rt");
				r.text = p.optString("des");
				r.time = p.optString("prdtm");
				result.put(r.code, r);
				if( stops != null )
					stops.add(p.optString("stpid"));
				if( cache != null )
					cache.put(stopKey + "&" + r.code, r);
			}
		} catch( Exception ex ) {}
		return result;
	}

	// the route's buses into busLocations (Bus Tracker getvehicles); with a plateNum, the seconds until that bus reaches each stop ("cta" + stpid + "_" + direction) into arrivalTimes
	public void fetchLocations(String routeId, String plateNum, ArrayList busLocations, HashMap arrivalTimes) {
		try {
			RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
			String rt = ri != null ? ri.name : routeId.substring(3);
			String destination = ri != null ? ri.destination : "";
			JSONObject res = request("getvehicles", "&rt=" + URLEncoder.encode(rt, "UTF-8"));
			JSONArray list = res == null ? null : res.optJSONArray("vehicle");
			for( int i = 0; list != null && i < list.length(); i++ ) {
				JSONObject v = list.getJSONObject(i);
				int dir = destination != null && !destination.isEmpty() && v.optString("des").equals(destination) ? 0 : 1;
				BusLocationInfo bus = new BusLocationInfo(v.getString("vid"), Double.parseDouble(v.getString("lat")), Double.parseDouble(v.getString("lon")), dir, "", v.optString("hdg"));
				bus.routeId = routeId;
				if( busLocations != null )
					busLocations.add(bus);
			}
			if( plateNum == null || arrivalTimes == null )
				return;
			res = request("getpredictions", "&vid=" + URLEncoder.encode(plateNum, "UTF-8"));
			JSONArray prd = res == null ? null : res.optJSONArray("prd");
			long now = System.currentTimeMillis();
			for( int i = 0; prd != null && i < prd.length(); i++ ) {
				JSONObject p = prd.getJSONObject(i);
				int seconds = (int)((toMillis(p.getString("prdtm")) - now) / 1000);
				if( seconds < 0 )
					continue;
				String dir = p.optString("des").equals(destination) ? "0" : "1";
				arrivalTimes.put("cta" + p.getString("stpid") + "_" + dir, seconds);
			}
		} catch( Exception ex ) {
			if( debug )
				ex.printStackTrace();
		}
	}

	// Chicago's speed cameras from the camera list the nearby map downloaded (CSV)
	public NearbyQueryInfo parseSpeedCameras(String raw) {
		return parseCameraCsv(raw);
	}

	// a camera list in CSV: with a header row, the columns named LATITUDE, LONGITUDE and ADDRESS (or NAME, LOCATION)
	// as the cities' open data portals give them; without one, the maker's rows "lat,lng,id,name,address"
	static NearbyQueryInfo parseCameraCsv(String raw) {
		ArrayList list = new ArrayList();
		String[] lines = raw.split("\n");
		int latCol = 0, lngCol = 1, nameCol = 3, idCol = 2;
		int start = 0;
		if( lines.length > 0 && lines[0].toUpperCase().contains("LAT") ) {
			String[] head = BusDataImporter.splitCsvLine(lines[0].toUpperCase());
			nameCol = -1;
			idCol = -1;
			for( int i = 0; i < head.length; i++ ) {
				String h = head[i].trim();
				if( h.startsWith("LAT") )
					latCol = i;
				else if( h.startsWith("LON") || h.startsWith("LNG") )
					lngCol = i;
				else if( nameCol == -1 && (h.contains("ADDRESS") || h.contains("NAME") || h.equals("LOCATION")) )
					nameCol = i;
				else if( h.equals("ID") || h.contains("CAMERA ID") )
					idCol = i;
			}
			start = 1;
		}
		for( int i = start; i < lines.length; i++ ) {
			try {
				String[] f = BusDataImporter.splitCsvLine(lines[i].trim());
				double lat = Double.parseDouble(f[latCol].trim());
				double lng = Double.parseDouble(f[lngCol].trim());
				String name = nameCol >= 0 && nameCol < f.length ? f[nameCol].trim() : "";
				String id = "speedcamera:" + (idCol >= 0 && idCol < f.length ? f[idCol].trim() : "" + i);
				list.add(new NearbyInfo(lat, lng, name, "", id, 0.0, name));
			} catch( Exception ex ) {}
		}
		return new NearbyQueryInfo(null, list);
	}
}
