package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.LocationInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

// MapQuest directions client: the path between two points (MapQuest Directions API v2, www.mapquestapi.com/directions/v2/route,
// JSON, key from the config's mapquestkey), the route's shape points as LocationInfo.
public class MapQuestRouteService {
	public static String apiKey = "";

	public static void setApiKey(String key) {
		apiKey = key;
	}

	// the driving path from (lat1, lng1) to (lat2, lng2); empty when MapQuest answers with an error status
	public ArrayList downloadPath(String routeId, double lat1, double lng1, double lat2, double lng2) {
		ArrayList path = new ArrayList();
		try {
			String url = "https://www.mapquestapi.com/directions/v2/route?key=" + apiKey + "&from=" + lat1 + "," + lng1 + "&to=" + lat2 + "," + lng2 +
				"&fullShape=true&shapeFormat=raw&routeType=fastest";
			String str = BusDataFetcher6.downloadText(url);
			if (str == null)
				return path;
			JSONObject res = new JSONObject(str);
			if (res.getJSONObject("info").optInt("statuscode", -1) != 0)
				return path;
			JSONArray points = res.getJSONObject("route").getJSONObject("shape").getJSONArray("shapePoints");
			for (int i = 0; i + 1 < points.length(); i += 2)
				path.add(new LocationInfo(points.getDouble(i), points.getDouble(i + 1)));
		} catch (Exception ex) {
		}
		return path;
	}
}
