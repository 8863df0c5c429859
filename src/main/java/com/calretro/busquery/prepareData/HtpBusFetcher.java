package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

// Arrival-time client of city htp (the Hsinchu Science Park shuttle buses), plus its schedule page URL: the Science
// Park Bureau's bus site (www.sipa.gov.tw/bus): estimate?route={name} (JSON: each stop and direction with the minutes
// to the next bus, or -1) and the timetable page, whose PDF link the schedule screen opens.
public class HtpBusFetcher {
	public boolean debug = false;
	public static String siteRoot = "https://www.sipa.gov.tw/bus/";

	// a route: all its stops
	public boolean downloadRoute(String routeId, HashMap queue, Object lock) {
		boolean ret = false;
		try {
			RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
			// the route's own (Chinese) name, whatever the language the DB was read in
			String name = ri == null ? routeId.substring(3) : ri.getNameSrc() != null && !ri.getNameSrc().isEmpty() ? ri.getNameSrc() : ri.name;
			String url = siteRoot + "estimate?route=" + URLEncoder.encode(name, "UTF-8");
			if( debug )
				System.out.println("[HTP] " + url);
			String str = BusDataFetcher6.downloadText(url);
			if( str != null ) {
				JSONArray arr = new JSONArray(str);
				ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeId);
				EstimateTimeInfo.clear(routeId);
				for( int i = 0; i < arr.length(); i++ ) {
					JSONObject e = arr.getJSONObject(i);
					for( int k = 0; stops != null && k < stops.size(); k++ ) {
						StopInfo si = (StopInfo)stops.get(k);
						if( !si.stopId.equals("htp" + e.getString("stopId")) || !si.goBack.equals("" + e.opt("goBack")) )
							continue;
						int minutes = e.optInt("estimateMin", -1);
						EstimateTimeInfo.insertSingaporeEstimateTime(routeId, si.stopId, e.optString("carNo"), "", "", minutes < 0 ? -1 : minutes * 60, null);
					}
				}
				ret = true;
			}
		} catch( Exception ex ) {
			if( debug )
				ex.printStackTrace();
		}
		if( queue != null && lock != null ) {
			synchronized( lock ) {
				if( queue.get(routeId) != null )
					queue.put(routeId, 1);
			}
		}
		return ret;
	}

	// the timetable PDF linked from the Bureau's timetable page, or the page itself when it links none
	public String getScheduleUrl() {
		String page = siteRoot + "timetable";
		String html = BusDataFetcher6.downloadText(page);
		if( html == null )
			return page;
		Matcher m = Pattern.compile("href=\"([^\"]+\\.pdf)\"", Pattern.CASE_INSENSITIVE).matcher(html);
		if( !m.find() )
			return page;
		String link = m.group(1);
		return link.startsWith("http") ? link : "https://www.sipa.gov.tw" + (link.startsWith("/") ? "" : "/") + link;
	}
}
