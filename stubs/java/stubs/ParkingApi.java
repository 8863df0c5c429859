package stubs;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for the Taiwan transport API's off-street parking: Parking/OffStreet/CarPark/City/{City} (the lots)
 * and Parking/OffStreet/ParkingAvailability/City/{City} (their spaces), for the lots of the city asked for in
 * stubs/data/nearby/parking.csv, as the API's JSON.
 */
public class ParkingApi implements HttpHandler {

	File table;

	public ParkingApi(File data) {
		table = new File(data, "nearby/parking.csv");
	}

	public void handle(HttpExchange exchange) throws IOException {
		String[] path = TransportApi.apiPath(exchange).split("/");
		String city = path[path.length - 1];
		boolean availability = path[2].equals("ParkingAvailability");
		JSONArray lots = new JSONArray();
		for (String line : MakerServer.read(table).split("\n")) {
			String[] f = line.trim().split(",", -1);
			if (line.startsWith("#") || f.length != 10 || !f[0].equals(city))
				continue;
			JSONObject lot = new JSONObject().put("CarParkID", f[1]).put("CarParkName", new JSONObject().put("Zh_tw", f[2]));
			if (availability)
				lot.put("TotalSpaces", Integer.parseInt(f[8])).put("AvailableSpaces", Integer.parseInt(f[9])).put("ServiceStatus", 1);
			else
				lot.put("Address", f[3]).put("CarParkPosition", new JSONObject().put("PositionLat", Double.parseDouble(f[4])).put("PositionLon", Double.parseDouble(f[5])))
						.put("FareDescription", f[6]).put("Telephone", f[7]);
			lots.put(lot);
		}
		JSONObject reply = new JSONObject().put("UpdateTime", "2025-03-01T12:00:00+08:00").put(availability ? "ParkingAvailabilities" : "CarParks", lots);
		OutsideServer.reply(exchange, 200, "application/json; charset=UTF-8", reply.toString().getBytes("UTF-8"));
	}
}
