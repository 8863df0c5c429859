package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for the Taiwan transport API's metro network paths Rail/Metro/{Station, StationOfLine, S2STravelTime,
 * Route, Line}/{Operator}: the stations and lines of the operator asked for, from stubs/data/tools17/metro.csv
 * (one station a line, in each line's order, with the run time to the next station and the stop time), as the
 * API's JSON arrays. $top cuts the list.
 */
public class MetroApi implements HttpHandler {

	File network;

	public MetroApi(File data) {
		network = new File(data, "tools17/metro.csv");
	}

	public void handle(HttpExchange exchange) throws IOException {
		String[] path = TransportApi.apiPath(exchange).split("/");
		String kind = path[2];
		String operator = path[path.length - 1];
		HashMap<String, String> query = OutsideServer.query(exchange);
		int top = query.containsKey("$top") ? Integer.parseInt(query.get("$top")) : Integer.MAX_VALUE;

		// the operator's lines, each the list of its stations' columns
		ArrayList<String> lineIds = new ArrayList<String>();
		HashMap<String, ArrayList<String[]>> lines = new HashMap<String, ArrayList<String[]>>();
		for (String row : Files.readAllLines(network.toPath(), StandardCharsets.UTF_8)) {
			String[] f = row.split(",", -1);
			if (row.startsWith("#") || f.length < 11 || !f[0].equals(operator))
				continue;
			if (!lines.containsKey(f[1])) {
				lineIds.add(f[1]);
				lines.put(f[1], new ArrayList<String[]>());
			}
			lines.get(f[1]).add(f);
		}

		JSONArray reply = new JSONArray();
		HashSet<String> seen = new HashSet<String>();
		for (String lineId : lineIds) {
			ArrayList<String[]> stations = lines.get(lineId);
			String[] first = stations.get(0);
			JSONObject lineName = name(first[2], first[3]);
			if (kind.equals("Station")) {
				for (String[] s : stations)
					if (seen.add(s[4]))
						reply.put(new JSONObject().put("StationUID", operator + "-" + s[4]).put("StationID", s[4]).put("StationName", name(s[5], s[6]))
								.put("StationPosition", new JSONObject().put("PositionLat", Double.parseDouble(s[7])).put("PositionLon", Double.parseDouble(s[8]))));
			} else if (kind.equals("StationOfLine")) {
				JSONArray list = new JSONArray();
				for (int i = 0; i < stations.size(); i++)
					list.put(new JSONObject().put("Sequence", i + 1).put("StationID", stations.get(i)[4]).put("StationName", name(stations.get(i)[5], stations.get(i)[6])));
				reply.put(new JSONObject().put("LineNo", lineId).put("LineID", lineId).put("Stations", list));
			} else if (kind.equals("S2STravelTime")) {
				JSONArray times = new JSONArray();
				for (int i = 0; i + 1 < stations.size(); i++) {
					String[] from = stations.get(i), to = stations.get(i + 1);
					times.put(new JSONObject().put("Sequence", i + 1).put("FromStationID", from[4]).put("FromStationName", name(from[5], from[6]))
							.put("ToStationID", to[4]).put("ToStationName", name(to[5], to[6])).put("RunTime", Integer.parseInt(from[9]))
							.put("StopTime", from[10].isEmpty() ? 0 : Integer.parseInt(from[10])));
				}
				reply.put(new JSONObject().put("LineNo", lineId).put("LineID", lineId).put("RouteID", lineId).put("TravelTimes", times));
			} else if (kind.equals("Route")) {
				reply.put(new JSONObject().put("RouteID", lineId).put("LineID", lineId).put("OperatorID", operator).put("RouteName", lineName));
			} else if (kind.equals("Line")) {
				reply.put(new JSONObject().put("LineNo", lineId).put("LineID", lineId).put("LineName", lineName));
			}
		}
		JSONArray cut = new JSONArray();
		for (int i = 0; i < reply.length() && i < top; i++)
			cut.put(reply.get(i));
		OutsideServer.reply(exchange, 200, "application/json; charset=UTF-8", cut.toString().getBytes("UTF-8"));
	}

	static JSONObject name(String zh, String en) {
		return new JSONObject().put("Zh_tw", zh).put("En", en);
	}
}
