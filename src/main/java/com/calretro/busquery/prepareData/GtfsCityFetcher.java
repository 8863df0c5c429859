package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

// NextBus-style multi-agency client (ttc, sf-muni, lametro, actransit, lametro-rail, sct, septa): the Umo IQ
// (NextBus) public JSON feed (retro.umoiq.com/service/publicJSONFeed: predictionsForMultiStops, vehicleLocations),
// plus Toronto traffic cameras (the City of Toronto's open data camera list, GeoJSON).
public class GtfsCityFetcher {
	public boolean debug = false;
	public String lastUrl = "";
	public String lastResponse = "";

	public static String feedRoot = "https://retro.umoiq.com/service/publicJSONFeed";

	static String agencyOf(String city) {
		String[] cities = {"ttc", "sfm", "los", "act", "lat", "sct", "sep"};
		String[] agencies = {"ttc", "sf-muni", "lametro", "actransit", "lametro-rail", "sct", "septa"};
		for( int i = 0; i < cities.length; i++ )
			if( cities[i].equals(city) )
				return agencies[i];
		return city;
	}

	// the direction a NextBus dirTag names ("504_0_504" -> "0")
	static String directionOf(String dirTag) {
		String[] parts = dirTag.split("_");
		return parts.length > 1 ? parts[1] : "0";
	}

	// routeIds joined by '@': the predictions at all stops of each route, one request per route
	public boolean downloadRoute(String routeId, HashMap queue, Object lock, String agencyId) {
		boolean ret = true;
		String[] routeIds = routeId.split("@");
		for( int r = 0; r < routeIds.length; r++ ) {
			String rid = routeIds[r];
			try {
				RouteInfo ri = ReadBusInfoDB.getRouteInfo(rid);
				String tag = ri != null ? ri.name : rid.substring(3);
				ArrayList stops = ReadStopInfo.getStopInfoByRouteId(rid);
				StringBuilder url = new StringBuilder(feedRoot + "?command=predictionsForMultiStops&a=" + agencyId);
				HashMap stopByKey = new HashMap();
				for( int i = 0; stops != null && i < stops.size(); i++ ) {
					StopInfo si = (StopInfo)stops.get(i);
					String stopTag = si.stopLocationId.substring(3);
					stopByKey.put(stopTag + "_" + si.goBack, si);
					url.append("&stops=").append(URLEncoder.encode(tag + "|" + stopTag, "UTF-8"));
				}
				lastUrl = url.toString();
				if( debug )
					System.out.println("[GTFS] " + lastUrl);
				lastResponse = BusDataFetcher6.downloadText(lastUrl);
				JSONObject res = lastResponse == null ? null : new JSONObject(lastResponse);
				if( res == null || res.has("Error") ) {
					ret = false;
					continue;
				}
				HashMap first = new HashMap();
				HashMap texts = new HashMap();
				HashMap plates = new HashMap();
				JSONArray preds = NextBusFetcher.asArray(res.opt("predictions"));
				for( int p = 0; p < preds.length(); p++ ) {
					JSONObject pr = preds.getJSONObject(p);
					if( !pr.optString("routeTag").equals(tag) )
						continue;
					JSONArray dirs = NextBusFetcher.asArray(pr.opt("direction"));
					for( int d = 0; d < dirs.length(); d++ ) {
						JSONArray list = NextBusFetcher.asArray(dirs.getJSONObject(d).opt("prediction"));
						for( int i = 0; i < list.length(); i++ ) {
							JSONObject one = list.getJSONObject(i);
							String key = pr.getString("stopTag") + "_" + directionOf(one.optString("dirTag"));
							int seconds = Integer.parseInt(one.getString("seconds"));
							if( seconds < 0 || !stopByKey.containsKey(key) )
								continue;
							Integer old = (Integer)first.get(key);
							if( old == null || seconds < old.intValue() ) {
								first.put(key, seconds);
								plates.put(key, one.optString("vehicle"));
							}
							String text = (String)texts.get(key);
							texts.put(key, (text == null ? "" : text + "<br>") + "● " + dirs.getJSONObject(d).optString("title") +
								": <b><font color=\"#0000aa\">" + one.optString("minutes") + " min</font></b>");
						}
					}
				}
				EstimateTimeInfo.clear(rid);
				java.util.Iterator itr = stopByKey.keySet().iterator();
				while( itr.hasNext() ) {
					String key = (String)itr.next();
					StopInfo si = (StopInfo)stopByKey.get(key);
					Integer seconds = (Integer)first.get(key);
					if( seconds == null )
						EstimateTimeInfo.insertSingaporeEstimateTime(rid, si.stopId, null, null, null, -1, null);
					else
						EstimateTimeInfo.insertSingaporeEstimateTime(rid, si.stopId, (String)plates.get(key), "", "", seconds.intValue(), (String)texts.get(key));
				}
			} catch( Exception ex ) {
				ret = false;
				if( debug )
					ex.printStackTrace();
			}
		}
		if( queue != null && lock != null ) {
			synchronized( lock ) {
				for( int r = 0; r < routeIds.length; r++ )
					queue.put(routeIds[r], 1);
			}
		}
		return ret;
	}

	// the vehicles of a route (NextBus vehicleLocations), direction from their dirTag
	public static ArrayList getBusLocations(String routeId) {
		ArrayList list = new ArrayList();
		try {
			RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
			String tag = ri != null ? ri.name : routeId.substring(3);
			String str = BusDataFetcher6.downloadText(feedRoot + "?command=vehicleLocations&a=" + agencyOf(routeId.substring(0, 3)) + "&r=" + URLEncoder.encode(tag, "UTF-8") + "&t=0");
			JSONArray vehicles = str == null ? new JSONArray() : NextBusFetcher.asArray(new JSONObject(str).opt("vehicle"));
			for( int i = 0; i < vehicles.length(); i++ ) {
				JSONObject v = vehicles.getJSONObject(i);
				BusLocationInfo bus = new BusLocationInfo(v.getString("id"), Double.parseDouble(v.getString("lat")), Double.parseDouble(v.getString("lon")),
					Integer.parseInt(directionOf(v.optString("dirTag"))), "", v.optString("heading"));
				bus.routeId = routeId;
				list.add(bus);
			}
		} catch( Exception ex ) {}
		return list;
	}

	// Toronto's traffic cameras (open data GeoJSON: a point, a name and the picture's URL each)
	public NearbyQueryInfo getTrafficCameras() {
		ArrayList list = new ArrayList();
		try {
			lastUrl = "https://opendata.toronto.ca/transportation.services/traffic-cameras/traffic-cameras.geojson";
			String str = BusDataFetcher6.downloadText(lastUrl);
			if( str == null )
				return null;
			JSONArray features = new JSONObject(str).getJSONArray("features");
			for( int i = 0; i < features.length(); i++ ) {
				JSONObject f = features.getJSONObject(i);
				JSONArray c = f.getJSONObject("geometry").getJSONArray("coordinates");
				JSONObject p = f.getJSONObject("properties");
				list.add(new NearbyInfo(c.getDouble(1), c.getDouble(0), p.optString("MAINROAD") + " / " + p.optString("CROSSROAD"), p.optString("IMAGEURL"),
					"trafficcamera:" + p.opt("REC_ID"), 0.0, p.optString("IMAGEURL")));
			}
		} catch( Exception ex ) {
			if( debug )
				ex.printStackTrace();
		}
		return new NearbyQueryInfo(null, list);
	}
}
