package stubs;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for Singapore's LTA DataMall (datamall2.mytransport.sg/ltaodataservice/...), the nearby layers' part:
 * TaxiStands, CarParkAvailabilityv2, Traffic-Imagesv2 (all of them) and BicycleParkingv2 (those within Dist km,
 * default 0.5, of Lat/Long), from stubs/data/nearby/singapore.json, as {"odata.metadata", "value": [...]}.
 * Any AccountKey is taken.
 */
public class LtaNearbyLayers implements HttpHandler {

	File file;

	public LtaNearbyLayers(File data) {
		file = new File(data, "nearby/singapore.json");
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().replaceFirst("^/ltaodataservice/", "");
		JSONObject all = new JSONObject(MakerServer.read(file));
		if (!all.has(path)) {
			OutsideServer.reply(exchange, 404, "application/json", ("{\"fault\":\"No stand-in for " + path + "\"}").getBytes("UTF-8"));
			return;
		}
		JSONArray value = all.getJSONArray(path);
		HashMap<String, String> q = OutsideServer.query(exchange);
		if (path.equals("BicycleParkingv2")) {
			JSONArray near = new JSONArray();
			double lat = Double.parseDouble("" + q.get("Lat")), lng = Double.parseDouble("" + q.get("Long"));
			double dist = q.get("Dist") == null ? 0.5 : Double.parseDouble(q.get("Dist"));
			for (int i = 0; i < value.length(); i++) {
				JSONObject rack = value.getJSONObject(i);
				if (GooglePlaces.distance(lat, lng, rack.getDouble("Latitude"), rack.getDouble("Longitude")) <= dist * 1000)
					near.put(rack);
			}
			value = near;
		}
		// Any $skip is ignored, so every page asked for holds the whole list, unlike DataMall,
		// which gives at most 500 records a call.
		JSONObject reply = new JSONObject().put("odata.metadata", "http://datamall2.mytransport.sg/ltaodataservice/$metadata#" + path).put("value", value);
		OutsideServer.reply(exchange, 200, "application/json; charset=UTF-8", reply.toString().getBytes("UTF-8"));
	}
}
