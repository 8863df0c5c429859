package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for the Taiwan transport API's public-bike paths, Bike/Station/{City} and Bike/Availability/{City}
 * (also .../City/{City}): the stations of the city asked for, from stubs/data/tools17/bike.csv, as the API's
 * JSON array; a station whose availability columns are empty is left out of the availability reply, as one
 * that reports none. $top cuts the list.
 */
public class BikeApi implements HttpHandler {

	File stations;

	public BikeApi(File data) {
		stations = new File(data, "tools17/bike.csv");
	}

	public void handle(HttpExchange exchange) throws IOException {
		String[] path = TransportApi.apiPath(exchange).split("/");
		String city = path[path.length - 1];
		boolean availability = path[1].equals("Availability");
		HashMap<String, String> query = OutsideServer.query(exchange);
		int top = query.containsKey("$top") ? Integer.parseInt(query.get("$top")) : Integer.MAX_VALUE;
		JSONArray reply = new JSONArray();
		for (String line : Files.readAllLines(stations.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split(",", -1);
			if (line.startsWith("#") || f.length < 10 || !f[0].equals(city) || reply.length() >= top)
				continue;
			JSONObject station = new JSONObject().put("StationUID", city + f[1]).put("StationID", f[1]);
			if (availability) {
				if (f[7].isEmpty())
					continue;
				station.put("ServiceAvailable", Integer.parseInt(f[7])).put("AvailableRentBikes", Integer.parseInt(f[8]))
						.put("AvailableReturnBikes", Integer.parseInt(f[9]));
			} else {
				station.put("StationName", new JSONObject().put("Zh_tw", f[2]));
				if (!f[3].isEmpty())
					station.put("StationAddress", new JSONObject().put("Zh_tw", f[3]));
				station.put("StationPosition", new JSONObject().put("PositionLat", Double.parseDouble(f[4])).put("PositionLon", Double.parseDouble(f[5])));
				station.put("BikesCapacity", Integer.parseInt(f[6]));
			}
			reply.put(station);
		}
		OutsideServer.reply(exchange, 200, "application/json; charset=UTF-8", reply.toString().getBytes("UTF-8"));
	}
}
