package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

// Washington DC Metrorail arrival-time client (city wdt, route id "wdt" + WMATA line code): WMATA's rail
// predictions (api.wmata.com/StationPrediction.svc/json/GetPrediction/{station}) and a line's stations
// (Rail.svc/json/jStations), JSON, with the WMATA keys BusDataPreparer keeps (header api_key).
public class WashingtonDcTransitFetcher {
	public boolean debug = false;
	public String lastUrl = "";
	public String result = null;

	String download(String url) {
		try {
			lastUrl = url;
			if( debug )
				System.out.println("[WDT] " + url);
			HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
			conn.setConnectTimeout(8000);
			conn.setReadTimeout(8000);
			// Each request asks BusDataPreparer.nextApiKey for the key it sends.
			conn.setRequestProperty("api_key", BusDataPreparer.nextApiKey());
			if( conn.getResponseCode() != 200 )
				return null;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while( (n = in.read(buf)) > 0 )
				out.write(buf, 0, n);
			in.close();
			return new String(out.toByteArray(), "UTF-8");
		} catch( Exception ex ) {
			if( debug )
				ex.printStackTrace();
		}
		return null;
	}

	// key "routeId&stopLocationId&stopId": the line's trains due at the station; direction 0 is track group 1, 1 group 2.
	// "ARR" and "BRD" are trains arriving or boarding now; a train without minutes ("", "---") is not counted
	public boolean downloadRoute(String routeId, HashMap queue, Object lock) {
		boolean ret = false;
		try {
			String[] tokens = routeId.split("&");
			String rid = tokens[0];
			String stopId = tokens[2];
			// The WMATA line code is the route id after its 3-character "wdt" prefix.
			String line = rid.substring(3);
			// Stop ids ending in "_1" take track group "2", all others group "1".
			String group = stopId.endsWith("_1") ? "2" : "1";
			// The station code is the stop location id after its 3-character prefix.
			String str = download("https://api.wmata.com/StationPrediction.svc/json/GetPrediction/" + tokens[1].substring(3));
			if( str != null ) {
				// true as soon as a 200 body arrived, even if parsing it throws below.
				ret = true;
				EstimateTimeInfo.insertSingaporeEstimateTime(rid, stopId, null, null, null, -1, null);
				JSONArray trains = new JSONObject(str).getJSONArray("Trains");
				int first = -1;
				StringBuilder sb = new StringBuilder();
				for( int i = 0; i < trains.length(); i++ ) {
					JSONObject t = trains.getJSONObject(i);
					if( !t.optString("Line").equals(line) || !t.optString("Group").equals(group) )
						continue;
					String min = t.optString("Min");
					int seconds;
					// Trains arriving or boarding count as 0 seconds and are shown without " min".
					if( min.equals("ARR") || min.equals("BRD") )
						seconds = 0;
					else {
						try {
							// Minutes to seconds; for example, "4" gives 240.
							seconds = Integer.parseInt(min) * 60;
						} catch( NumberFormatException e ) {
							continue;
						}
					}
					if( first == -1 || seconds < first )
						first = seconds;
					if( sb.length() > 0 )
						sb.append("<br>");
					sb.append("● ").append(t.optString("DestinationName")).append(" (").append(t.optString("Car")).append(" cars): <b><font color=\"#0000aa\">")
						.append(min).append(seconds > 0 ? " min" : "").append("</font></b>");
				}
				// Only counted trains reach the text. Without one, the stop stays cleared.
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

	// the stations of a line ("Rail") or the stops of a bus route (anything else), as WMATA answers them
	public String fetchRoute(String id, String mode) {
		// "Rail" in any case. A null or other mode asks for bus route details.
		if( mode != null && mode.equalsIgnoreCase("Rail") )
			return download("https://api.wmata.com/Rail.svc/json/jStations?LineCode=" + id);
		return download("https://api.wmata.com/Bus.svc/json/jRouteDetails?RouteID=" + id);
	}
}
