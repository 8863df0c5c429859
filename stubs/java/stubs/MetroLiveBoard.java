package stubs;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for the Taiwan transport API's metro live boards, Rail/Metro/LiveBoard/{Operator}: the trains due at each
 * station of the operator (StationID, DestinationStationID, EstimateTime in whole minutes), from the arrivals of
 * stubs/data/cities/liveboard.json ("operator", "stop", "destination", minutes from now); trains gone are left out.
 */
public class MetroLiveBoard implements HttpHandler {

	CityData city;

	public MetroLiveBoard(File data) {
		try {
			city = new CityData(data, "liveboard", "Asia/Taipei");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void handle(HttpExchange exchange) throws IOException {
		String[] path = TransportApi.apiPath(exchange).split("/");
		JSONArray reply = new JSONArray();
		for (JSONObject a : city.arrivals("operator", path[path.length - 1], null, null))
			if (a.getDouble("minutes") >= 0)
				reply.put(new JSONObject().put("LineID", a.getString("line")).put("StationID", a.getString("stop")).put("DestinationStationID", a.getString("destination"))
						.put("EstimateTime", (int) Math.round(a.getDouble("minutes"))).put("UpdateTime", city.format(System.currentTimeMillis(), "yyyy-MM-dd'T'HH:mm:ssXXX")));
		OutsideServer.reply(exchange, 200, "application/json; charset=UTF-8", reply.toString().getBytes("UTF-8"));
	}
}
