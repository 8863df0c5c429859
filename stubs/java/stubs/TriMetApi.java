package stubs;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for TriMet's WebServices v2 (developer.trimet.org/ws/v2/arrivals and /vehicles, json=true), from
 * stubs/data/cities/portland.json: arrivals carry "estimated" only when a vehicle reports ("gps"), "scheduled" always.
 * Any appID is taken; none gives the API's error form.
 */
public class TriMetApi implements HttpHandler {

	CityData city;

	public TriMetApi(File data) throws Exception {
		city = new CityData(data, "portland", "America/Los_Angeles");
	}

	public void handle(HttpExchange exchange) throws IOException {
		HashMap<String, String> q = OutsideServer.query(exchange);
		JSONObject rs = new JSONObject().put("queryTime", System.currentTimeMillis());
		if (q.get("appID") == null || q.get("appID").isEmpty())
			rs.put("error", new JSONObject().put("content", "Missing appID"));
		else if (exchange.getRequestURI().getPath().toLowerCase().endsWith("/arrivals")) {
			List<String> locIds = Arrays.asList(q.getOrDefault("locIDs", "").split(","));
			JSONArray arrivals = new JSONArray();
			for (JSONObject a : city.arrivals(null, null, null, null)) {
				if (!locIds.contains(a.getString("stop")))
					continue;
				JSONObject arrival = new JSONObject().put("locid", Integer.parseInt(a.getString("stop"))).put("route", Integer.parseInt(a.getString("route")))
						.put("dir", Integer.parseInt(a.getString("dir"))).put("shortSign", a.optString("destination")).put("scheduled", CityData.at(a))
						.put("status", a.optBoolean("gps") ? "estimated" : "scheduled");
				if (a.optBoolean("gps"))
					arrival.put("estimated", CityData.at(a)).put("vehicleID", a.getString("vehicle"));
				arrivals.put(arrival);
			}
			rs.put("arrival", arrivals);
		} else {
			JSONArray vehicles = new JSONArray();
			for (JSONObject v : city.vehicles("routeNumber", q.get("routes")))
				vehicles.put(new JSONObject(v.toString()).put("routeNumber", Integer.parseInt(v.getString("routeNumber"))).put("time", System.currentTimeMillis()));
			rs.put("vehicle", vehicles);
		}
		OutsideServer.reply(exchange, 200, "application/json", new JSONObject().put("resultSet", rs).toString().getBytes("UTF-8"));
	}
}
