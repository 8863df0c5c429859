package stubs;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for the maker's cgi-bin/getBusEstimatedDepart2.pl (?routeid=&appversion=): the next departure from the
 * first stop per direction (depart), the seconds from the first stop to each stop (travel) and a note (msgtw,
 * msgen), as adaptor.EstimatedDepart reads it; from RouteTimetable. {} when no bus is to depart.
 */
public class BusEstimatedDepart implements HttpHandler {

	RouteTimetable timetable;

	public BusEstimatedDepart(RouteTimetable timetable) {
		this.timetable = timetable;
	}

	public void handle(HttpExchange exchange) throws IOException {
		HashMap<String, String> query = OutsideServer.query(exchange);
		JSONObject depart = new JSONObject();
		JSONObject travel = new JSONObject();
		int now = RouteTimetable.now();
		for (String goBack : new String[] { "0", "1" }) {
			JSONObject direction = timetable.direction("" + query.get("routeid"), goBack);
			if (direction == null)
				continue;
			for (int t : RouteTimetable.departures(direction, RouteTimetable.today()))
				if (t >= now) {
					depart.put(goBack, RouteTimetable.time(t));
					break;
				}
			JSONArray stops = direction.getJSONArray("stops");
			JSONArray minutes = direction.getJSONArray("minutes");
			JSONObject seconds = new JSONObject();
			for (int i = 0; i < stops.length() && i < minutes.length(); i++)
				seconds.put(stops.getString(i), minutes.getInt(i) * 60);
			travel.put(goBack, seconds);
		}
		JSONObject reply = new JSONObject();
		if (depart.length() > 0)
			reply.put("depart", depart).put("travel", travel).put("msgtw", "首站預測發車時間已更新").put("msgen", "Predicted departures updated");
		OutsideServer.reply(exchange, 200, "application/json; charset=UTF-8", reply.toString().getBytes("UTF-8"));
	}
}
