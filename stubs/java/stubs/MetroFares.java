package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for the metro fare services the fare tools read, from the stations and fare rule of
 * stubs/data/tools/metrofares.json:
 * - Taipei Metro's ticket API (web.metro.taipei, POST /apis/metrostationapi/ticketroutetimesinglestationinfo with
 *   {"StartSID": station id, "Lang": "tw"}): the fares and travel times from that station to every station of every
 *   line (StartStationName, EndStationName, EndStationLabel = the line, EndLine = its code, DeductedFare, Discount60, Discount40, TravelTime);
 * - the Taiwan transport API's Rail/Metro/ODFare/{KRTC|TYMC|KLRT|TMRT}: every origin-destination pair with its Fares
 *   (TicketType 1 single ticket and 3 e-ticket, FareClass 1 adult and 4 senior), TravelTime and, for TYMC, a
 *   TrainType 1 (all trains) row and a TrainType 2 (express) row between express stops.
 */
public class MetroFares implements HttpHandler {

	File data;

	public MetroFares(File data) {
		this.data = new File(data, "tools/metrofares.json");
	}

	public void handle(HttpExchange exchange) throws IOException {
		JSONObject metros = new JSONObject(MakerServer.read(data));
		JSONObject rule = metros.getJSONObject("rule");
		JSONArray reply = new JSONArray();
		if (exchange.getRequestURI().getPath().contains("/apis/metrostationapi/")) {
			String start = new JSONObject(body(exchange.getRequestBody())).getString("StartSID");
			JSONArray lines = metros.getJSONArray("TRTC");
			JSONArray from = null;
			for (int i = 0; i < lines.length(); i++)
				for (Object s : items(lines.getJSONObject(i).getJSONArray("stations")))
					if (((JSONArray) s).getString(0).equals(start))
						from = (JSONArray) s;
			if (from == null) {
				OutsideServer.reply(exchange, 200, "application/json; charset=UTF-8", "[]".getBytes("UTF-8"));
				return;
			}
			for (int i = 0; i < lines.length(); i++)
				for (Object s : items(lines.getJSONObject(i).getJSONArray("stations"))) {
					JSONArray to = (JSONArray) s;
					double km = km(rule, from, to);
					int fare = fare(rule, km);
					reply.put(new JSONObject().put("StartStationName", from.getString(1)).put("EndStationName", to.getString(1))
							.put("EndStationLabel", lines.getJSONObject(i).getString("label")).put("EndLine", lines.getJSONObject(i).optString("line")).put("DeductedFare", fare)
							.put("Discount60", Math.round(fare * 0.6)).put("Discount40", Math.round(fare * 0.4)).put("TravelTime", minutes(rule, km)));
				}
		} else {
			String operator = TransportApi.apiPath(exchange).replaceFirst("^Rail/Metro/ODFare/", "").replaceFirst("/.*", "");
			JSONObject metro = metros.optJSONObject(operator);
			if (metro == null) {
				OutsideServer.reply(exchange, 404, "application/json", ("{\"Message\":\"no operator " + operator + "\"}").getBytes("UTF-8"));
				return;
			}
			JSONArray stations = metro.getJSONArray("stations");
			ArrayList<Object> express = metro.has("express") ? items(metro.getJSONArray("express")) : null;
			for (int i = 0; i < stations.length(); i++)
				for (int j = 0; j < stations.length(); j++) {
					JSONArray from = stations.getJSONArray(i), to = stations.getJSONArray(j);
					double km = km(rule, from, to);
					for (int trainType = 1; trainType <= (express != null && express.contains(from.get(0)) && express.contains(to.get(0)) ? 2 : 1); trainType++) {
						int fare = fare(rule, km);
						JSONObject od = new JSONObject().put("OriginStationID", from.getString(0)).put("OriginStationName", new JSONObject().put("Zh_tw", from.getString(1)))
								.put("DestinationStationID", to.getString(0)).put("DestinationStationName", new JSONObject().put("Zh_tw", to.getString(1)))
								.put("TravelTime", trainType == 2 ? minutes(rule, km) * 2 / 3 : minutes(rule, km));
						if (express != null)
							od.put("TrainType", trainType);
						JSONArray fares = new JSONArray();
						fares.put(new JSONObject().put("TicketType", 1).put("FareClass", 1).put("Price", fare));
						fares.put(new JSONObject().put("TicketType", 3).put("FareClass", 1).put("Price", fare - fare / 10));
						fares.put(new JSONObject().put("TicketType", 1).put("FareClass", 4).put("Price", (fare + 1) / 2));
						reply.put(od.put("Fares", fares));
					}
				}
		}
		OutsideServer.reply(exchange, 200, "application/json; charset=UTF-8", reply.toString().getBytes("UTF-8"));
	}

	// the items of an array, one by one: the Android copy of org.json, which the stand-ins run on when an app test
	// starts them, has no Iterable JSONArray and no toList()
	static ArrayList<Object> items(JSONArray array) {
		ArrayList<Object> items = new ArrayList<Object>();
		for (int i = 0; i < array.length(); i++)
			items.add(array.get(i));
		return items;
	}

	// track distance between two stations [id, name, lat, lng]
	static double km(JSONObject rule, JSONArray from, JSONArray to) {
		double lat1 = Math.toRadians(from.getDouble(2)), lat2 = Math.toRadians(to.getDouble(2));
		double dLat = lat2 - lat1, dLng = Math.toRadians(to.getDouble(3) - from.getDouble(3));
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * rule.getDouble("trackFactor");
	}

	static int fare(JSONObject rule, double km) {
		int steps = (int) Math.ceil(Math.max(0, km - rule.getDouble("baseKm")) / rule.getDouble("stepKm"));
		return Math.min(rule.getInt("maxFare"), rule.getInt("baseFare") + steps * rule.getInt("stepFare"));
	}

	static int minutes(JSONObject rule, double km) {
		return km == 0 ? 0 : Math.max(2, (int) Math.round(km * rule.getDouble("minutesPerKm")));
	}

	static String body(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0)
			bytes.write(buffer, 0, n);
		return new String(bytes.toByteArray(), "UTF-8");
	}
}
