package stubs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Part of the stand-in for the maker's server: today's log of the buses of stubs/data/route/buses.json. A bus has
 * passed the stops of its direction up to the one it has reached now, each at the timetable's minutes before now
 * (RouteTimetable; 3 minutes a stop for a route without one). The car scripts (getCarInfo, getdb) answer from it.
 */
public class CarLog {

	File file;
	RouteStops routeStops;
	RouteTimetable timetable;

	public CarLog(File data, RouteStops routeStops, RouteTimetable timetable) {
		file = new File(data, "route/buses.json");
		this.routeStops = routeStops;
		this.timetable = timetable;
	}

	public static class Pass {
		public String plate, routeId, direction, stopId, time;
		public int seq;
	}

	JSONArray buses() throws IOException {
		return new JSONObject(MakerServer.read(file)).getJSONArray("buses");
	}

	// the passes of today, in time order per bus
	public ArrayList<Pass> passes() throws IOException {
		ArrayList<Pass> list = new ArrayList<Pass>();
		JSONArray buses = buses();
		int now = RouteTimetable.now();
		for (int i = 0; i < buses.length(); i++) {
			JSONObject bus = buses.getJSONObject(i);
			String direction = "" + bus.getInt("direction");
			ArrayList<RouteStops.Stop> stops = routeStops.stops(bus.getString("route"), direction);
			JSONObject times = timetable.direction(bus.getString("route"), direction);
			int at = bus.getInt("seq");
			for (int k = 0; k < stops.size() && stops.get(k).seq <= at; k++) {
				int before = times == null ? 3 * (at - stops.get(k).seq)
						: times.getJSONArray("minutes").optInt(at - 1) - times.getJSONArray("minutes").optInt(k);
				Pass pass = new Pass();
				pass.plate = bus.getString("plate");
				pass.routeId = bus.getString("route");
				pass.direction = direction;
				pass.stopId = stops.get(k).stopId;
				pass.seq = stops.get(k).seq;
				pass.time = RouteTimetable.time((now - before + 24 * 60) % (24 * 60));
				list.add(pass);
			}
		}
		return list;
	}
}
