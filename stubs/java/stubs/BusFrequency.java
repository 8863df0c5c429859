package stubs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for the maker's cgi-bin/getBusFrequency2.pl (?routeid=&version=3.0...): per direction of the route
 * its first and last bus today (s, e), the headways (n, m: peak and off-peak minutes), the next departure (nb),
 * today's departures (a), h=1 (a timetable of each stop exists; 4, travel times and fares, for a route of
 * stubs/data/route/fare.json), hasstopschedule, hasrouteschedule (1 while a bus
 * is still to depart today) and the single trip's minutes (tr), from RouteTimetable. A route without a timetable
 * gets [].
 */
public class BusFrequency implements HttpHandler {

	RouteTimetable timetable;
	File fareFile;

	public BusFrequency(RouteTimetable timetable, File data) {
		this.timetable = timetable;
		fareFile = new File(data, "route/fare.json");
	}

	public void handle(HttpExchange exchange) throws IOException {
		HashMap<String, String> query = OutsideServer.query(exchange);
		JSONArray reply = new JSONArray();
		JSONObject fares = new JSONObject(MakerServer.read(fareFile));
		int weekday = RouteTimetable.today();
		int now = RouteTimetable.now();
		for (String goBack : new String[] { "0", "1" }) {
			JSONObject direction = timetable.direction("" + query.get("routeid"), goBack);
			if (direction == null)
				continue;
			ArrayList<Integer> departures = RouteTimetable.departures(direction, weekday);
			JSONArray all = new JSONArray();
			String next = "";
			for (int t : departures) {
				all.put(RouteTimetable.time(t));
				if (next.isEmpty() && t >= now)
					next = RouteTimetable.time(t);
			}
			JSONArray minutes = direction.getJSONArray("minutes");
			reply.put(new JSONObject().put("d", goBack).put("s", direction.getString("first")).put("e", direction.getString("last"))
					.put("n", "" + direction.getInt("peak")).put("m", "" + direction.getInt("offpeak")).put("nb", next).put("a", all)
					.put("h", fares.has(query.get("routeid")) ? 4 : 1).put("hasstopschedule", 1).put("hasrouteschedule", next.isEmpty() ? "0" : "1")
					.put("tr", "" + minutes.getInt(minutes.length() - 1)));
		}
		OutsideServer.reply(exchange, 200, "application/json; charset=UTF-8", reply.toString().getBytes("UTF-8"));
	}
}
