package com.calretro.busquerysystemsfm;

import java.net.URLEncoder;

// Where to see a route's map when the maker's server has no map for it: the route looked up on the map site
public class BusRouteMap {

	public static String getUrl(String routeId, String routeName) {
		String city = "";
		int i = Config.cityId.indexOf((routeId != null && routeId.length() >= 3) ? routeId.substring(0, 3) : "");
		if (i < 0 && Config.cityName.size() > 0) {
			i = 0;
		}
		if (i >= 0) {
			city = Config.cityName.get(i) + " ";
		}
		return "https://www.google.com/maps/search/?api=1&query=" + URLEncoder.encode(city + routeName + " 公車路線");
	}
}
