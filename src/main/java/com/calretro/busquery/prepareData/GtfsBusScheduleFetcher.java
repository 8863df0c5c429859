package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.TdxRequestSigner;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

// The timetable of a Taiwan route as the route's schedule screen shows it (RouteStopActivity: DownloadEstimateTime.
// getBusSchedule(routeId, routeName, direction)): the transport API's Bus/Schedule of the route (City/{City} or
// InterCity, $filter RouteID), its departures from the first stop in the direction, weekdays and weekends, as HTML.
// Taichung ("urlonly") gets the city's timetable page instead, as "url@@@OK".
public class GtfsBusScheduleFetcher {

	public static String taichungScheduleUrl = "https://citybus.taichung.gov.tw/ebus/schedule/";

	public static String downloadBusSchedule(String city, String routeId, String futureDate) {
		// the caller passes the route id, the route's name (or "urlonly") and the direction
		String rid = city;
		String routeName = routeId;
		String direction = futureDate;
		if (routeName.equals("urlonly"))
			return taichungScheduleUrl + rid.substring(3) + "@@@OK";
		try {
			String cityCode = CityCodeMapper.cityCodeOf(rid.substring(0, 3));
			String url = TdxRequestSigner.getPtxBaseUrlWithVersion() + "/Bus/Schedule/" + (cityCode.equals("InterCity") ? "InterCity" : "City/" + cityCode) +
				"?$filter=" + URLEncoder.encode("RouteID eq '" + rid.substring(3) + "'", "UTF-8") + "&$format=JSON";
			String str = EstimateFetcher.downloadTdx(url);
			if (str == null)
				return "";
			ArrayList weekdays = new ArrayList();
			ArrayList weekends = new ArrayList();
			JSONArray routes = new JSONArray(str);
			for (int i = 0; i < routes.length(); i++) {
				JSONObject r = routes.getJSONObject(i);
				if (!r.optString("RouteID").equals(rid.substring(3)) || !("" + r.opt("Direction")).equals(direction))
					continue;
				JSONArray tables = r.optJSONArray("Timetables");
				for (int k = 0; tables != null && k < tables.length(); k++) {
					JSONObject t = tables.getJSONObject(k);
					JSONArray stopTimes = t.getJSONArray("StopTimes");
					if (stopTimes.length() == 0)
						continue;
					String time = stopTimes.getJSONObject(0).getString("DepartureTime");
					JSONObject day = t.getJSONObject("ServiceDay");
					if (day.optInt("Monday") == 1 && !weekdays.contains(time))
						weekdays.add(time);
					if ((day.optInt("Saturday") == 1 || day.optInt("Sunday") == 1) && !weekends.contains(time))
						weekends.add(time);
				}
			}
			if (weekdays.isEmpty() && weekends.isEmpty())
				return "";
			Collections.sort(weekdays);
			Collections.sort(weekends);
			StringBuilder sb = new StringBuilder("<h3>" + routeName + "</h3>");
			sb.append("<p><b>平日 Weekdays</b><br>").append(joinTimes(weekdays)).append("</p>");
			sb.append("<p><b>假日 Weekends</b><br>").append(joinTimes(weekends)).append("</p>");
			return sb.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}

	static String joinTimes(ArrayList times) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < times.size(); i++)
			sb.append(i == 0 ? "" : " ").append(times.get(i));
		return sb.toString();
	}
}
