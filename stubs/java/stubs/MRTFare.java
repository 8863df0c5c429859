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
 * Stand-in for the maker's cgi-bin/getMRTFare.pl (?citycode=&src=<stop name or id>&dstrouteid=&version=2.0): the
 * fare from the stop src to each later stop of every direction of the route that holds it, one price
 * per fare section entered (f1, f2, f3 by ticket kind, from stubs/data/route/fare.json), the minutes of the ride
 * (travel, from RouteTimetable, "" without one), the ticket kinds (header) and the source (srclist). {"fare":[]}
 * for a route without a fare table or a stop not on it.
 */
public class MRTFare implements HttpHandler {

	File file;
	RouteStops routeStops;
	RouteTimetable timetable;

	public MRTFare(File data, RouteStops routeStops, RouteTimetable timetable) {
		file = new File(data, "route/fare.json");
		this.routeStops = routeStops;
		this.timetable = timetable;
	}

	public void handle(HttpExchange exchange) throws IOException {
		HashMap<String, String> query = OutsideServer.query(exchange);
		String routeId = "" + query.get("dstrouteid");
		String src = "" + query.get("src");
		JSONObject table = new JSONObject(MakerServer.read(file)).optJSONObject(routeId);
		JSONArray fares = new JSONArray();
		JSONObject reply = new JSONObject().put("fare", fares);
		if (table != null) {
			reply.put("header", table.getJSONArray("header")).put("srclist", new JSONArray().put("票價依 stubs/data/route/fare.json 分段計算"));
			for (String goBack : new String[] { "0", "1" }) {
				ArrayList<RouteStops.Stop> stops = routeStops.stops(routeId, goBack);
				JSONArray sections = table.optJSONArray(goBack);
				JSONObject times = timetable.direction(routeId, goBack);
				int from = -1;
				for (int i = 0; i < stops.size() && from < 0; i++)
					if (src.equals(stops.get(i).name) || src.equals(stops.get(i).stopId))
						from = i;
				if (from < 0 || from + 1 >= stops.size() || sections == null)
					continue;
				for (int i = from + 1; i < stops.size() && i < sections.length(); i++) {
					int entered = Math.abs(sections.getInt(i) - sections.getInt(from)) + 1;
					JSONObject fare = new JSONObject().put("stopid", stops.get(i).stopId);
					for (int k = 0; k < 3; k++)
						fare.put("f" + (k + 1), "" + entered * table.getJSONArray("price").getInt(k));
					fare.put("travel", times == null ? "" : "" + (times.getJSONArray("minutes").optInt(i) - times.getJSONArray("minutes").optInt(from)));
					fares.put(fare);
				}
			}
		}
		OutsideServer.reply(exchange, 200, "application/json; charset=UTF-8", reply.toString().getBytes("UTF-8"));
	}
}
