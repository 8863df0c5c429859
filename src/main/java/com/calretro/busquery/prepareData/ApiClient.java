package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

// Hong Kong real-time bus arrival client (cities hkb, hkg, hkt, hkf): the government's open ETA APIs of KMB
// (data.etabus.gov.hk), Citybus (rt.data.gov.hk) and the green minibuses (data.etagmb.gov.hk), JSON, and HK Tramways'
// next trams (www.hktramways.com/nextTram/geteat.php, XML).
public class ApiClient {
	public static boolean debug = false;
	public static String language = "";
	public static String wholeRouteId = "";

	public static void setLanguage(String s) {
		language = s;
	}

	public static void setWholeRouteId(String s) {
		wholeRouteId = s;
	}

	// the HK cities whose arrival times come from downloadRoute (see DownloadEstimateTime.downloadArrivalTimeKernel)
	public static boolean isRealtimeRoute(String routeId) {
		return routeId != null && (routeId.startsWith("hkb") || routeId.startsWith("hkg") || routeId.startsWith("hkt") || routeId.startsWith("hkf"));
	}

	// routes listed in the "hkwholerouteid" setting (comma separated)
	public static boolean isWholeRoute(String routeId) {
		String[] ids = wholeRouteId.split(",");
		for (int i = 0; i < ids.length; i++) {
			if (ids[i].trim().length() > 0 && ids[i].trim().equals(routeId))
				return true;
		}
		return false;
	}

	public static String postJson(String url, String jsonBody, int tries) {
		return IdMapBuilder.postJson(url, jsonBody, tries);
	}

	public static String kmbRoot = "https://data.etabus.gov.hk/v1/transport/kmb/";
	public static String citybusRoot = "https://rt.data.gov.hk/v2/transport/citybus/";
	public static String gmbRoot = "https://data.etagmb.gov.hk/";
	public static String tramRoot = "https://www.hktramways.com/nextTram/geteat.php";

	// one bus or tram due at a stop
	static class Eta {
		int seconds;
		String dest;
		String remark;
		Eta(int seconds, String dest, String remark) {
			this.seconds = seconds;
			this.dest = dest;
			this.remark = remark;
		}
	}

