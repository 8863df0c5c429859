package stubs;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for the MapQuest Directions API v2 (www.mapquestapi.com/directions/v2/route, shapeFormat=raw): the path from
 * "from" to "to" along the streets of a grid (first along the latitude, then the longitude, a point every 0.001
 * degree). Any key is taken; none gives the API's status 401.
 */
public class MapQuestApi implements HttpHandler {

	public void handle(HttpExchange exchange) throws IOException {
		HashMap<String, String> q = OutsideServer.query(exchange);
		JSONObject reply = new JSONObject();
		if (q.get("key") == null || q.get("key").isEmpty() || q.get("from") == null || q.get("to") == null) {
			reply.put("info", new JSONObject().put("statuscode", 401).put("messages", new JSONArray().put("The AppKey submitted with this request is invalid.")));
		} else {
			String[] from = q.get("from").split(","), to = q.get("to").split(",");
			double lat1 = Double.parseDouble(from[0]), lng1 = Double.parseDouble(from[1]), lat2 = Double.parseDouble(to[0]), lng2 = Double.parseDouble(to[1]);
			JSONArray shape = new JSONArray();
			int n = (int) Math.round(Math.abs(lat2 - lat1) / 0.001);
			for (int i = 0; i <= n; i++)
				shape.put(lat1 + (n == 0 ? 0 : (lat2 - lat1) * i / n)).put(lng1);
			int m = (int) Math.round(Math.abs(lng2 - lng1) / 0.001);
			for (int i = 1; i <= m; i++)
				shape.put(lat2).put(lng1 + (lng2 - lng1) * i / m);
			reply.put("route", new JSONObject().put("shape", new JSONObject().put("shapePoints", shape)).put("distance", 0))
				.put("info", new JSONObject().put("statuscode", 0).put("messages", new JSONArray()));
		}
		OutsideServer.reply(exchange, 200, "application/json", reply.toString().getBytes("UTF-8"));
	}
}
