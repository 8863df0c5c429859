package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

// Chicago L train arrival-time client (routes ctaL...): the CTA Train Tracker arrivals API
// (lapi.transitchicago.com/api/1.0/ttarrivals.aspx, outputType=JSON), by station (mapid).
public class BusDataFetcher3 {
	public boolean verbose = false;
	public String lastUrl = "";
	public static String apiKey = "CTA_TRAINTRACKER_KEY";

	// key "routeId&stopLocationId&stopId", stopId ending in "_" + direction (0: Train Tracker direction 1, 1: direction 5)
	public boolean fetchArrivalsAndNotify(String routeId, HashMap queue, Object lock) {
		boolean ret = false;
		try {
			String[] tokens = routeId.split("&");
			String rid = tokens[0];
			String stopId = tokens[2];
			RouteInfo ri = ReadBusInfoDB.getRouteInfo(rid);
			String line = ri != null ? ri.name : rid.substring(4);
			String trDr = stopId.endsWith("_1") ? "5" : "1";
			lastUrl = "http://lapi.transitchicago.com/api/1.0/ttarrivals.aspx?key=" + apiKey + "&mapid=" + tokens[1].substring(3) + "&outputType=JSON";
			if( verbose )
				System.out.println("[CTA L] " + lastUrl);
			String str = BusDataFetcher6.downloadText(lastUrl);
			if( str != null ) {
				JSONObject ctatt = new JSONObject(str).getJSONObject("ctatt");
				if( ctatt.optString("errCd").equals("0") ) {
					ret = true;
					EstimateTimeInfo.insertSingaporeEstimateTime(rid, stopId, null, null, null, -1, null);
					SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					f.setTimeZone(TimeZone.getTimeZone("America/Chicago"));
					JSONArray eta = ctatt.optJSONArray("eta");
					int first = -1;
					String run = "";
					StringBuilder sb = new StringBuilder();
					for( int i = 0; eta != null && i < eta.length(); i++ ) {
						JSONObject e = eta.getJSONObject(i);
						if( !e.optString("rt").equalsIgnoreCase(line) || !e.optString("trDr").equals(trDr) )
							continue;
						int seconds = (int)((f.parse(e.getString("arrT")).getTime() - f.parse(e.getString("prdt")).getTime()) / 1000);
						if( seconds < 0 )
							continue;
						if( first == -1 || seconds < first ) {
							first = seconds;
							run = e.optString("rn");
						}
						if( sb.length() > 0 )
							sb.append("<br>");
						sb.append("● ").append(e.optString("destNm")).append(": <b><font color=\"#0000aa\">")
							.append(e.optString("isApp").equals("1") ? "Due" : (seconds / 60) + " min").append("</font></b>");
					}
					if( first != -1 )
						EstimateTimeInfo.insertSingaporeEstimateTime(rid, stopId, run, "", "", first, sb.toString());
				}
			}
		} catch( Exception ex ) {
			if( verbose )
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
