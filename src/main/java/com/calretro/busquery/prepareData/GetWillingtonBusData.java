package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

// Wellington (Metlink) bus client: arrival times, timetables and the routes to hide today, from the Metlink open
// data API (api.opendata.metlink.org.nz/v1: stop-predictions, and the GTFS routes, trips, calendar, stop_times; JSON,
// header x-api-key).
public class GetWillingtonBusData {
	public static boolean DEBUG = false;
	public static String apiKey = "METLINK_API_KEY";
	public static String apiRoot = "https://api.opendata.metlink.org.nz/v1/";
	public boolean bHttpDownloadOk = false;
	public String mUrl = "";
	public String mResult = null;

	static String[] weekdays = {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};

	static JSONArray getArray(String path) throws Exception {
		GetWillingtonBusData d = new GetWillingtonBusData();
		if( !d.download(apiRoot + path, "") )
			throw new Exception("no reply to " + path);
		return new JSONArray(d.mResult);
	}

	// the service ids that run on the date (yyyy-MM-dd, or today in Wellington when empty)
	static HashSet servicesOn(String date) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		f.setTimeZone(TimeZone.getTimeZone("Pacific/Auckland"));
		Date day = date == null || date.isEmpty() ? new Date() : f.parse(date);
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Pacific/Auckland"));
		cal.setTime(day);
		String weekday = weekdays[cal.get(Calendar.DAY_OF_WEEK) - 1];
		String ymd = f.format(day).replace("-", "");
		HashSet services = new HashSet();
		JSONArray calendar = getArray("gtfs/calendar");
		for( int i = 0; i < calendar.length(); i++ ) {
			JSONObject c = calendar.getJSONObject(i);
			if( c.optInt(weekday) == 1 && c.getString("start_date").compareTo(ymd) <= 0 && c.getString("end_date").compareTo(ymd) >= 0 )
				services.add(c.getString("service_id"));
		}
		return services;
	}

	// the routes ("wil" + route id) with no trip today
	public static ArrayList<String> getMaskedRouteIdToday() {
		ArrayList<String> masked = new ArrayList<String>();
		try {
			HashSet today = servicesOn("");
			JSONArray routes = getArray("gtfs/routes");
			for( int i = 0; i < routes.length(); i++ ) {
				String routeId = routes.getJSONObject(i).getString("route_id");
				JSONArray trips = getArray("gtfs/trips?route_id=" + routeId);
				boolean runs = false;
				for( int t = 0; t < trips.length() && !runs; t++ )
					runs = today.contains(trips.getJSONObject(t).getString("service_id"));
				if( !runs )
					masked.add("wil" + routeId);
			}
		} catch( Exception ex ) {
			if( DEBUG )
				ex.printStackTrace();
		}
		return masked;
	}

	// type 1: the day's departures of the route by direction [{"d","s","e","n","m","nb","a":[times],"v":["dir_trip"]}];
	// type 0: the stop times of the trip leaving at arrivalTime [{"d","s":[{"t":time,"i":stopId}]}]
	public String downloadSchedule(String routeId, String date, String arrivalTime, int type) {
		JSONArray result = new JSONArray();
		try {
			String rid = routeId.split("&")[0];
			RouteInfo ri = ReadBusInfoDB.getRouteInfo(rid);
			HashSet services = servicesOn(date);
			JSONArray trips = getArray("gtfs/trips?route_id=" + rid.substring(3));
			for( int dir = 0; dir < 2; dir++ ) {
				ArrayList departures = new ArrayList();
				HashMap tripOf = new HashMap();
				for( int t = 0; t < trips.length(); t++ ) {
					JSONObject trip = trips.getJSONObject(t);
					if( trip.getInt("direction_id") != dir || !services.contains(trip.getString("service_id")) )
						continue;
					JSONArray times = getArray("gtfs/stop_times?trip_id=" + trip.getString("trip_id"));
					if( times.length() == 0 )
						continue;
					String first = times.getJSONObject(0).getString("departure_time").substring(0, 5);
					if( type == 0 ) {
						if( !first.equals(arrivalTime) )
							continue;
						JSONArray s = new JSONArray();
						for( int k = 0; k < times.length(); k++ )
							s.put(new JSONObject().put("t", times.getJSONObject(k).getString("arrival_time").substring(0, 5))
								.put("i", "wil" + times.getJSONObject(k).getString("stop_id") + "_" + dir));
						result.put(new JSONObject().put("d", "" + dir).put("s", s));
					}
					departures.add(first);
					tripOf.put(first, trip.getString("trip_id"));
				}
				if( type != 1 || departures.isEmpty() )
					continue;
				java.util.Collections.sort(departures);
				JSONArray a = new JSONArray();
				JSONArray v = new JSONArray();
				for( int k = 0; k < departures.size(); k++ ) {
					a.put(departures.get(k));
					v.put(dir + "_" + tripOf.get(departures.get(k)));
				}
				String dest = ri == null ? "" : (dir == 0 ? ri.destination : ri.departure);
				result.put(new JSONObject().put("d", "" + dir).put("s", departures.get(0)).put("e", departures.get(departures.size() - 1))
					.put("n", "").put("m", "").put("nb", dest).put("a", a).put("v", v));
			}
		} catch( Exception ex ) {
			if( DEBUG )
				ex.printStackTrace();
		}
		return result.toString();
	}

	// a route ("wil" + id: all its stops) or one stop of it ("routeId&stopLocationId&stopId"): the route's buses due
	// (Metlink stop-predictions); direction 0 is "outbound", 1 "inbound"
	public boolean downloadEstimateTime(String routeId, HashMap queue, Object lock) {
		boolean ret = true;
		String[] tokens = routeId.split("&");
		String rid = tokens[0];
		ArrayList stops = new ArrayList();
		if( tokens.length == 3 ) {
			stops.add(new String[] { tokens[1], tokens[2] });
		} else {
			ArrayList list = ReadStopInfo.getStopInfoByRouteId(rid);
			for( int i = 0; list != null && i < list.size(); i++ )
				stops.add(new String[] { ((StopInfo)list.get(i)).stopLocationId, ((StopInfo)list.get(i)).stopId });
		}
		RouteInfo ri = ReadBusInfoDB.getRouteInfo(rid);
		String service = ri != null ? ri.name : rid.substring(3);
		HashMap replies = new HashMap();
		for( int s = 0; s < stops.size(); s++ ) {
			String[] stop = (String[])stops.get(s);
			try {
				String stopCode = stop[0].substring(3);
				String str = (String)replies.get(stopCode);
				if( str == null && download(apiRoot + "stop-predictions?stop_id=" + stopCode, "") )
					replies.put(stopCode, str = mResult);
				if( str == null ) {
					ret = false;
					continue;
				}
				EstimateTimeInfo.insertSingaporeEstimateTime(rid, stop[1], null, null, null, -1, null);
				String direction = stop[1].endsWith("_1") ? "inbound" : "outbound";
				JSONArray departures = new JSONObject(str).optJSONArray("departures");
				long now = System.currentTimeMillis();
				int first = -1;
				String vehicle = "";
				StringBuilder sb = new StringBuilder();
				for( int i = 0; departures != null && i < departures.length(); i++ ) {
					JSONObject d = departures.getJSONObject(i);
					if( !d.optString("service_id").equals(service) || !d.optString("direction").equals(direction) || d.optString("status").equals("cancelled") )
						continue;
					JSONObject arrival = d.getJSONObject("arrival");
					// a bus not tracked comes by its timetable ("aimed")
					String time = arrival.isNull("expected") ? arrival.getString("aimed") : arrival.getString("expected");
					int seconds = (int)((new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").parse(time).getTime() - now) / 1000);
					if( seconds < 0 )
						continue;
					if( first == -1 || seconds < first ) {
						first = seconds;
						vehicle = d.optString("vehicle_id");
					}
					if( sb.length() > 0 )
						sb.append("<br>");
					sb.append("● ").append(d.getJSONObject("destination").optString("name")).append(": <b><font color=\"#0000aa\">").append(seconds / 60)
						.append(" min").append(arrival.isNull("expected") ? " *" : "").append("</font></b>");
				}
				if( first != -1 )
					EstimateTimeInfo.insertSingaporeEstimateTime(rid, stop[1], vehicle, "", "", first, sb.toString());
			} catch( Exception ex ) {
				ret = false;
				if( DEBUG )
					ex.printStackTrace();
			}
		}
		if( queue != null && lock != null ) {
			synchronized( lock ) {
				queue.put(routeId, 1);
			}
		}
		return ret;
	}

	// a Metlink API request (x-api-key) into mResult, and into the file source when one is named
	public boolean download(String url, String source) {
		mResult = null;
		try {
			mUrl = url;
			if( DEBUG )
				System.out.println("[WIL] " + url);
			HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
			conn.setConnectTimeout(8000);
			conn.setReadTimeout(8000);
			conn.setRequestProperty("x-api-key", apiKey);
			conn.setRequestProperty("accept", "application/json");
			if( conn.getResponseCode() != 200 )
				return false;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while( (n = in.read(buf)) > 0 )
				out.write(buf, 0, n);
			in.close();
			mResult = new String(out.toByteArray(), "UTF-8");
			if( source != null && !source.isEmpty() ) {
				FileOutputStream file = new FileOutputStream(source);
				file.write(out.toByteArray());
				file.close();
			}
			return true;
		} catch( Exception ex ) {
			if( DEBUG )
				ex.printStackTrace();
		}
		return false;
	}
}
