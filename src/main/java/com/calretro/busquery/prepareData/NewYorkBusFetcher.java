package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

// New York City bus arrival-time client (city nyc): MTA Bus Time SIRI stop-monitoring
// (bustime.mta.info/api/siri/stop-monitoring.json, key = BusDataFetcher5.apiKey from the config's NYC data).
public class NewYorkBusFetcher {
	public boolean debug = false;
	public String lastUrl = "";

	// "2026-01-01T12:05:00.000-05:00"
	static long parseSiriTime(String time) throws Exception {
		// The pattern needs milliseconds and an offset. A time without ".SSS" throws, which ends
		// the whole refresh in its catch.
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").parse(time).getTime();
	}

	// key "routeId&stopLocationId&stopId": the buses of the route (and direction) due at the stop
	public boolean refreshStopEstimates(String routeId, HashMap queue, Object lock) {
		// true only when a delivery without ErrorCondition came back.
		boolean ret = false;
		try {
			String[] tokens = routeId.split("&");
			String rid = tokens[0];
			String stopId = tokens[2];
			// Stop ids ending in "_1" match DirectionRef "1", all others "0".
			String dir = stopId.endsWith("_1") ? "1" : "0";
			// MonitoringRef is the stop location id after its 3-character prefix. LineRef is
			// URL-encoded because it holds a space.
			lastUrl = "https://bustime.mta.info/api/siri/stop-monitoring.json?key=" + BusDataFetcher5.apiKey + "&version=2&OperatorRef=MTA&MonitoringRef=" +
				tokens[1].substring(3) + "&LineRef=" + URLEncoder.encode("MTA NYCT_" + BusDataFetcher5.siriLine(rid), "UTF-8");
			if( debug )
				System.out.println("[NYC] " + lastUrl);
			String str = BusDataFetcher6.downloadText(lastUrl);
			if( str != null ) {
				JSONObject delivery = new JSONObject(str).getJSONObject("Siri").getJSONObject("ServiceDelivery").getJSONArray("StopMonitoringDelivery").getJSONObject(0);
				if( !delivery.has("ErrorCondition") ) {
					ret = true;
					// Cleared before the visits are read, so a stop with no visits shows nothing.
					EstimateTimeInfo.insertSingaporeEstimateTime(rid, stopId, null, null, null, -1, null);
					JSONArray visits = delivery.optJSONArray("MonitoredStopVisit");
					long now = System.currentTimeMillis();
					int first = -1;
					String plate = "";
					StringBuilder sb = new StringBuilder();
					for( int i = 0; visits != null && i < visits.length(); i++ ) {
						JSONObject j = visits.getJSONObject(i).getJSONObject("MonitoredVehicleJourney");
						if( !j.optString("DirectionRef").equals(dir) )
							continue;
						JSONObject call = j.getJSONObject("MonitoredCall");
						String distance = call.optJSONObject("Extensions") == null ? "" :
							call.getJSONObject("Extensions").getJSONObject("Distances").optString("PresentableDistance");
						// a bus without an expected time is still shown by how far it is
						int seconds = call.has("ExpectedArrivalTime") ? (int)((parseSiriTime(call.getString("ExpectedArrivalTime")) - now) / 1000) : -1;
						// -1 marks a visit without an expected time. It is still listed, but never
						// taken as the first bus.
						if( call.has("ExpectedArrivalTime") && seconds < 0 )
							continue;
						if( seconds >= 0 && (first == -1 || seconds < first) ) {
							first = seconds;
							// The greedy regex keeps the text after the last '_'; for example,
							// "MTA NYCT_1234" gives "1234".
							plate = j.getString("VehicleRef").replaceFirst("^.*_", "");
						}
						if( sb.length() > 0 )
							sb.append("<br>");
						sb.append("● ").append(distance).append(seconds >= 0 ? ", " + (seconds / 60) + " min" : "");
					}
					// Written whenever any visit is listed, with first still -1 when all were
					// distance-only.
					if( sb.length() > 0 )
						EstimateTimeInfo.insertSingaporeEstimateTime(rid, stopId, plate, "", "", first, sb.toString());
				} else if( debug ) {
					System.out.println("[NYC] " + delivery.getJSONObject("ErrorCondition").optString("Description"));
				}
			}
		} catch( Exception ex ) {
			if( debug )
				ex.printStackTrace();
		}
		// Marked done even when the download or parsing failed.
		if( queue != null && lock != null ) {
			synchronized( lock ) {
				queue.put(routeId, 1);
			}
		}
		return ret;
	}
}
