package stubs;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for the maker's /cgi-bin/getPlaceReview2.pl (placeid, citycode, serial): which Google reviews of a
 * place the app shows, as {"placeid", "minRating"} (-1: every review, else those rated at least minRating).
 * The lowest rating per city comes from stubs/data/nearby/placereview.json ({"default", "city": {code: n}}).
 */
public class PlaceReview implements HttpHandler {

	File settings;

	public PlaceReview(File data) {
		settings = new File(data, "nearby/placereview.json");
	}

	public void handle(HttpExchange exchange) throws IOException {
		HashMap<String, String> q = OutsideServer.query(exchange);
		if (q.get("placeid") == null || q.get("placeid").isEmpty()) {
			OutsideServer.reply(exchange, 200, "text/plain", new byte[0]);
			return;
		}
		JSONObject rules = new JSONObject(MakerServer.read(settings));
		int minRating = rules.getJSONObject("city").optInt("" + q.get("citycode"), rules.getInt("default"));
		JSONObject reply = new JSONObject().put("placeid", q.get("placeid")).put("minRating", minRating);
		OutsideServer.reply(exchange, 200, "application/json; charset=UTF-8", reply.toString().getBytes("UTF-8"));
	}
}
