package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

// London Underground arrival-time client (city lot): the TfL Unified API's arrivals of a line at a station
// (api.tfl.gov.uk/Line/{line}/Arrivals/{naptanId}?direction=outbound|inbound, JSON).
public class LondonTubeFetcher {
	public boolean debug = false;
	public String lastUrl = "";

	// key "routeId&stopLocationId&stopId"; direction 0 is the line's outbound, 1 its inbound
	public boolean downloadRoute(String routeId, HashMap queue, Object lock) {
		boolean ret = false;
		try {
			String[] tokens = routeId.split("&");
			String rid = tokens[0];
			String stopId = tokens[2];
			RouteInfo ri = ReadBusInfoDB.getRouteInfo(rid);
			String line = (ri != null ? ri.name : rid.substring(3)).toLowerCase().replace(" & ", "-").replace(' ', '-');
			lastUrl = "https://api.tfl.gov.uk/Line/" + line + "/Arrivals/" + tokens[1].substring(3) + "?direction=" + (stopId.endsWith("_1") ? "inbound" : "outbound");
			if( debug )
				System.out.println("[LOT] " + lastUrl);
			String str = BusDataFetcher6.downloadText(lastUrl);
			if( str != null && str.trim().startsWith("[") ) {
				ret = true;
				EstimateTimeInfo.insertSingaporeEstimateTime(rid, stopId, null, null, null, -1, null);
				JSONArray arr = new JSONArray(str);
				int first = -1;
				String train = "";
				String platform = "";
				for( int i = 0; i < arr.length(); i++ ) {
					JSONObject a = arr.getJSONObject(i);
					int seconds = a.getInt("timeToStation");
					if( seconds < 0 )
						continue;
					if( first == -1 || seconds < first ) {
						first = seconds;
						train = a.optString("vehicleId");
						platform = a.optString("platformName");
					}
				}
				if( first != -1 )
					EstimateTimeInfo.insertSingaporeEstimateTime(rid, stopId, train, "", "", first, platform);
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
