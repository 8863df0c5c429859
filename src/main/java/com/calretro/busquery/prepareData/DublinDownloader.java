package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

// Dublin Bus and Irish Rail arrival-time client (cities dub, iri, ire): Dublin Bus from the Real Time Passenger
// Information API (data.smartdublin.ie/cgi-bin/rtpi/realtimebusinformation, format=json), Irish Rail from its
// realtime API (api.irishrail.ie/realtime/realtime.asmx/getStationDataByCodeXML_WithNumMins, XML).
public class DublinDownloader {
	public boolean debug = false;
	public String lastUrl = "";

	static Pattern stationDataPattern = Pattern.compile("<objStationData>(.*?)</objStationData>", Pattern.DOTALL);

	static String xmlValue(String xml, String tag) {
		Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(1).trim() : "";
	}

	// key "routeId&stopLocationId&stopId"
	public boolean downloadRoute(String routeId, HashMap queue, Object lock) {
		boolean ret = false;
		try {
			String[] tokens = routeId.split("&");
			String rid = tokens[0];
			String stopId = tokens[2];
			RouteInfo ri = ReadBusInfoDB.getRouteInfo(rid);
			String routeName = ri != null ? ri.name : rid.substring(3);
			String station = tokens[1].substring(3);
			int first = -1;
			String plate = "";
			StringBuilder sb = new StringBuilder();
			if( rid.startsWith("dub") ) {
				lastUrl = "https://data.smartdublin.ie/cgi-bin/rtpi/realtimebusinformation?stopid=" + station + "&routeid=" + URLEncoder.encode(routeName, "UTF-8") + "&format=json";
				if( debug )
					System.out.println("[DUB] " + lastUrl);
				String str = BusDataFetcher6.downloadText(lastUrl);
				if( str == null )
					return done(routeId, queue, lock, false);
				JSONObject res = new JSONObject(str);
				// errorcode 0: results, 1: no bus due at the stop; others are errors
				String code = res.optString("errorcode");
				if( !code.equals("0") && !code.equals("1") )
					return done(routeId, queue, lock, false);
				ret = true;
				EstimateTimeInfo.insertSingaporeEstimateTime(rid, stopId, null, null, null, -1, null);
				SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				f.setTimeZone(TimeZone.getTimeZone("Europe/Dublin"));
				JSONArray results = res.optJSONArray("results");
				long now = System.currentTimeMillis();
				for( int i = 0; results != null && i < results.length(); i++ ) {
					JSONObject r = results.getJSONObject(i);
					if( !r.optString("route").equalsIgnoreCase(routeName) )
						continue;
					int seconds = (int)((f.parse(r.getString("arrivaldatetime")).getTime() - now) / 1000);
					if( seconds < -60 )
						continue;
					if( seconds < 0 )
						seconds = 0;
					if( first == -1 || seconds < first )
						first = seconds;
					if( sb.length() > 0 )
						sb.append("<br>");
					sb.append("● ").append(r.optString("destination")).append(": <b><font color=\"#0000aa\">").append(r.optString("duetime"))
						.append(r.optString("duetime").equals("Due") ? "" : " min").append("</font></b>");
				}
			} else {
				lastUrl = "http://api.irishrail.ie/realtime/realtime.asmx/getStationDataByCodeXML_WithNumMins?StationCode=" + station + "&NumMins=90";
				if( debug )
					System.out.println("[IRI] " + lastUrl);
				String str = BusDataFetcher6.downloadText(lastUrl);
				if( str == null || !str.contains("ArrayOfObjStationData") )
					return done(routeId, queue, lock, false);
				ret = true;
				EstimateTimeInfo.insertSingaporeEstimateTime(rid, stopId, null, null, null, -1, null);
				// direction 0 runs towards the route's destination, 1 towards its departure
				String terminus = ri == null ? "" : (stopId.endsWith("_1") ? ri.departure : ri.destination);
				Matcher m = stationDataPattern.matcher(str);
				while( m.find() ) {
					String d = m.group(1);
					if( !xmlValue(d, "Traintype").equalsIgnoreCase(routeName) || !xmlValue(d, "Destination").equalsIgnoreCase(terminus) )
						continue;
					int seconds = Integer.parseInt(xmlValue(d, "Duein")) * 60;
					if( first == -1 || seconds < first ) {
						first = seconds;
						plate = xmlValue(d, "Traincode");
					}
					if( sb.length() > 0 )
						sb.append("<br>");
					sb.append("● ").append(xmlValue(d, "Destination")).append(" ").append(xmlValue(d, "Exparrival")).append(": <b><font color=\"#0000aa\">")
						.append(xmlValue(d, "Duein")).append(" min</font></b>");
				}
			}
			if( first != -1 )
				EstimateTimeInfo.insertSingaporeEstimateTime(rid, stopId, plate, "", "", first, sb.toString());
		} catch( Exception ex ) {
			if( debug )
				ex.printStackTrace();
		}
		return done(routeId, queue, lock, ret);
	}

	boolean done(String key, HashMap queue, Object lock, boolean ret) {
		if( queue != null && lock != null ) {
			synchronized( lock ) {
				queue.put(key, 1);
			}
		}
		return ret;
	}
}
