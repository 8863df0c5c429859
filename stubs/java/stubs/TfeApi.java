package stubs;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for Transport for Edinburgh's website API (tfeapp.com/api/website): stop_times.php?stop_id= (the
 * departures still to come at the stop, grouped by service, minutes from now and the London clock time) and
 * vehicles_on_route.php?route_id= (the route's vehicles), from stubs/data/cities/edinburgh.json.
 */
public class TfeApi implements HttpHandler {

	File data;

	public TfeApi(File data) {
		this.data = data;
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		HashMap<String, String> query = OutsideServer.query(exchange);
		CityData city = new CityData(data, "edinburgh", "Europe/London");
		JSONObject reply = new JSONObject();
		if (path.endsWith("/stop_times.php")) {
			LinkedHashMap<String, JSONArray> services = new LinkedHashMap<String, JSONArray>();
			for (JSONObject a : city.arrivals("stop", query.get("stop_id"), null, null)) {
				if (a.getDouble("minutes") < 0)
					continue;
				if (!services.containsKey(a.getString("service")))
					services.put(a.getString("service"), new JSONArray());
				services.get(a.getString("service")).put(new JSONObject().put("destination", a.getString("destination"))
						.put("vehicle_id", a.getString("vehicle").isEmpty() ? JSONObject.NULL : a.getString("vehicle"))
						.put("departure_time", city.format(CityData.at(a), "HH:mm")).put("minutes", (int) a.getDouble("minutes")));
			}
			JSONArray list = new JSONArray();
			for (String service : services.keySet())
				list.put(new JSONObject().put("service_name", service).put("departures", services.get(service)));
			reply.put("stop_id", query.get("stop_id")).put("services", list);
		} else if (path.endsWith("/vehicles_on_route.php")) {
			JSONArray vehicles = new JSONArray();
			for (JSONObject v : city.vehicles("route", query.get("route_id")))
				vehicles.put(new JSONObject().put("vehicle_id", v.getString("vehicle_id")).put("service_name", v.getString("service"))
						.put("latitude", v.getDouble("lat")).put("longitude", v.getDouble("lon")).put("heading", v.getInt("heading"))
						.put("next_stop_id", v.getString("next_stop")).put("destination", v.getString("destination")));
			reply.put("vehicles", vehicles);
		} else {
			OutsideServer.reply(exchange, 404, "text/plain", path.getBytes("UTF-8"));
			return;
		}
		OutsideServer.reply(exchange, 200, "application/json", reply.toString().getBytes("UTF-8"));
	}
}
