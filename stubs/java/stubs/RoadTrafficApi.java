package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for the Taiwan transport API's road traffic paths (Road/Traffic/Live/{Freeway|Highway|City/<c>},
 * Road/Traffic/SectionShape/{...}), from stubs/data/traffic/sections.json: a section's live speed is the one its
 * data gives for the hour of the request (Asia/Taipei), its CongestionLevel follows from that speed against its
 * limit (1 free ... 5 jammed); $filter and $select are applied as OData does.
 */
public class RoadTrafficApi implements HttpHandler {

	File sections;

	public RoadTrafficApi(File data) {
		sections = new File(data, "traffic/sections.json");
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = TransportApi.apiPath(exchange);
		boolean live = path.startsWith("Road/Traffic/Live/");
		String road = path.replaceFirst("^Road/Traffic/(Live|SectionShape)/", "");
		HashMap<String, String> query = OutsideServer.query(exchange);
		int hour = Calendar.getInstance(java.util.TimeZone.getTimeZone("Asia/Taipei")).get(Calendar.HOUR_OF_DAY);

		JSONArray all = new JSONObject(new String(Files.readAllBytes(sections.toPath()), "UTF-8")).getJSONArray("sections");
		JSONArray found = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject section = all.getJSONObject(i);
			if (!section.getString("road").equals(road))
				continue;
			JSONObject item = new JSONObject().put("SectionID", section.getString("SectionID"));
			if (live) {
				int speed = speedAt(section.getJSONObject("speeds"), hour);
				item.put("TravelSpeed", speed).put("CongestionLevel", "" + congestionLevel(speed, section.getInt("limit")));
			} else
				item.put("Geometry", section.getString("Geometry"));
			if (TransportApi.matches(item, query.get("$filter")))
				found.put(TransportApi.select(item, query.get("$select")));
		}
		JSONObject reply = new JSONObject().put("UpdateTime", new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new java.util.Date()));
		reply.put(live ? "LiveTraffics" : "SectionShapes", found);
		OutsideServer.reply(exchange, 200, "application/json; charset=UTF-8", reply.toString().getBytes("UTF-8"));
	}

	// the speed of the latest hour the data gives at or before this one
	static int speedAt(JSONObject speeds, int hour) {
		for (int h = hour; h >= 0; h--)
			if (speeds.has("" + h))
				return speeds.getInt("" + h);
		return speeds.getInt("0");
	}

	// 1 at 80% of the limit or more, 2 from 60%, 3 from 40%, 4 from 25%, else 5
	static int congestionLevel(int speed, int limit) {
		double ratio = speed / (double) limit;
		return ratio >= 0.8 ? 1 : ratio >= 0.6 ? 2 : ratio >= 0.4 ? 3 : ratio >= 0.25 ? 4 : 5;
	}
}