	static long isoTime(String t) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").parse(t).getTime();
	}

	// the buses, minibuses or trams of the route due at the stop, soonest first; null when the source can't be had.
	// hkb: KMB (data.etabus.gov.hk) or Citybus (rt.data.gov.hk) by the route's company, direction 0 "O", 1 "I";
	// hkg: green minibus ETA (data.etagmb.gov.hk, route id after the prefix, route_seq = direction + 1);
	// hkt: HK Tramways' next trams (www.hktramways.com, XML); hkf: ferries have no real-time source (no entry)
	ArrayList fetchEtas(String routeId, String stopId, String stopLocationId) throws Exception {
		ArrayList list = new ArrayList();
		RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
		String route = ri != null ? ri.name : routeId.substring(3);
		String stop = stopLocationId.substring(3);
		String dir = stopId.endsWith("_1") ? "I" : "O";
		boolean en = !language.toLowerCase().startsWith("zh");
		long now = System.currentTimeMillis();
		if( routeId.startsWith("hkb") ) {
			String company = ri != null ? ri.getCompanyName().toUpperCase() : "KMB";
			String url = company.startsWith("CTB") || company.contains("CITYBUS") || company.startsWith("NWFB") ?
				citybusRoot + "eta/CTB/" + stop + "/" + URLEncoder.encode(route, "UTF-8") : kmbRoot + "eta/" + stop + "/" + URLEncoder.encode(route, "UTF-8") + "/1";
			String str = BusDataFetcher6.downloadText(url);
			if( str == null )
				return null;
			JSONArray data = new JSONObject(str).getJSONArray("data");
			for( int i = 0; i < data.length(); i++ ) {
				JSONObject e = data.getJSONObject(i);
				if( !e.optString("dir").equals(dir) || e.isNull("eta") || e.optString("eta").isEmpty() )
					continue;
				int seconds = (int)((isoTime(e.getString("eta")) - now) / 1000);
				if( seconds >= 0 )
					list.add(new Eta(seconds, e.optString(en ? "dest_en" : "dest_tc"), e.optString(en ? "rmk_en" : "rmk_tc")));
			}
		} else if( routeId.startsWith("hkg") ) {
			String str = BusDataFetcher6.downloadText(gmbRoot + "eta/stop/" + stop);
			if( str == null )
				return null;
			JSONArray data = new JSONObject(str).getJSONArray("data");
			String routeSeq = stopId.endsWith("_1") ? "2" : "1";
			for( int i = 0; i < data.length(); i++ ) {
				JSONObject r = data.getJSONObject(i);
				if( !r.optString("route_id").equals(routeId.substring(3)) || !r.optString("route_seq").equals(routeSeq) || !r.optBoolean("enabled", true) )
					continue;
				JSONArray eta = r.getJSONArray("eta");
				for( int k = 0; k < eta.length(); k++ ) {
					JSONObject e = eta.getJSONObject(k);
					int seconds = (int)((isoTime(e.getString("timestamp")) - now) / 1000);
					if( seconds >= 0 )
						list.add(new Eta(seconds, "", e.optString(en ? "remarks_en" : "remarks_tc")));
				}
			}
		} else if( routeId.startsWith("hkt") ) {
			String str = BusDataFetcher6.downloadText(tramRoot + "?stop_code=" + stop);
			if( str == null )
				return null;
			Matcher m = Pattern.compile("<metadata ([^>]*)/?>").matcher(str);
			while( m.find() ) {
				String attrs = m.group(1);
				Matcher a = Pattern.compile("arrive_in_second=\"(-?\\d+)\"").matcher(attrs);
				Matcher d = Pattern.compile((en ? "tram_dest_en" : "tram_dest_tc") + "=\"([^\"]*)\"").matcher(attrs);
				if( a.find() && Integer.parseInt(a.group(1)) >= 0 )
					list.add(new Eta(Integer.parseInt(a.group(1)), d.find() ? d.group(1) : "", ""));
			}
		}
		for( int i = 1; i < list.size(); i++ )
			for( int k = i; k > 0 && ((Eta)list.get(k)).seconds < ((Eta)list.get(k - 1)).seconds; k-- )
				list.add(k - 1, list.remove(k));
		return list;
	}

	// the ETAs of the route at the stop as the stop's detail shows them: one line each, minutes and remark
	public String fetchRealtime(String routeId, String stopId, String stopLocationId, boolean flag) {
		StringBuilder sb = new StringBuilder();
		try {
			ArrayList list = fetchEtas(routeId, stopId, stopLocationId);
			for( int i = 0; list != null && i < list.size(); i++ ) {
				Eta e = (Eta)list.get(i);
				if( sb.length() > 0 )
					sb.append("<br>");
				sb.append("<b><font color=\"#0000aa\">").append(e.seconds / 60).append(" min</font></b>");
				if( !e.dest.isEmpty() )
					sb.append(" ").append(e.dest);
				if( !e.remark.isEmpty() )
					sb.append(" (").append(e.remark).append(")");
			}
		} catch( Exception ex ) {
			if( debug )
				ex.printStackTrace();
		}
		return sb.toString();
	}

	// key "routeId&stopLocationId&stopId"
	public boolean downloadRoute(String routeId, HashMap queue, Object lock) {
		boolean ret = false;
		try {
			String[] tokens = routeId.split("&");
			ArrayList list = fetchEtas(tokens[0], tokens[2], tokens[1]);
			if( list != null ) {
				ret = true;
				EstimateTimeInfo.insertSingaporeEstimateTime(tokens[0], tokens[2], null, null, null, -1, null);
				if( list.size() > 0 )
					EstimateTimeInfo.insertSingaporeEstimateTime(tokens[0], tokens[2], "", "", "", ((Eta)list.get(0)).seconds, fetchRealtimeText(list));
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

	static String fetchRealtimeText(ArrayList list) {
		StringBuilder sb = new StringBuilder();
		for( int i = 0; i < list.size(); i++ ) {
			if( sb.length() > 0 )
				sb.append("<br>");
			sb.append("● ").append(((Eta)list.get(i)).dest).append(": <b><font color=\"#0000aa\">").append(((Eta)list.get(i)).seconds / 60).append(" min</font></b>");
		}
		return sb.toString();
	}
}
