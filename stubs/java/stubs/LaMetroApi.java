package stubs;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for LA Metro's API (api.metro.net, no key): /agencies/<a>/routes/<r>/stops/<s>/predictions (the runs
 * still to come, seconds from now, soonest first) and /agencies/<a>/routes/<r>/vehicles/ (the route's vehicles),
 * from stubs/data/cities/losangeles.json.
 */
public class LaMetroApi implements HttpHandler {

	static final Pattern PREDICTIONS = Pattern.compile("/agencies/([^/]+)/routes/([^/]+)/stops/([^/]+)/predictions/?");
	static final Pattern VEHICLES = Pattern.compile("/agencies/([^/]+)/routes/([^/]+)/vehicles/?");
	File data;

	public LaMetroApi(File data) {
		this.data = data;
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Matcher predictions = PREDICTIONS.matcher(path);
		Matcher vehicles = VEHICLES.matcher(path);
		CityData city = new CityData(data, "losangeles", "America/Los_Angeles");
		JSONArray items = new JSONArray();
		if (predictions.matches()) {
			for (JSONObject a : city.arrivals("route", predictions.group(2), "stop", predictions.group(3)))
				if (a.getString("agency").equals(predictions.group(1)) && a.getDouble("minutes") >= 0) {
					int seconds = (int) (a.getDouble("minutes") * 60);
					items.put(new JSONObject().put("run_id", a.getString("run")).put("route_id", a.getString("route"))
							.put("seconds", seconds).put("minutes", seconds / 60).put("is_departing", false));
				}
		} else if (vehicles.matches()) {
			for (JSONObject v : city.vehicles("route", vehicles.group(2)))
				items.put(new JSONObject().put("id", v.getString("id")).put("run_id", v.getString("run")).put("route_id", v.getString("route"))
						.put("latitude", v.getDouble("lat")).put("longitude", v.getDouble("lon")).put("seconds_since_report", 20));
		} else {
			OutsideServer.reply(exchange, 404, "application/json", "{\"error\":\"not found\"}".getBytes("UTF-8"));
			return;
		}
		OutsideServer.reply(exchange, 200, "application/json", new JSONObject().put("items", items).toString().getBytes("UTF-8"));
	}
}
