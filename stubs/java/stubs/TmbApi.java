package stubs;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for TMB's iBus API (api.tmb.cat/v1/ibus/lines/{line}/stops/{stop}, JSON), from
 * stubs/data/cities/barcelona.json. Any app_id and app_key are taken; none gives the API's 401 error form.
 */
public class TmbApi implements HttpHandler {

	CityData city;

	public TmbApi(File data) throws Exception {
		city = new CityData(data, "barcelona", "Europe/Madrid");
	}

	public void handle(HttpExchange exchange) throws IOException {
		HashMap<String, String> q = OutsideServer.query(exchange);
		String[] path = exchange.getRequestURI().getPath().split("/");
		if (q.get("app_id") == null || q.get("app_key") == null || path.length != 7 || !path[3].equals("lines")) {
			OutsideServer.reply(exchange, 401, "application/json", new JSONObject().put("status", "error").put("message", "Authentication failed").toString().getBytes("UTF-8"));
			return;
		}
		JSONArray ibus = new JSONArray();
		for (JSONObject a : city.arrivals("route", path[4], "stop", path[6])) {
			if (a.getDouble("minutes") < 0)
				continue;
			long seconds = Math.round(a.getDouble("minutes") * 60);
			ibus.put(new JSONObject().put("routeId", a.getString("route")).put("destination", a.optString("destination")).put("t-in-s", seconds)
					.put("t-in-min", seconds / 60).put("text-ca", seconds < 60 ? "imminent" : seconds / 60 + " min"));
		}
		OutsideServer.reply(exchange, 200, "application/json", new JSONObject().put("status", "success").put("data", new JSONObject().put("ibus", ibus)).toString().getBytes("UTF-8"));
	}
}
