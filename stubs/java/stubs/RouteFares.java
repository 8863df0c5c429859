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
 * Stand-in for the Taiwan transport API's Bus/RouteFare/City/{City} ($filter=RouteID eq '...'): for each route of
 * the city in stubs/data/tools/routefares.json, its StageFares between each two stops of each direction
 * (OriginStage/DestinationStage with StopID and StopName.Zh_tw, listed in the order of direction 0) with the Fares
 * (TicketType, FareClass, Price) computed from the stops' fare sections. The v3 API wraps the list in {"RouteFares":[...]}.
 */
public class RouteFares implements HttpHandler {

	File data;

	public RouteFares(File data) {
		this.data = new File(data, "tools/routefares.json");
	}

	public void handle(HttpExchange exchange) throws IOException {
		JSONObject all = new JSONObject(MakerServer.read(data));
		String city = TransportApi.apiPath(exchange).replaceFirst("^Bus/RouteFare/City/", "").replaceFirst("/.*", "");
		HashMap<String, String> query = OutsideServer.query(exchange);
		Matcher filter = Pattern.compile("RouteID eq '(.*?)'").matcher("" + query.get("$filter"));
		String routeId = filter.find() ? filter.group(1) : null;
		JSONArray routes = all.optJSONArray(city);
		JSONArray reply = new JSONArray();
		for (int r = 0; routes != null && r < routes.length(); r++) {
			JSONObject route = routes.getJSONObject(r);
			if (routeId != null && !routeId.equals(route.getString("RouteID")))
				continue;
			JSONArray stops = route.getJSONArray("stops");
			JSONArray stages = new JSONArray();
			for (int direction = 0; direction <= 1; direction++)
				for (int i = 0; i < stops.length(); i++)
					for (int j = i + 1; j < stops.length(); j++) {
						JSONArray from = stops.getJSONArray(i), to = stops.getJSONArray(j);
						int price = all.getInt("sectionFare") * (1 + Math.abs(to.getInt(2) - from.getInt(2)));
						JSONArray fares = new JSONArray();
						fares.put(fare(1, 1, price)).put(fare(1, 3, (price + 1) / 2)).put(fare(1, 4, (price + 1) / 2)).put(fare(3, 1, price - all.getInt("eticketOff")));
						stages.put(new JSONObject().put("Direction", direction).put("OriginStage", stage(from)).put("DestinationStage", stage(to)).put("Fares", fares));
					}
			reply.put(new JSONObject().put("RouteID", route.getString("RouteID")).put("SubRouteID", route.getString("RouteID") + "0").put("StageFares", stages));
		}
		String body = exchange.getRequestURI().getPath().contains("/v3/") ? new JSONObject().put("RouteFares", reply).toString() : reply.toString();
		OutsideServer.reply(exchange, 200, "application/json; charset=UTF-8", body.getBytes("UTF-8"));
	}

	static JSONObject stage(JSONArray stop) {
		return new JSONObject().put("StopID", stop.getString(0)).put("StopName", new JSONObject().put("Zh_tw", stop.getString(1)));
	}

	static JSONObject fare(int ticketType, int fareClass, int price) {
		return new JSONObject().put("TicketType", ticketType).put("FareClass", fareClass).put("Price", price);
	}
}
