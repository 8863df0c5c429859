package stubs;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for the Taiwan transport API's bus timetables, Bus/Schedule/City/{City} and Bus/Schedule/InterCity, for the
 * route the $filter names: one timetable per trip of each bus in stubs/data/eta/buses.txt (from its first trip to its
 * last, a trip's length apart), with the departure from the first stop, every day of the week.
 */
public class BusSchedule implements HttpHandler {

	BusEta eta;

	public BusSchedule(File data) {
		eta = new BusEta(data);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String[] path = TransportApi.apiPath(exchange).split("/");
		HashMap<String, String> query = OutsideServer.query(exchange);
		String prefix = eta.cityPrefix(path.length > 3 && path[2].equals("City") ? path[3] : path.length > 2 ? path[2] : "");
		Matcher m = Pattern.compile("RouteID eq '([^']*)'").matcher("" + query.get("$filter"));
		JSONArray reply = new JSONArray();
		if (prefix != null && m.find()) {
			String routeId = prefix + m.group(1);
			HashMap<String, Integer> stops = new HashMap<String, Integer>();
			for (JSONObject e : eta.estimates(prefix, new java.util.Date()))
				if ((prefix + e.getString("RouteID")).equals(routeId))
					stops.merge("" + e.getInt("Direction"), 1, Integer::sum);
			for (String dir : new String[] { "0", "1" }) {
				JSONArray tables = new JSONArray();
				for (String[] bus : eta.table("bus")) {
					if (!bus[1].equals(routeId) || !bus[2].equals(dir))
						continue;
					int trip = Math.max(1, stops.getOrDefault(dir, 1)) * Integer.parseInt(bus[6]);
					for (int t = BusEta.minutes(bus[4]); t <= BusEta.minutes(bus[5]); t += trip) {
						String time = String.format("%02d:%02d", t / 60, t % 60);
						JSONObject day = new JSONObject();
						for (String d : new String[] { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" })
							day.put(d, 1);
						tables.put(new JSONObject().put("TripID", bus[3] + "-" + time).put("ServiceDay", day).put("StopTimes", new JSONArray()
								.put(new JSONObject().put("StopSequence", 1).put("ArrivalTime", time).put("DepartureTime", time))));
					}
				}
				if (tables.length() > 0)
					reply.put(new JSONObject().put("RouteUID", routeId.toUpperCase()).put("RouteID", m.group(1)).put("Direction", Integer.parseInt(dir)).put("Timetables", tables));
			}
		}
		OutsideServer.reply(exchange, 200, "application/json; charset=UTF-8", reply.toString().getBytes("UTF-8"));
	}
}
