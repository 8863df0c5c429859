package stubs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for Transport for London: the bus Countdown API (countdown.api.tfl.gov.uk/interfaces/ura/instant_V1, one
 * JSON array a line, the fields of ReturnList in the API's own order) and the Unified API (api.tfl.gov.uk:
 * Line/{line}/Arrivals[/{stop}], Vehicle/{id}/Arrivals, Line/{line}/Timetable/{stop}, Place/Type/JamCam), from
 * stubs/data/cities/london.json.
 */
public class TflApi implements HttpHandler {

	static final List<String> URA_FIELDS = Arrays.asList("stoppointname", "stopid", "stopcode1", "stopcode2", "stoppointtype", "towards", "bearing",
			"stoppointindicator", "stoppointstate", "latitude", "longitude", "visitnumber", "tripid", "vehicleid", "registrationnumber", "lineid",
			"linename", "directionid", "destinationtext", "destinationname", "estimatedtime", "expiretime");

	CityData city;

	public TflApi(File data) throws Exception {
		city = new CityData(data, "london", "Europe/London");
	}

	public void handle(HttpExchange exchange) throws IOException {
		HashMap<String, String> q = OutsideServer.query(exchange);
		String[] path = exchange.getRequestURI().getPath().replaceFirst("^/", "").split("/");
		if (path[0].equals("interfaces")) {
			OutsideServer.reply(exchange, 200, "application/json", countdown(q).getBytes("UTF-8"));
			return;
		}
		Object reply;
		if (path[0].equals("Place") && path.length == 3 && path[2].equals("JamCam")) {
			JSONArray cams = new JSONArray();
			JSONArray all = city.json().getJSONArray("jamcams");
			for (int i = 0; i < all.length(); i++) {
				JSONObject c = all.getJSONObject(i);
				cams.put(new JSONObject().put("id", c.getString("id")).put("commonName", c.getString("name")).put("placeType", "JamCam").put("lat", c.getDouble("lat"))
						.put("lon", c.getDouble("lon")).put("additionalProperties", new JSONArray()
						.put(new JSONObject().put("key", "imageUrl").put("value", "https://s3-eu-west-1.amazonaws.com/jamcams.tfl.gov.uk/" + c.getString("id").replace("JamCams_", "") + ".jpg"))));
			}
			reply = cams;
		} else if (path[0].equals("Vehicle") && path.length == 3)
			reply = arrivals(city.arrivals("vehicle", path[1], "mode", "bus"));
		else if (path[0].equals("Line") && path.length >= 3 && path[2].equals("Arrivals")) {
			ArrayList<JSONObject> found = city.arrivals("route", path[1], "stop", path.length > 3 ? path[3] : null);
			if (q.get("direction") != null)
				found.removeIf(a -> !a.optString("direction").equals(q.get("direction")));
			reply = arrivals(found);
		} else if (path[0].equals("Line") && path.length == 4 && path[2].equals("Timetable")) {
			JSONArray schedules = new JSONArray();
			JSONArray all = city.json().getJSONArray("timetables");
			for (int i = 0; i < all.length(); i++) {
				JSONObject t = all.getJSONObject(i);
				if (!t.getString("route").equals(path[1]) || !t.getString("stop").equals(path[3]) || !t.getString("direction").equals(q.getOrDefault("direction", "outbound")))
					continue;
				JSONArray journeys = new JSONArray();
				for (int j = 0; j < t.getJSONArray("times").length(); j++) {
					String[] hm = t.getJSONArray("times").getString(j).split(":");
					journeys.put(new JSONObject().put("hour", "" + Integer.parseInt(hm[0])).put("minute", "" + Integer.parseInt(hm[1])).put("intervalId", 0));
				}
				schedules.put(new JSONObject().put("name", t.getString("name")).put("knownJourneys", journeys));
			}
			reply = new JSONObject().put("lineId", path[1]).put("timetable", new JSONObject().put("departureStopId", path[3])
					.put("routes", new JSONArray().put(new JSONObject().put("schedules", schedules))));
		} else {
			OutsideServer.reply(exchange, 404, "application/json", new JSONObject().put("$type", "Tfl.Api.Presentation.Entities.ApiError")
					.put("httpStatusCode", 404).put("message", "Resource not found").toString().getBytes("UTF-8"));
			return;
		}
		OutsideServer.reply(exchange, 200, "application/json", reply.toString().getBytes("UTF-8"));
	}

	JSONArray arrivals(ArrayList<JSONObject> found) {
		JSONArray arr = new JSONArray();
		for (JSONObject a : found)
			arr.put(new JSONObject().put("vehicleId", a.getString("vehicle")).put("naptanId", a.getString("stop")).put("lineId", a.getString("route"))
					.put("lineName", a.getString("route")).put("platformName", a.optString("platform")).put("direction", a.optString("direction"))
					.put("destinationName", a.optString("destination")).put("timeToStation", Math.round(a.getDouble("minutes") * 60))
					.put("expectedArrival", city.format(CityData.at(a), "yyyy-MM-dd'T'HH:mm:ss'Z'")));
		return arr;
	}

	String countdown(HashMap<String, String> q) {
		ArrayList<String> wanted = new ArrayList<String>();
		for (String f : q.getOrDefault("ReturnList", "").split(","))
			wanted.add(f.trim().toLowerCase());
		StringBuilder out = new StringBuilder(new JSONArray().put(4).put("1.0").put(System.currentTimeMillis()).toString());
		for (JSONObject a : city.arrivals("route", q.get("LineName"), "stop", q.get("StopID"))) {
			if (!a.optString("mode").equals("bus") || (q.get("DirectionID") != null && !q.get("DirectionID").equals(a.getString("dir"))))
				continue;
			HashMap<String, Object> values = new HashMap<String, Object>();
			values.put("stopid", a.getString("stop"));
			values.put("stoppointindicator", a.optString("indicator"));
			values.put("registrationnumber", a.getString("vehicle"));
			values.put("lineid", a.getString("route"));
			values.put("linename", a.getString("route"));
			values.put("directionid", Integer.parseInt(a.getString("dir")));
			values.put("destinationname", a.optString("destination"));
			values.put("estimatedtime", CityData.at(a));
			JSONArray row = new JSONArray().put(1);
			for (String f : URA_FIELDS)
				if (wanted.contains(f))
					row.put(values.getOrDefault(f, ""));
			out.append("\n").append(row);
		}
		return out.toString();
	}
}
