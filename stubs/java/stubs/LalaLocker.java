package stubs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for LaLaLocker's luggage-locker search (www.lalalocker.com/{zh-TW,en}/store/filter?q=lat,lng): the
 * lockers of stubs/data/nearby/lockers.json within 5 km of q, nearest first, as the site's {"markers", "cards"}
 * JSON, in English under /en. A store page (/.../store/?store=) is a plain page naming the locker.
 */
public class LalaLocker implements HttpHandler {

	File lockersFile;

	public LalaLocker(File data) {
		lockersFile = new File(data, "nearby/lockers.json");
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		HashMap<String, String> q = OutsideServer.query(exchange);
		boolean english = path.startsWith("/en/");
		JSONArray lockers = new JSONArray(MakerServer.read(lockersFile));
		if (path.endsWith("/store/") && q.get("store") != null) {
			for (int i = 0; i < lockers.length(); i++)
				if (lockers.getJSONObject(i).getString("public_id").equals(q.get("store"))) {
					String page = "<html><body><h1>" + lockers.getJSONObject(i).getString(english ? "traffic_en" : "traffic") + "</h1></body></html>";
					OutsideServer.reply(exchange, 200, "text/html; charset=UTF-8", page.getBytes("UTF-8"));
					return;
				}
			OutsideServer.reply(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		if (!path.endsWith("/store/filter") || q.get("q") == null || !q.get("q").contains(",")) {
			OutsideServer.reply(exchange, 404, "text/plain", ("Not found: " + path).getBytes("UTF-8"));
			return;
		}
		final double lat = Double.parseDouble(q.get("q").split(",")[0]);
		final double lng = Double.parseDouble(q.get("q").split(",")[1]);
		ArrayList<JSONObject> near = new ArrayList<JSONObject>();
		for (int i = 0; i < lockers.length(); i++) {
			JSONObject locker = lockers.getJSONObject(i);
			if (GooglePlaces.distance(lat, lng, locker.getDouble("lat"), locker.getDouble("lng")) <= 5000)
				near.add(locker);
		}
		Collections.sort(near, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Double.compare(GooglePlaces.distance(lat, lng, a.getDouble("lat"), a.getDouble("lng")), GooglePlaces.distance(lat, lng, b.getDouble("lat"), b.getDouble("lng")));
			}
		});
		JSONArray markers = new JSONArray();
		JSONArray cards = new JSONArray();
		for (JSONObject locker : near) {
			markers.put(new JSONObject().put("public_id", locker.getString("public_id")).put("lat", locker.getDouble("lat")).put("lng", locker.getDouble("lng")));
			cards.put(new JSONObject().put("public_id", locker.getString("public_id")).put("traffic", locker.getString(english ? "traffic_en" : "traffic"))
					.put("walk", locker.getString(english ? "walk_en" : "walk")).put("open", locker.getBoolean("open"))
					.put("hours_today", locker.getString("hours_today")).put("rating", locker.getDouble("rating")).put("pic", ""));
		}
		JSONObject reply = new JSONObject().put("markers", markers).put("cards", cards);
		OutsideServer.reply(exchange, 200, "application/json; charset=UTF-8", reply.toString().getBytes("UTF-8"));
	}
}
