package stubs;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for the Taiwan transport API's public-bike availability, Bike/Availability/{City}: the stations of the
 * city asked for in stubs/data/nearby/bikeavailability.csv (TDX city, StationID, AvailableRentBikes,
 * AvailableReturnBikes, ServiceAvailable), as the JSON array the API sends.
 */
public class BikeAvailability implements HttpHandler {

	File table;

	public BikeAvailability(File data) {
		table = new File(data, "nearby/bikeavailability.csv");
	}

	public void handle(HttpExchange exchange) throws IOException {
		String[] parts = TransportApi.apiPath(exchange).split("/");
		String city = parts.length > 2 ? parts[2] : "";
		JSONArray stations = new JSONArray();
		for (String line : MakerServer.read(table).split("\n")) {
			String[] f = line.trim().split(",");
			if (line.startsWith("#") || f.length != 5 || !f[0].equals(city))
				continue;
			stations.put(new JSONObject().put("StationID", f[1]).put("AvailableRentBikes", Integer.parseInt(f[2]))
					.put("AvailableReturnBikes", Integer.parseInt(f[3])).put("ServiceAvailable", Integer.parseInt(f[4])));
		}
		OutsideServer.reply(exchange, 200, "application/json; charset=UTF-8", stations.toString().getBytes("UTF-8"));
	}
}
