package com.calretro.busquerysystemsfm.recentinfo;

import java.util.HashMap;

// Custom colours per route: each line of the file is "routeId textColor backgroundColor"
public class RecentCustomRouteColor {
	static final String fileName = "recentCustomRouteColor.txt";
	static HashMap<String, Integer[]> routeColor = new HashMap<String, Integer[]>();

	public static void readRouteColor() {
		HashMap<String, Integer[]> map = new HashMap<String, Integer[]>();
		for (String line : RecentFile.readList(RecentFile.path(fileName))) {
			String[] terms = line.split(" ");
			if (terms.length != 3)
				continue;
			try {
				map.put(terms[0], new Integer[] { Integer.parseInt(terms[1]), Integer.parseInt(terms[2]) });
			} catch (Exception ex) {}
		}
		routeColor = map;
	}

	public static Integer[] getRouteColor(String routeId) {
		if (routeId == null)
			return null;
		return routeColor.get(routeId);
	}
}
