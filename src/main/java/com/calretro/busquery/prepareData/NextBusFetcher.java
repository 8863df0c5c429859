package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

// OC Transpo (Ottawa) arrival-time client (city oct): the OC Transpo API v2.0 GetNextTripsForStop
// (api.octranspo1.com/v2.0, format=json), with "appID:apiKey" keys (the app's own, then the config's extraoctkey ones).
public class NextBusFetcher {
	public static ArrayList extraKeys = new ArrayList();
	public static String defaultKey = "OCT_APP_ID:OCT_API_KEY";
	public static int keyIndex = 0;
	public boolean debug = false;
	public String lastUrl = "";

	public static void addKeys(String keys) {
		ChicagoBusDownloader.appendKeys(extraKeys, keys);
	}

	static String getKey() {
		ArrayList keys = new ArrayList();
		keys.add(defaultKey);
		keys.addAll(extraKeys);
		return (String)keys.get(keyIndex % keys.size());
	}

	// the value an object or a one-element array of the reply holds, as an array
	static JSONArray asArray(Object o) {
		if( o instanceof JSONArray )
			return (JSONArray)o;
		JSONArray arr = new JSONArray();
		if( o instanceof JSONObject )
			arr.put(o);
		return arr;
	}

	// key "routeId&stopLocationId&stopId": the next trips of the route at the stop. Trips that run by their schedule
	// only (AdjustmentAge below 0) give -98 with the time they are due, as schedule-only cities do.
	public boolean queryStop(String routeId, HashMap queue, Object lock) {
		boolean ret = false;
		try {
			String[] tokens = routeId.split("&");
			String rid = tokens[0];
			String stopId = tokens[2];
			RouteInfo ri = ReadBusInfoDB.getRouteInfo(rid);
			String routeNo = ri != null ? ri.name : rid.substring(3);
			String[] key = getKey().split(":");
			lastUrl = "https://api.octranspo1.com/v2.0/GetNextTripsForStop?appID=" + key[0] + "&apiKey=" + (key.length > 1 ? key[1] : "") +
				"&stopNo=" + tokens[1].substring(3) + "&routeNo=" + routeNo + "&format=json";
			if( debug )
				System.out.println("[OCT] " + lastUrl);
			String str = BusDataFetcher6.downloadText(lastUrl);
			if( str != null ) {
				JSONObject result = new JSONObject(str).getJSONObject("GetNextTripsForStopResult");
				if( !result.optString("Error").isEmpty() ) {
					keyIndex++;
				} else {
					ret = true;
					EstimateTimeInfo.insertSingaporeEstimateTime(rid, stopId, null, null, null, -1, null);
					JSONArray dirs = asArray(result.getJSONObject("Route").opt("RouteDirection"));
					int first = -1;
					boolean scheduled = true;
					StringBuilder sb = new StringBuilder();
					for( int d = 0; d < dirs.length(); d++ ) {
						JSONObject dir = dirs.getJSONObject(d);
						if( !dir.optString("RouteNo").equals(routeNo) || dir.opt("Trips") == null )
							continue;
						Object trips = dir.get("Trips");
						JSONArray list = asArray(trips instanceof JSONObject ? ((JSONObject)trips).opt("Trip") : trips);
						for( int i = 0; i < list.length(); i++ ) {
							JSONObject t = list.getJSONObject(i);
							int minutes = Integer.parseInt(t.getString("AdjustedScheduleTime"));
							if( minutes < 0 )
								continue;
							boolean gps = Double.parseDouble(t.optString("AdjustmentAge", "-1")) >= 0;
							if( first == -1 || minutes * 60 < first ) {
								first = minutes * 60;
								scheduled = !gps;
							}
							if( sb.length() > 0 )
								sb.append("<br>");
							sb.append("● ").append(t.optString("TripDestination")).append(": <b><font color=\"#0000aa\">").append(minutes)
								.append(" min").append(gps ? "" : " *").append("</font></b>");
						}
					}
					if( first != -1 && scheduled )
						EstimateTimeInfo.insertSingaporeEstimateTime(rid, stopId, "", new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() + first * 1000L)), "", -98, sb.toString());
					else if( first != -1 )
						EstimateTimeInfo.insertSingaporeEstimateTime(rid, stopId, "", "", "", first, sb.toString());
				}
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
}
