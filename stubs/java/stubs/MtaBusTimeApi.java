package stubs;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for MTA Bus Time (bustime.mta.info): SIRI stop-monitoring and vehicle-monitoring in JSON, and the
 * OneBusAway stops-for-route with its encoded polylines, from stubs/data/cities/newyork.json. Any key is taken;
 * none gives SIRI's ErrorCondition.
 */
public class MtaBusTimeApi implements HttpHandler {

	CityData city;

	public MtaBusTimeApi(File data) throws Exception {
		city = new CityData(data, "newyork", "America/New_York");
	}

	String siriTime(long millis) {
		return city.format(millis, "yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
	}

	public void handle(HttpExchange exchange) throws IOException {
		HashMap<String, String> q = OutsideServer.query(exchange);
		String path = exchange.getRequestURI().getPath();
		String line = q.getOrDefault("LineRef", "").replaceFirst("^.*_", "");
		JSONObject reply;
		if (path.contains("/where/stops-for-route/")) {
			String route = path.replaceFirst("^.*/stops-for-route/", "").replaceFirst("\\.json$", "").replaceFirst("^.*_", "");
			JSONArray polylines = new JSONArray();
			JSONArray shapes = city.json().getJSONObject("shapes").optJSONArray(route);
			for (int i = 0; shapes != null && i < shapes.length(); i++)
				polylines.put(new JSONObject().put("points", shapes.getString(i)).put("length", shapes.getString(i).length()));
			reply = new JSONObject().put("code", shapes == null ? 404 : 200).put("data", new JSONObject().put("entry", new JSONObject().put("routeId", "MTA NYCT_" + route).put("polylines", polylines)));
		} else {
			JSONObject delivery = new JSONObject().put("ResponseTimestamp", siriTime(System.currentTimeMillis()));
			if (q.get("key") == null || q.get("key").isEmpty())
				delivery.put("ErrorCondition", new JSONObject().put("OtherError", new JSONObject().put("ErrorText", "API key required.")).put("Description", "API key required."));
			else if (path.contains("stop-monitoring")) {
				JSONArray visits = new JSONArray();
				for (JSONObject a : city.arrivals("stop", q.get("MonitoringRef"), "route", line.isEmpty() ? null : line))
					visits.put(new JSONObject().put("MonitoredVehicleJourney", journey(a)));
				delivery.put("MonitoredStopVisit", visits);
			} else {
				JSONArray activity = new JSONArray();
				for (JSONObject v : city.vehicles("route", line.isEmpty() ? null : line)) {
					JSONObject next = city.arrivals("vehicle", v.getString("vehicle"), null, null).stream().filter(a -> a.getDouble("minutes") >= 0).findFirst().orElse(null);
					JSONObject j = next != null ? journey(next) : new JSONObject().put("VehicleRef", "MTA NYCT_" + v.getString("vehicle"))
							.put("DirectionRef", v.getString("dir")).put("PublishedLineName", new JSONArray().put(v.getString("route")));
					j.put("VehicleLocation", new JSONObject().put("Latitude", v.getDouble("lat")).put("Longitude", v.getDouble("lon"))).put("Bearing", v.getDouble("bearing"));
					activity.put(new JSONObject().put("MonitoredVehicleJourney", j).put("RecordedAtTime", siriTime(System.currentTimeMillis())));
				}
				delivery.put("VehicleActivity", activity);
			}
			String kind = path.contains("stop-monitoring") ? "StopMonitoringDelivery" : "VehicleMonitoringDelivery";
			reply = new JSONObject().put("Siri", new JSONObject().put("ServiceDelivery", new JSONObject().put(kind, new JSONArray().put(delivery))));
		}
		OutsideServer.reply(exchange, 200, "application/json", reply.toString().getBytes("UTF-8"));
	}

	JSONObject journey(JSONObject a) {
		JSONObject call = new JSONObject().put("StopPointRef", "MTA_" + a.getString("stop")).put("Extensions", new JSONObject().put("Distances",
				new JSONObject().put("PresentableDistance", a.optString("distance"))));
		if (a.optBoolean("gps", true))
			call.put("ExpectedArrivalTime", siriTime(CityData.at(a)));
		return new JSONObject().put("LineRef", "MTA NYCT_" + a.getString("route")).put("DirectionRef", a.getString("dir"))
				.put("PublishedLineName", new JSONArray().put(a.getString("route"))).put("VehicleRef", "MTA NYCT_" + a.getString("vehicle"))
				.put("MonitoredCall", call);
	}
}
