package stubs;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for the Hsinchu Science Park Bureau's shuttle bus site (www.sipa.gov.tw/bus): "estimate?route=" (JSON, the
 * minutes to the next bus at each stop and direction, -1 when none comes) and the "timetable" page linking its PDF,
 * from stubs/data/cities/sipa.json.
 */
public class SipaBus implements HttpHandler {

	CityData city;

	public SipaBus(File data) throws Exception {
		city = new CityData(data, "sipa", "Asia/Taipei");
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		HashMap<String, String> q = OutsideServer.query(exchange);
		if (path.equals("/bus/timetable")) {
			String html = "<html><body><h1>園區巴士時刻表</h1><a href=\"" + city.json().getString("timetablePdf") + "\">時刻表下載</a></body></html>";
			OutsideServer.reply(exchange, 200, "text/html; charset=UTF-8", html.getBytes("UTF-8"));
			return;
		}
		if (!path.equals("/bus/estimate") || q.get("route") == null) {
			OutsideServer.reply(exchange, 404, "text/plain", "Not Found".getBytes("UTF-8"));
			return;
		}
		JSONArray reply = new JSONArray();
		JSONArray stops = city.json().getJSONArray("stops");
		for (int i = 0; i < stops.length(); i++) {
			JSONObject s = stops.getJSONObject(i);
			if (!s.getString("route").equals(q.get("route")))
				continue;
			int best = -1;
			String car = "";
			for (JSONObject a : city.arrivals("route", s.getString("route"), "stop", s.getString("stop")))
				if (a.getString("goBack").equals(s.getString("goBack")) && a.getDouble("minutes") >= 0 && best == -1) {
					best = (int) Math.round(a.getDouble("minutes"));
					car = a.getString("vehicle");
				}
			reply.put(new JSONObject().put("stopId", s.getString("stop")).put("goBack", Integer.parseInt(s.getString("goBack"))).put("estimateMin", best).put("carNo", car));
		}
		OutsideServer.reply(exchange, 200, "application/json", reply.toString().getBytes("UTF-8"));
	}
}
