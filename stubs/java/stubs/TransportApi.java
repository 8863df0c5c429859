package stubs;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for the Taiwan transport API (ptx.transportdata.tw/MOTC, tdx.transportdata.tw/api/basic): takes any
 * key and signature the client sends, drops the root and version (".../v2/", ".../v3/") and hands the request to
 * the stand-in registered for the longest leading part of the rest (e.g. "Bus/EstimatedTimeOfArrival"). Each of
 * those computes its reply from the request and its data in stubs/data; the reply is gzipped when asked.
 */
public class TransportApi implements HttpHandler {

	HashMap<String, HttpHandler> paths = new HashMap<String, HttpHandler>();

	public TransportApi(File data) {
		paths.put("Bus/RealTimeByFrequency", new BusPositions(data));
		RailApi rail = new RailApi(data);
		paths.put("Parking/OffStreet", new ParkingApi(data));
		paths.put("Rail/TRA", rail);
		paths.put("Rail/THSR", rail);
		paths.put("Air/FIDS", rail);
		paths.put("Rail/Metro/ODFare", new MetroFares(data));
		paths.put("Bus/RouteFare", new RouteFares(data));
		paths.put("Bike/Station", new BikeApi(data));
		paths.put("Bike/Availability", new BikeApi(data));
		paths.put("Rail/Metro/Station", new MetroApi(data));
		paths.put("Rail/Metro/StationOfLine", new MetroApi(data));
		paths.put("Rail/Metro/S2STravelTime", new MetroApi(data));
		paths.put("Rail/Metro/Route", new MetroApi(data));
		paths.put("Rail/Metro/Line", new MetroApi(data));
		paths.put("Road/Traffic/Live", new RoadTrafficApi(data));
		paths.put("Road/Traffic/SectionShape", new RoadTrafficApi(data));
		paths.put("Bus/EstimatedTimeOfArrival", new BusEta(data));
		paths.put("Bus/RealTimeNearStop", new BusEta(data, true));
		paths.put("Bus/Schedule", new BusSchedule(data));
		paths.put("Bus/Vehicle", new BusFleet(data));
		paths.put("Bus/Operator", new BusFleet(data));
		paths.put("Bus/StopOfRoute", new BusFleet(data));
		paths.put("Rail/Metro/LiveBoard", new MetroLiveBoard(data));
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = apiPath(exchange);
		String best = null;
		for (String prefix : paths.keySet())
			if (path.startsWith(prefix) && (best == null || prefix.length() > best.length()))
				best = prefix;
		if (best == null)
			OutsideServer.reply(exchange, 404, "application/json", ("{\"Message\":\"No stand-in for " + path + "\"}").getBytes("UTF-8"));
		else
			paths.get(best).handle(exchange);
	}

	// Whether the item passes an OData $filter of comparisons "Field op 'value'" (op eq, ne, ge, gt, le, lt; numbers
	// compared as numbers) joined by "and" / "or" ("and" binding first); no filter passes all.
	public static boolean matches(JSONObject item, String filter) {
		if (filter == null || filter.trim().isEmpty())
			return true;
		for (String any : filter.trim().split("(?i)\\s+or\\s+")) {
			boolean all = true;
			for (String term : any.split("(?i)\\s+and\\s+")) {
				String[] words = term.trim().replaceAll("^\\(|\\)$", "").split("\\s+", 3);
				String value = words[2].replaceAll("^'|'$", "");
				String field = item.optString(words[0], "");
				int order;
				try {
					order = Double.compare(Double.parseDouble(field), Double.parseDouble(value));
				} catch (NumberFormatException e) {
					order = field.compareTo(value);
				}
				String op = words[1].toLowerCase();
				all &= op.equals("eq") ? order == 0 : op.equals("ne") ? order != 0 : op.equals("ge") ? order >= 0
						: op.equals("gt") ? order > 0 : op.equals("le") ? order <= 0 : order < 0;
			}
			if (all)
				return true;
		}
		return false;
	}

	// The item with only the fields of an OData $select (comma-separated); no $select keeps all.
	public static JSONObject select(JSONObject item, String fields) {
		if (fields == null || fields.trim().isEmpty())
			return item;
		JSONObject selected = new JSONObject();
		for (String field : fields.split(","))
			if (item.has(field.trim()))
				selected.put(field.trim(), item.get(field.trim()));
		return selected;
	}

	// The request's path after the root and version, e.g. "Bus/EstimatedTimeOfArrival/City/Taipei".
	public static String apiPath(HttpExchange exchange) {
		return exchange.getRequestURI().getPath().replaceFirst("^.*?/v[0-9]+/", "");
	}
}
