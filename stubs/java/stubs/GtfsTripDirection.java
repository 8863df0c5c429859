package stubs;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for the maker's cgi-bin/getGTFSTripDirection.pl (his copy of Wellington's GTFS, plain text), from the
 * Metlink trips of stubs/data/cities/metlink.json (the timetable's "gtfs" trips and the trips on the road, "onroad",
 * whose stop times are minutes from now, written in Wellington's clock):
 * ?routeid=<agency><route>&gettripid=1: one line a trip of the route, "tripId,direction";
 * ?gettripid=stoptimes&tripid=a,b,c: one line a trip asked, in order, "direction,seq*HH:mm*stopId@seq*HH:mm*stopId...".
 */
public class GtfsTripDirection implements HttpHandler {

	File data;

	public GtfsTripDirection(File data) {
		this.data = data;
	}

	public void handle(HttpExchange exchange) throws IOException {
		HashMap<String, String> query = OutsideServer.query(exchange);
		CityData city = new CityData(data, "metlink", "Pacific/Auckland");
		JSONArray trips = new JSONArray();
		for (String list : new String[] { "onroad", "gtfs" }) {
			JSONArray all = list.equals("gtfs") ? city.json().getJSONObject("gtfs").getJSONArray("trips") : city.json().getJSONArray(list);
			for (int i = 0; i < all.length(); i++)
				trips.put(all.getJSONObject(i).put("onroad", list.equals("onroad")));
		}
		long now = System.currentTimeMillis();
		StringBuilder reply = new StringBuilder();
		if ("stoptimes".equals(query.get("gettripid")) && query.get("tripid") != null) {
			for (String tripId : query.get("tripid").split(",")) {
				for (int i = 0; i < trips.length(); i++) {
					JSONObject t = trips.getJSONObject(i);
					if (!t.getString("trip_id").equals(tripId))
						continue;
					reply.append(t.getInt("direction_id") + ",");
					JSONArray times = t.getJSONArray("times");
					for (int k = 0; k < times.length(); k++) {
						String[] stopTime = times.getString(k).split(" ");
						String clock = t.getBoolean("onroad") ? city.format(now + (long) (Double.parseDouble(stopTime[1]) * 60000), "HH:mm") : stopTime[1];
						reply.append((k > 0 ? "@" : "") + (k + 1) + "*" + clock + "*" + stopTime[0]);
					}
				}
				reply.append("\n");
			}
		} else if ("1".equals(query.get("gettripid")) && query.get("routeid") != null) {
			for (int i = 0; i < trips.length(); i++)
				if (trips.getJSONObject(i).getString("route_id").equals(query.get("routeid").substring(3)))
					reply.append(trips.getJSONObject(i).getString("trip_id") + "," + trips.getJSONObject(i).getInt("direction_id") + "\n");
		} else {
			OutsideServer.reply(exchange, 400, "text/plain", "routeid and gettripid, or gettripid=stoptimes and tripid".getBytes("UTF-8"));
			return;
		}
		OutsideServer.reply(exchange, 200, "text/plain; charset=UTF-8", reply.toString().getBytes("UTF-8"));
	}
}
