package stubs;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for Tisséo's API (api.tisseo.fr/v1/stops_schedules.json, any key): the departures of the stop point
 * (of the line, where one is given) from stubs/data/cities/toulouse.json, their time in Paris local time.
 */
public class TisseoApi implements HttpHandler {

	File data;

	public TisseoApi(File data) {
		this.data = data;
	}

	public void handle(HttpExchange exchange) throws IOException {
		HashMap<String, String> query = OutsideServer.query(exchange);
		if (!exchange.getRequestURI().getPath().startsWith("/v1/stops_schedules") || query.get("key") == null) {
			OutsideServer.reply(exchange, 400, "application/json", "{\"error\":\"key missing or unknown service\"}".getBytes("UTF-8"));
			return;
		}
		CityData city = new CityData(data, "toulouse", "Europe/Paris");
		String line = query.get("lineId");
		JSONArray departures = new JSONArray();
		for (JSONObject a : city.arrivals("stop", query.get("stopPointId"), "line", line == null || line.isEmpty() ? null : line))
			if (a.getDouble("minutes") >= 0)
				departures.put(new JSONObject().put("dateTime", city.format(CityData.at(a), "yyyy-MM-dd HH:mm:ss")).put("realTime", a.getString("realTime"))
						.put("line", new JSONObject().put("id", a.getString("line")).put("shortName", a.getString("shortName")))
						.put("destination", new JSONArray().put(new JSONObject().put("name", a.getString("destination")))));
		JSONObject reply = new JSONObject().put("departures", new JSONObject().put("departure", departures)).put("expirationDate", city.format(System.currentTimeMillis() + 60000, "yyyy-MM-dd HH:mm:ss"));
		OutsideServer.reply(exchange, 200, "application/json", reply.toString().getBytes("UTF-8"));
	}
}
