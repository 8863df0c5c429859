package com.calretro.busquery.prepareData;

import java.util.ArrayList;

// MapQuest directions client: the path between two points.
public class MapQuestRouteService {
	public static String apiKey = "";

	public static void setApiKey(String key) {
		apiKey = key;
	}

	public ArrayList downloadPath(String routeId, double lat1, double lng1, double lat2, double lng2) {
		throw new UnsupportedOperationException("not written yet: MapQuestRouteService.downloadPath");
	}
}
