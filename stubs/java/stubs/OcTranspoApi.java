package stubs;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for the OC Transpo API v2.0 (api.octranspo1.com/v2.0/GetNextTripsForStop, format=json), from
 * stubs/data/cities/ottawa.json: the next trips of a route at a stop, minutes from now, with the age of their GPS
 * adjustment (-1: by the schedule). Any appID and apiKey are taken; none gives the API's error form.
 */
public class OcTranspoApi implements HttpHandler {

	CityData city;

	public OcTranspoApi(File data) throws Exception {
		city = new CityData(data, "ottawa", "America/Toronto");
	}

	public void handle(HttpExchange exchange) throws IOException {
		HashMap<String, String> q = OutsideServer.query(exchange);
		JSONObject result = new JSONObject().put("StopNo", "" + q.get("stopNo")).put("Error", "");
		if (q.get("apiKey") == null || q.get("apiKey").isEmpty() || q.get("appID") == null || q.get("appID").isEmpty()) {
			result.put("Error", "1");
		} else {
			JSONObject dir = new JSONObject().put("RouteNo", "" + q.get("routeNo")).put("Error", "")
					.put("RequestProcessingTime", city.format(System.currentTimeMillis(), "yyyyMMddHHmmss"));
			JSONArray trips = new JSONArray();
			for (JSONObject a : city.arrivals("stop", q.get("stopNo"), "route", q.get("routeNo"))) {
				dir.put("Direction", a.getString("dir")).put("RouteLabel", a.optString("destination"));
				trips.put(new JSONObject().put("TripDestination", a.optString("destination")).put("AdjustedScheduleTime", "" + Math.round(a.getDouble("minutes")))
						.put("AdjustmentAge", a.optBoolean("gps", true) ? "0.5" : "-1").put("LastTripOfSchedule", false));
			}
			// the API gives an empty list when the route has no trip left at the stop, an object when it has one
			dir.put("Trips", trips.length() == 0 ? (Object) trips : new JSONObject().put("Trip", trips.length() == 1 ? trips.get(0) : trips));
			result.put("Route", new JSONObject().put("RouteDirection", dir));
		}
		OutsideServer.reply(exchange, 200, "application/json", new JSONObject().put("GetNextTripsForStopResult", result).toString().getBytes("UTF-8"));
	}
}
