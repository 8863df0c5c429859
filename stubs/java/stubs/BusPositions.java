package stubs;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for the Taiwan transport API's bus positions, Bus/RealTimeByFrequency/City/<City> with
 * $filter=RouteID eq '<id>': PlateNumb, Direction, BusPosition (PositionLat, PositionLon), Speed, Azimuth of each
 * bus of stubs/data/eta/buses.txt on its way, at the stop it has reached (BusEta's positions), where the served city
 * DB places that stop.
 */
public class BusPositions implements HttpHandler {

	BusEta buses;
	RouteStops routeStops;

	public BusPositions(File data) {
		buses = new BusEta(data, true);
		routeStops = new RouteStops(data);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String[] path = TransportApi.apiPath(exchange).split("/");
		String city = path.length > 3 && path[2].equals("City") ? path[3] : path.length > 2 ? path[2] : "";
		String filter = "" + OutsideServer.query(exchange).get("$filter");
		String prefix = buses.cityPrefix(city);
		JSONArray reply = new JSONArray();
		HashMap<String, RouteStops.Stop> stops = new HashMap<String, RouteStops.Stop>();
		if (prefix != null)
			for (JSONObject bus : buses.positions(prefix, new Date())) {
				String routeId = prefix + bus.getString("RouteID");
				if (!filter.contains("RouteID eq '" + bus.getString("RouteID") + "'") && !filter.equals("null"))
					continue;
				for (RouteStops.Stop stop : routeStops.stops(routeId, "" + bus.getInt("Direction")))
					stops.put(stop.stopId, stop);
				RouteStops.Stop at = stops.get(prefix + bus.getString("StopID"));
				if (at == null)
					continue;
				reply.put(new JSONObject().put("PlateNumb", bus.getString("PlateNumb")).put("RouteID", bus.getString("RouteID"))
						.put("Direction", bus.getInt("Direction")).put("BusPosition", new JSONObject().put("PositionLat", at.lat).put("PositionLon", at.lon))
						.put("Speed", bus.getInt("A2EventType") == 1 ? 0 : 25).put("Azimuth", 0).put("GPSTime", bus.getString("GPSTime")));
			}
		OutsideServer.reply(exchange, 200, "application/json; charset=UTF-8", reply.toString().getBytes("UTF-8"));
	}
}
