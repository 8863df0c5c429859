package stubs;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for the maker's cgi-bin/getBusStopSchedule.pl (?routeid=&stopid=&direction=&stopseq=&mind1seq=): the
 * times ("HH:MM") at which today's buses pass the stop, from RouteTimetable; [] for a stop without a timetable.
 */
public class BusStopSchedule implements HttpHandler {

	RouteTimetable timetable;

	public BusStopSchedule(RouteTimetable timetable) {
		this.timetable = timetable;
	}

	public void handle(HttpExchange exchange) throws IOException {
		HashMap<String, String> query = OutsideServer.query(exchange);
		JSONArray reply = new JSONArray();
		JSONObject direction = timetable.direction("" + query.get("routeid"), "" + query.get("direction"));
		int stop = direction == null ? -1 : RouteTimetable.stopIndex(direction, "" + query.get("stopid"));
		if (stop >= 0)
			for (int t : RouteTimetable.departures(direction, RouteTimetable.today()))
				reply.put(RouteTimetable.time(t + direction.getJSONArray("minutes").getInt(stop)));
		OutsideServer.reply(exchange, 200, "application/json; charset=UTF-8", reply.toString().getBytes("UTF-8"));
	}
}
