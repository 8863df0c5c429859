package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

// Portland arrival times (TriMet WebServices v2, developer.trimet.org/ws/v2/arrivals and vehicles, JSON, appID),
// plus the New York bus positions (MTA Bus Time SIRI vehicle-monitoring, bustime.mta.info, key from the config's
// NYC data), route shapes (its OneBusAway stops-for-route polylines) and speed cameras.
public class BusDataFetcher5 {
	public static String apiKey = "";
	public static String triMetAppId = "TRIMET_APP_ID";
	public boolean debug = false;
	public String lastUrl = "";

	public static void setApiKey(String key) {
		apiKey = key;
	}

	// keys "routeId&stopLocationId&stopId" joined by '@' (up to 10, one TriMet request for all their stops)
	public boolean downloadRoute(String routeId, HashMap queue, Object lock) {
		boolean ret = false;
		String[] keys = routeId.split("@");
		try {
			StringBuilder locIds = new StringBuilder();
			for( int i = 0; i < keys.length; i++ ) {
				String loc = keys[i].split("&")[1].substring(3);
				if( locIds.indexOf("," + loc + ",") < 0 && !locIds.toString().startsWith(loc + ",") )
					locIds.append(loc).append(",");
			}
			lastUrl = "https://developer.trimet.org/ws/v2/arrivals?locIDs=" + locIds.substring(0, locIds.length() - 1) + "&appID=" + triMetAppId + "&json=true";
			if( debug )
				System.out.println("[PTL] " + lastUrl);
			String str = BusDataFetcher6.downloadText(lastUrl);
			JSONObject rs = str == null ? null : new JSONObject(str).getJSONObject("resultSet");
			if( rs != null && !rs.has("error") ) {
				ret = true;
				long now = rs.optLong("queryTime", System.currentTimeMillis());
				JSONArray arrivals = rs.optJSONArray("arrival");
				for( int k = 0; k < keys.length; k++ ) {
					String[] tokens = keys[k].split("&");
					String rid = tokens[0];
					String stopId = tokens[2];
					RouteInfo ri = ReadBusInfoDB.getRouteInfo(rid);
					String route = ri != null ? ri.name : rid.substring(3);
					String dir = stopId.endsWith("_1") ? "1" : "0";
					EstimateTimeInfo.insertSingaporeEstimateTime(rid, stopId, null, null, null, -1, null);
					int first = -1;
					boolean scheduled = false;
					String vehicle = "";
					StringBuilder sb = new StringBuilder();
					for( int i = 0; arrivals != null && i < arrivals.length(); i++ ) {
						JSONObject a = arrivals.getJSONObject(i);
						if( !a.optString("locid").equals(tokens[1].substring(3)) || !a.optString("route").equals(route) || !a.optString("dir").equals(dir) )
							continue;
						// an arrival without a vehicle's estimate comes by its schedule
						boolean bySchedule = !a.has("estimated");
						long at = bySchedule ? a.getLong("scheduled") : a.getLong("estimated");
						int seconds = (int)((at - now) / 1000);
						if( seconds < 0 )
							continue;
						if( first == -1 || seconds < first ) {
							first = seconds;
							scheduled = bySchedule;
							vehicle = a.optString("vehicleID");
						}
						if( sb.length() > 0 )
							sb.append("<br>");
						sb.append("● ").append(a.optString("shortSign")).append(": <b><font color=\"#0000aa\">").append(seconds / 60).append(" min")
							.append(bySchedule ? " *" : "").append("</font></b>");
					}
					if( first != -1 && scheduled )
						EstimateTimeInfo.insertSingaporeEstimateTime(rid, stopId, "", new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() + first * 1000L)), "", -98, sb.toString());
					else if( first != -1 )
						EstimateTimeInfo.insertSingaporeEstimateTime(rid, stopId, vehicle, "", "", first, sb.toString());
				}
			}
		} catch( Exception ex ) {
			if( debug )
				ex.printStackTrace();
		}
		if( queue != null && lock != null ) {
			synchronized( lock ) {
				for( int k = 0; k < keys.length; k++ )
					queue.put(keys[k], 1);
			}
		}
		return ret;
	}

	// Portland buses of a route (TriMet vehicles), direction as TriMet gives it
	public static ArrayList fetchPortlandVehicles(String routeId) {
		ArrayList list = new ArrayList();
		try {
			RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
			String route = ri != null ? ri.name : routeId.substring(3);
			String str = BusDataFetcher6.downloadText("https://developer.trimet.org/ws/v2/vehicles?appID=" + triMetAppId + "&routes=" + route + "&json=true");
			JSONArray vehicles = str == null ? null : new JSONObject(str).getJSONObject("resultSet").optJSONArray("vehicle");
			for( int i = 0; vehicles != null && i < vehicles.length(); i++ ) {
				JSONObject v = vehicles.getJSONObject(i);
				BusLocationInfo bus = new BusLocationInfo(v.getString("vehicleID"), v.getDouble("latitude"), v.getDouble("longitude"), v.getInt("direction"), "", v.optString("bearing"));
				bus.routeId = routeId;
				list.add(bus);
			}
		} catch( Exception ex ) {}
		return list;
	}

	static String siriLine(String routeId) {
		RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
		return ri != null ? ri.name : routeId.substring(3);
	}

	// New York buses (MTA Bus Time SIRI vehicle-monitoring) of a route, or of all routes for "nyc"; with arrivalTimes,
	// the seconds until each bus reaches its next stop ("nyc" + stop code + "_" + direction), the soonest per stop
	public static ArrayList fetchInBackground(String routeId, HashMap arrivalTimes) {
		ArrayList list = new ArrayList();
		try {
			String url = "https://bustime.mta.info/api/siri/vehicle-monitoring.json?key=" + apiKey + "&version=2&VehicleMonitoringDetailLevel=calls";
			if( routeId.length() > 3 )
				url += "&LineRef=" + URLEncoder.encode("MTA NYCT_" + siriLine(routeId), "UTF-8");
			String str = BusDataFetcher6.downloadText(url);
			if( str == null )
				return list;
			JSONObject delivery = new JSONObject(str).getJSONObject("Siri").getJSONObject("ServiceDelivery").getJSONArray("VehicleMonitoringDelivery").getJSONObject(0);
			JSONArray activity = delivery.optJSONArray("VehicleActivity");
			long now = System.currentTimeMillis();
			for( int i = 0; activity != null && i < activity.length(); i++ ) {
				JSONObject j = activity.getJSONObject(i).getJSONObject("MonitoredVehicleJourney");
				JSONObject loc = j.getJSONObject("VehicleLocation");
				String plate = j.getString("VehicleRef").replaceFirst("^.*_", "");
				BusLocationInfo bus = new BusLocationInfo(plate, loc.getDouble("Latitude"), loc.getDouble("Longitude"), j.optInt("DirectionRef"), "", "" + j.opt("Bearing"));
				bus.routeId = "nyc" + j.getJSONArray("PublishedLineName").getString(0);
				list.add(bus);
				JSONObject call = j.optJSONObject("MonitoredCall");
				if( arrivalTimes == null || call == null || !call.has("ExpectedArrivalTime") )
					continue;
				int seconds = (int)((NewYorkBusFetcher.parseSiriTime(call.getString("ExpectedArrivalTime")) - now) / 1000);
				String stopId = "nyc" + call.getString("StopPointRef").replaceFirst("^.*_", "") + "_" + j.optInt("DirectionRef");
				Integer old = (Integer)arrivalTimes.get(stopId);
				if( seconds >= 0 && (old == null || seconds < old.intValue()) )
					arrivalTimes.put(stopId, seconds);
			}
		} catch( Exception ex ) {}
		return list;
	}

	// the encoded polylines of a New York route (MTA Bus Time's OneBusAway stops-for-route)
	public ArrayList fetchRoutePolylines(String routeId) {
		ArrayList shapes = new ArrayList();
		try {
			lastUrl = "https://bustime.mta.info/api/where/stops-for-route/" + URLEncoder.encode("MTA NYCT_" + siriLine(routeId), "UTF-8").replace("+", "%20") +
				".json?key=" + apiKey + "&includePolylines=true&version=2";
			String str = BusDataFetcher6.downloadText(lastUrl);
			JSONArray polylines = new JSONObject(str).getJSONObject("data").getJSONObject("entry").getJSONArray("polylines");
			for( int i = 0; i < polylines.length(); i++ )
				shapes.add(polylines.getJSONObject(i).getString("points"));
		} catch( Exception ex ) {}
		return shapes;
	}

	// New York's speed cameras from the camera list the nearby map downloaded (CSV)
	public NearbyQueryInfo parseSpeedCameras(String raw) {
		return ChicagoBusDownloader.parseCameraCsv(raw);
	}
}
