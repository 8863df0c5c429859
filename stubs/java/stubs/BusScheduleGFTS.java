package stubs;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for the maker's cgi-bin/getBusScheduleGFTS.pl (?routeid=&stopid=&direction=&stopseq=&version=3.0&ts=):
 * per direction of the route (d, r) each stop (i: its id without the DB's city prefix) with today's times there (t),
 * and the zone's hours from GMT (t: 8, Taipei's), as BusScheduleService reads them, from RouteTimetable; [] for a route without a timetable.
 */
public class BusScheduleGFTS implements HttpHandler {

	RouteTimetable timetable;

	public BusScheduleGFTS(RouteTimetable timetable) {
		this.timetable = timetable;
	}

	public void handle(HttpExchange exchange) throws IOException {
		HashMap<String, String> query = OutsideServer.query(exchange);
		String routeId = "" + query.get("routeid");
		JSONArray reply = new JSONArray();
		for (String goBack : new String[] { "0", "1" }) {
			JSONObject direction = timetable.direction(routeId, goBack);
			if (direction == null || query.get("direction") != null && !goBack.equals(query.get("direction")))
				continue;
			JSONArray stops = direction.getJSONArray("stops");
			JSONArray minutes = direction.getJSONArray("minutes");
			JSONArray list = new JSONArray();
			for (int i = 0; i < stops.length() && i < minutes.length(); i++) {
				JSONArray times = new JSONArray();
				for (int t : RouteTimetable.departures(direction, RouteTimetable.today()))
					times.put(RouteTimetable.time(t + minutes.getInt(i)));
				String stopId = stops.getString(i);
				list.put(new JSONObject().put("i", stopId.startsWith(routeId.substring(0, 3)) ? stopId.substring(3) : stopId).put("t", times));
			}
			reply.put(new JSONObject().put("r", routeId).put("d", Integer.parseInt(goBack)).put("s", list).put("t", 8));
		}
		OutsideServer.reply(exchange, 200, "application/json; charset=UTF-8", reply.toString().getBytes("UTF-8"));
	}
}
