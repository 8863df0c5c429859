package stubs;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for Transport for NSW's trip planner departure monitor (api.transport.nsw.gov.au/v1/tp/departure_mon,
 * rapidJSON, any "Authorization: apikey" header): the stop events of the stop name_dm from
 * stubs/data/cities/sydney.json, the planned time "minutes" from now (UTC), the estimated one "delay" minutes
 * later where the bus reports in real time.
 */
public class TfnswApi implements HttpHandler {

	File data;

	public TfnswApi(File data) {
		this.data = data;
	}

	public void handle(HttpExchange exchange) throws IOException {
		HashMap<String, String> query = OutsideServer.query(exchange);
		if (!exchange.getRequestURI().getPath().startsWith("/v1/tp/departure_mon")) {
			OutsideServer.reply(exchange, 404, "application/json", "{\"ErrorDetails\":{\"Message\":\"not found\"}}".getBytes("UTF-8"));
			return;
		}
		CityData city = new CityData(data, "sydney", "UTC");
		JSONArray events = new JSONArray();
		for (JSONObject a : city.arrivals("stop", query.get("name_dm"), null, null)) {
			long planned = CityData.at(a);
			JSONObject event = new JSONObject().put("departureTimePlanned", city.format(planned, "yyyy-MM-dd'T'HH:mm:ss'Z'"));
			if (a.getBoolean("realtime"))
				event.put("departureTimeEstimated", city.format(planned + a.getLong("delay") * 60000, "yyyy-MM-dd'T'HH:mm:ss'Z'"));
			event.put("transportation", new JSONObject().put("id", a.getString("id")).put("number", a.getString("route"))
					.put("destination", new JSONObject().put("name", a.getString("destination"))));
			events.put(event);
		}
		JSONObject reply = new JSONObject().put("version", "10.2.1.42").put("stopEvents", events);
		OutsideServer.reply(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes("UTF-8"));
	}
}
