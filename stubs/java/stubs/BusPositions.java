package stubs;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for the Taiwan transport API's bus positions: Bus/RealTimeByFrequency/City/<City> (PlateNumb, Direction,
 * BusPosition, Speed, Azimuth) and Bus/RealTimeNearStop/City/<City> (PlateNumb, Direction, StopID, StopSequence) with
 * $filter=RouteID eq '<id>', for the buses of stubs/data/route/buses.json, each at the stop of the served city DB
 * that it has reached (StopID without the DB's city prefix, as the API names them).
 */
public class BusPositions implements HttpHandler {

	File file;
	RouteStops routeStops;

	public BusPositions(File data) {
		file = new File(data, "route/buses.json");
		routeStops = new RouteStops(data);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = TransportApi.apiPath(exchange);
		String filter = "" + OutsideServer.query(exchange).get("$filter");
		Matcher route = Pattern.compile("RouteID eq '([^']*)'").matcher(filter);
		JSONArray reply = new JSONArray();
		JSONArray buses = new JSONObject(MakerServer.read(file)).getJSONArray("buses");
		for (int i = 0; i < buses.length(); i++) {
			JSONObject bus = buses.getJSONObject(i);
			String routeId = bus.getString("route");
			if (!path.contains("/City/" + bus.getString("city")) && !(path.contains("/InterCity") && routeId.startsWith("int")))
				continue;
			if (route.find(0) && !routeId.substring(3).equals(route.group(1)))
				continue;
			RouteStops.Stop at = null;
			for (RouteStops.Stop stop : routeStops.stops(routeId, "" + bus.getInt("direction")))
				if (stop.seq == bus.getInt("seq"))
					at = stop;
			if (at == null)
				continue;
			JSONObject item = new JSONObject().put("PlateNumb", bus.getString("plate")).put("RouteID", routeId.substring(3)).put("Direction", bus.getInt("direction"));
			if (path.startsWith("Bus/RealTimeNearStop"))
				item.put("StopID", at.stopId.startsWith(routeId.substring(0, 3)) ? at.stopId.substring(3) : at.stopId).put("StopSequence", at.seq);
			else
				item.put("BusPosition", new JSONObject().put("PositionLat", at.lat).put("PositionLon", at.lon)).put("Speed", bus.getInt("speed")).put("Azimuth", bus.getInt("azimuth"));
			reply.put(item);
		}
		OutsideServer.reply(exchange, 200, "application/json; charset=UTF-8", reply.toString().getBytes("UTF-8"));
	}
}
