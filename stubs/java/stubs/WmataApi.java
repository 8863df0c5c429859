package stubs;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for Washington's WMATA bus API (api.wmata.com, any api_key header): NextBusService jPredictions of a
 * stop (the arrivals still to come, in whole minutes) and Bus.svc jBusPositions of a route, from
 * stubs/data/cities/washington.json; and the Metrorail StationPrediction.svc GetPrediction of a station ("Min" as
 * the API gives it: ARR, BRD or minutes) and Rail.svc jStations of a line, from its "trains" and "stations".
 */
public class WmataApi implements HttpHandler {

	File data;

	public WmataApi(File data) {
		this.data = data;
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		HashMap<String, String> query = OutsideServer.query(exchange);
		CityData city = new CityData(data, "washington", "America/New_York");
		JSONObject reply = new JSONObject();
		if (path.startsWith("/NextBusService.svc/json/jPredictions")) {
			JSONArray predictions = new JSONArray();
			for (JSONObject a : city.arrivals("stop", query.get("StopID"), null, null))
				if (a.getDouble("minutes") >= 0)
					predictions.put(new JSONObject().put("RouteID", a.getString("route")).put("DirectionNum", a.getString("dir"))
							.put("DirectionText", a.getString("dirText")).put("Minutes", (int) a.getDouble("minutes"))
							.put("VehicleID", a.getString("vehicle")).put("TripID", a.getString("trip")));
			reply.put("Predictions", predictions).put("StopName", "" + query.get("StopID"));
		} else if (path.startsWith("/Bus.svc/json/jBusPositions")) {
			JSONArray positions = new JSONArray();
			for (JSONObject v : city.vehicles("route", query.get("RouteID")))
				positions.put(new JSONObject().put("VehicleID", v.getString("vid")).put("RouteID", v.getString("route"))
						.put("DirectionNum", Integer.parseInt(v.getString("dir"))).put("Lat", v.getDouble("lat")).put("Lon", v.getDouble("lon"))
						.put("DateTime", city.format(System.currentTimeMillis(), "yyyy-MM-dd'T'HH:mm:ss")));
			reply.put("BusPositions", positions);
		} else if (path.startsWith("/StationPrediction.svc/json/GetPrediction/")) {
			JSONArray trains = new JSONArray();
			JSONArray all = city.json().getJSONArray("trains");
			for (String station : path.replaceFirst("^.*/", "").split(","))
				for (int i = 0; i < all.length(); i++) {
					JSONObject t = all.getJSONObject(i);
					double minutes = t.getDouble("minutes");
					if (t.getString("station").equals(station) && minutes >= -1)
						trains.put(new JSONObject().put("Car", t.getString("cars")).put("Destination", t.getString("destination")).put("DestinationName", t.getString("destination"))
								.put("Group", t.getString("group")).put("Line", t.getString("line")).put("LocationCode", station)
								.put("Min", minutes < 0 ? "BRD" : minutes < 1 ? "ARR" : "" + (int) minutes));
				}
			reply.put("Trains", trains);
		} else if (path.startsWith("/Rail.svc/json/jStations")) {
			JSONArray stations = new JSONArray();
			JSONArray all = city.json().getJSONArray("stations");
			for (int i = 0; i < all.length(); i++)
				if (all.getJSONObject(i).getString("LineCode1").equals(query.get("LineCode")))
					stations.put(all.getJSONObject(i));
			reply.put("Stations", stations);
		} else {
			OutsideServer.reply(exchange, 404, "application/json", "{\"statusCode\":404,\"message\":\"Resource not found\"}".getBytes("UTF-8"));
			return;
		}
		OutsideServer.reply(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes("UTF-8"));
	}
}
