package stubs;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for the Umo IQ (NextBus) public JSON feed (retro.umoiq.com/service/publicJSONFeed: predictionsForMultiStops,
 * vehicleLocations) and for the City of Toronto's traffic camera list (opendata.toronto.ca, GeoJSON), from
 * stubs/data/cities/nextbus.json ("agency" of each arrival and vehicle). An unknown agency gets the feed's Error form.
 */
public class UmoIqApi implements HttpHandler {

	CityData city;

	public UmoIqApi(File data) throws Exception {
		city = new CityData(data, "nextbus", "America/Toronto");
	}

	public void handle(HttpExchange exchange) throws IOException {
		if (exchange.getRequestURI().getPath().contains("traffic-cameras")) {
			OutsideServer.reply(exchange, 200, "application/json", city.json().getJSONObject("cameras").toString().getBytes("UTF-8"));
			return;
		}
		// "stops" repeats, so the query is read here whole
		String agency = null, command = null, route = null;
		ArrayList<String> stops = new ArrayList<String>();
		for (String pair : ("" + exchange.getRequestURI().getRawQuery()).split("&")) {
			String[] kv = pair.split("=", 2);
			String value = kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "";
			if (kv[0].equals("a")) agency = value;
			if (kv[0].equals("command")) command = value;
			if (kv[0].equals("r")) route = value;
			if (kv[0].equals("stops")) stops.add(value);
		}
		JSONObject reply = new JSONObject();
		if (agency == null || city.vehicles("agency", agency).isEmpty() && city.arrivals("agency", agency, null, null).isEmpty())
			reply.put("Error", new JSONObject().put("content", "Agency parameter \"a=" + agency + "\" is not valid.").put("shouldRetry", "false"));
		else if ("predictionsForMultiStops".equals(command)) {
			JSONArray predictions = new JSONArray();
			for (String stop : stops) {
				String[] rs = stop.split("\\|");
				JSONObject p = new JSONObject().put("agencyTitle", agency).put("routeTag", rs[0]).put("stopTag", rs[1]);
				JSONArray list = new JSONArray();
				String title = null;
				for (JSONObject a : city.arrivals("route", rs[0], "stop", rs[1])) {
					if (!a.getString("agency").equals(agency) || a.getDouble("minutes") < 0)
						continue;
					title = a.getString("title");
					long seconds = Math.round(a.getDouble("minutes") * 60);
					// isDeparture is always "false" in this stub, while the real feed gives "true"
					// for departure predictions.
					list.put(new JSONObject().put("epochTime", "" + CityData.at(a)).put("seconds", "" + seconds).put("minutes", "" + seconds / 60)
							.put("isDeparture", "false").put("dirTag", a.getString("dirTag")).put("vehicle", a.getString("vehicle")));
				}
				if (title == null)
					p.put("dirTitleBecauseNoPredictions", "No predictions");
				else
					p.put("direction", new JSONObject().put("title", title).put("prediction", list.length() == 1 ? list.get(0) : list));
				predictions.put(p);
			}
			reply.put("predictions", predictions.length() == 1 ? predictions.get(0) : predictions);
		} else {
			JSONArray vehicles = new JSONArray();
			for (JSONObject v : city.vehicles("routeTag", route))
				if (v.getString("agency").equals(agency))
					vehicles.put(new JSONObject(v.toString()).put("secsSinceReport", "5"));
			reply.put("vehicle", vehicles).put("lastTime", new JSONObject().put("time", "" + System.currentTimeMillis()));
		}
		OutsideServer.reply(exchange, 200, "application/json", reply.toString().getBytes("UTF-8"));
	}
}
