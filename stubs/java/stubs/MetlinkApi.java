package stubs;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for the Metlink open data API (api.opendata.metlink.org.nz/v1): stop-predictions of a stop (expected
 * times only for tracked buses, the timetable's "aimed" always) and the GTFS routes, trips, calendar and stop_times,
 * from stubs/data/cities/metlink.json. Any x-api-key is taken; none gets the API's 403.
 * Also the GTFS-realtime feeds as JSON (gtfs-rt/tripupdates, gtfs-rt/vehiclepositions) of the trips on the road
 * ("onroad": each trip's stop times in minutes from now and its delay in seconds): a trip's update is the first stop
 * it has still to reach, with the expected time and the delay; a trip past its last stop is left out.
 */
public class MetlinkApi implements HttpHandler {

	CityData city;

	public MetlinkApi(File data) throws Exception {
		city = new CityData(data, "metlink", "Pacific/Auckland");
	}

	public void handle(HttpExchange exchange) throws IOException {
		HashMap<String, String> q = OutsideServer.query(exchange);
		String path = exchange.getRequestURI().getPath();
		if (exchange.getRequestHeaders().getFirst("x-api-key") == null) {
			OutsideServer.reply(exchange, 403, "application/json", "{\"message\":\"Forbidden\"}".getBytes("UTF-8"));
			return;
		}
		Object reply;
		JSONObject gtfs = city.json().getJSONObject("gtfs");
		if (path.equals("/v1/stop-predictions")) {
			JSONArray departures = new JSONArray();
			for (JSONObject a : city.arrivals("stop", q.get("stop_id"), null, null)) {
				String aimed = city.format(CityData.at(a) - (long) (a.optDouble("late", 0) * 60000), "yyyy-MM-dd'T'HH:mm:ssXXX");
				departures.put(new JSONObject().put("stop_id", a.getString("stop")).put("service_id", a.getString("route")).put("direction", a.getString("direction"))
						.put("operator", "NBM").put("vehicle_id", a.optBoolean("tracked") ? a.getString("vehicle") : JSONObject.NULL)
						.put("destination", new JSONObject().put("name", a.getString("destination")))
						.put("arrival", new JSONObject().put("aimed", aimed).put("expected", a.optBoolean("tracked") ? city.format(CityData.at(a), "yyyy-MM-dd'T'HH:mm:ssXXX") : JSONObject.NULL))
						.put("status", a.optString("status", "onTime")).put("monitored", a.optBoolean("tracked")));
			}
			reply = new JSONObject().put("farezone", "1").put("closed", false).put("departures", departures);
		} else if (path.equals("/v1/gtfs/routes") || path.equals("/v1/gtfs/calendar")) {
			reply = gtfs.getJSONArray(path.substring(9));
		} else if (path.equals("/v1/gtfs/trips")) {
			JSONArray trips = new JSONArray();
			JSONArray all = gtfs.getJSONArray("trips");
			for (int i = 0; i < all.length(); i++)
				if (q.get("route_id") == null || all.getJSONObject(i).getString("route_id").equals(q.get("route_id"))) {
					JSONObject t = new JSONObject(all.getJSONObject(i).toString());
					t.remove("times");
					trips.put(t);
				}
			reply = trips;
		} else if (path.equals("/v1/gtfs/stop_times")) {
			JSONArray times = new JSONArray();
			JSONArray all = gtfs.getJSONArray("trips");
			for (int i = 0; i < all.length(); i++) {
				JSONObject t = all.getJSONObject(i);
				if (!t.getString("trip_id").equals(q.get("trip_id")))
					continue;
				for (int k = 0; k < t.getJSONArray("times").length(); k++) {
					String[] stopTime = t.getJSONArray("times").getString(k).split(" ");
					times.put(new JSONObject().put("trip_id", t.getString("trip_id")).put("stop_id", stopTime[0]).put("stop_sequence", k + 1)
							.put("arrival_time", stopTime[1] + ":00").put("departure_time", stopTime[1] + ":00"));
				}
			}
			reply = times;
		} else if (path.equals("/v1/gtfs-rt/tripupdates") || path.equals("/v1/gtfs-rt/vehiclepositions")) {
			long now = System.currentTimeMillis();
			JSONArray entities = new JSONArray();
			JSONArray onRoad = city.json().getJSONArray("onroad");
			for (int i = 0; i < onRoad.length(); i++) {
				JSONObject t = onRoad.getJSONObject(i);
				JSONArray stops = t.getJSONArray("times");
				int next = 0;
				while (next < stops.length() && Double.parseDouble(stops.getString(next).split(" ")[1]) * 60 + t.getInt("delay") < 0)
					next++;
				if (next == stops.length())
					continue;
				JSONObject trip = new JSONObject().put("trip_id", t.getString("trip_id")).put("route_id", t.getString("route_id")).put("direction_id", t.getInt("direction_id"))
						.put("start_date", city.format(now, "yyyyMMdd")).put("schedule_relationship", 0);
				JSONObject entity = new JSONObject().put("id", (path.endsWith("tripupdates") ? "TU-" : "VP-") + t.getString("trip_id"));
				if (path.endsWith("tripupdates")) {
					long at = now / 1000 + (long) (Double.parseDouble(stops.getString(next).split(" ")[1]) * 60) + t.getInt("delay");
					entity.put("trip_update", new JSONObject().put("trip", trip).put("vehicle", new JSONObject().put("id", t.getString("vehicle"))).put("timestamp", now / 1000)
							.put("stop_time_update", new JSONObject().put("stop_sequence", next + 1).put("stop_id", stops.getString(next).split(" ")[0]).put("schedule_relationship", 0)
									.put("arrival", new JSONObject().put("delay", t.getInt("delay")).put("time", at).put("uncertainty", 0))));
				} else {
					JSONArray p = t.getJSONArray("position");
					entity.put("vehicle", new JSONObject().put("trip", trip).put("vehicle", new JSONObject().put("id", t.getString("vehicle"))).put("timestamp", now / 1000)
							.put("position", new JSONObject().put("latitude", p.getDouble(0)).put("longitude", p.getDouble(1)).put("bearing", p.getDouble(2))));
				}
				entities.put(entity);
			}
			reply = new JSONObject().put("header", new JSONObject().put("gtfs_realtime_version", "2.0").put("incrementality", 0).put("timestamp", now / 1000)).put("entity", entities);
		} else {
			OutsideServer.reply(exchange, 404, "application/json", "{\"message\":\"Not Found\"}".getBytes("UTF-8"));
			return;
		}
		OutsideServer.reply(exchange, 200, "application/json", reply.toString().getBytes("UTF-8"));
	}
}
