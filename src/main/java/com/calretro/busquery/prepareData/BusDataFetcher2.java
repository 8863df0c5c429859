package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

// Barcelona bus arrival-time client (city bar): TMB's iBus API (api.tmb.cat/v1/ibus/lines/{line}/stops/{stop},
// JSON, app_id and app_key).
public class BusDataFetcher2 {
	public boolean debug = false;
	public String lastUrl = "";
	public static String appId = "TMB_APP_ID";
	public static String appKey = "TMB_APP_KEY";

	// key "routeId&stopLocationId&stopId"
	public boolean fetchStopEstimate(String routeId, HashMap queue, Object lock) {
		boolean ret = false;
		try {
			String[] tokens = routeId.split("&");
			String rid = tokens[0];
			String stopId = tokens[2];
			RouteInfo ri = ReadBusInfoDB.getRouteInfo(rid);
			String line = ri != null ? ri.name : rid.substring(3);
			lastUrl = "https://api.tmb.cat/v1/ibus/lines/" + URLEncoder.encode(line, "UTF-8") + "/stops/" + tokens[1].substring(3) + "?app_id=" + appId + "&app_key=" + appKey;
			if( debug )
				System.out.println("[BAR] " + lastUrl);
			String str = BusDataFetcher6.downloadText(lastUrl);
			JSONObject res = str == null ? null : new JSONObject(str);
			if( res != null && res.optString("status").equals("success") ) {
				ret = true;
				EstimateTimeInfo.insertSingaporeEstimateTime(rid, stopId, null, null, null, -1, null);
				JSONArray ibus = res.getJSONObject("data").optJSONArray("ibus");
				int first = -1;
				StringBuilder sb = new StringBuilder();
				for( int i = 0; ibus != null && i < ibus.length(); i++ ) {
					JSONObject b = ibus.getJSONObject(i);
					int seconds = b.getInt("t-in-s");
					if( seconds < 0 )
						continue;
					if( first == -1 || seconds < first )
						first = seconds;
					if( sb.length() > 0 )
						sb.append("<br>");
					sb.append("● ").append(b.optString("destination", line)).append(": <b><font color=\"#0000aa\">").append(b.optString("text-ca")).append("</font></b>");
				}
				if( first != -1 )
					EstimateTimeInfo.insertSingaporeEstimateTime(rid, stopId, "", "", "", first, sb.toString());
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
