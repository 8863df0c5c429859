package stubs;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for the maker's cgi-bin/getrouteshape.pl (?routeid=[&direction=]): the route's shape in the direction
 * asked (both without one) from stubs/data/route/shape.json, as a JSON array of "LATLON" + "lat,lon,lat,lon,...";
 * [] for a route without a shape.
 */
public class RouteShape implements HttpHandler {

	File file;

	public RouteShape(File data) {
		file = new File(data, "route/shape.json");
	}

	public void handle(HttpExchange exchange) throws IOException {
		HashMap<String, String> query = OutsideServer.query(exchange);
		JSONArray reply = new JSONArray();
		JSONObject route = new JSONObject(MakerServer.read(file)).optJSONObject("" + query.get("routeid"));
		for (String goBack : new String[] { "0", "1" }) {
			JSONArray points = route == null ? null : route.optJSONArray(goBack);
			if (points == null || query.get("direction") != null && !goBack.equals(query.get("direction")))
				continue;
			StringBuilder shape = new StringBuilder("LATLON");
			for (int i = 0; i < points.length(); i++)
				shape.append(i > 0 ? "," : "").append(points.getDouble(i));
			reply.put(shape.toString());
		}
		OutsideServer.reply(exchange, 200, "application/json; charset=UTF-8", reply.toString().getBytes("UTF-8"));
	}
}
