package stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for the maker's cgi-bin/getBusSchedule2.pl (?routeid=&arrivaltime=HH:MM|lastbus&weekday=&date=yyyyMMdd):
 * per direction of the route the trip that departs at arrivaltime (the first one at or after it, else the day's
 * last), as s = [{i: stop id, t: time}] along its stops, with a note (cm, em) on direction 0 naming the trip asked
 * for (the one that departs at arrivaltime, else direction 0's); from RouteTimetable.
 */
public class BusSchedule2 implements HttpHandler {

	RouteTimetable timetable;

	public BusSchedule2(RouteTimetable timetable) {
		this.timetable = timetable;
	}

	public void handle(HttpExchange exchange) throws IOException {
		HashMap<String, String> query = OutsideServer.query(exchange);
		JSONArray reply = new JSONArray();
		int weekday = RouteTimetable.weekday(query.get("weekday"), query.get("date"));
		String arrival = "" + query.get("arrivaltime");
		int asked = arrival.matches("\\d\\d:\\d\\d") ? RouteTimetable.minute(arrival) : -1;
		for (String routeId : ("" + query.get("routeid")).split(",")) {
			JSONObject first = null;
			for (String goBack : new String[] { "0", "1" }) {
				JSONObject direction = timetable.direction(routeId, goBack);
				if (direction == null)
					continue;
				ArrayList<Integer> departures = RouteTimetable.departures(direction, weekday);
				int trip = departures.get(departures.size() - 1);
				if (asked >= 0)
					for (int t : departures)
						if (t >= asked) {
							trip = t;
							break;
						}
				JSONArray stops = direction.getJSONArray("stops");
				JSONArray minutes = direction.getJSONArray("minutes");
				JSONArray times = new JSONArray();
				for (int i = 0; i < stops.length() && i < minutes.length(); i++)
					times.put(new JSONObject().put("i", stops.getString(i)).put("t", RouteTimetable.time(trip + minutes.getInt(i))));
				JSONObject item = new JSONObject().put("r", routeId).put("d", goBack).put("s", times);
				if (goBack.equals("0"))
					first = item;
				if (first != null && (goBack.equals("0") || trip == asked))
					first.put("cm", "班次 " + RouteTimetable.time(trip) + " 發車").put("em", "Trip departing " + RouteTimetable.time(trip));
				reply.put(item);
			}
		}
		OutsideServer.reply(exchange, 200, "application/json; charset=UTF-8", reply.toString().getBytes("UTF-8"));
	}
}
