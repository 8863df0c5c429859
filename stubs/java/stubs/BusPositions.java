package stubs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for the Taiwan transport API's real-time bus data, Bus/RealTimeByFrequency (each bus's position) and
 * Bus/RealTimeNearStop (the stop each bus is at), City/{City} or InterCity, all routes or the one the $filter names:
 * the buses of stubs/data/eta/buses.txt where their trips put them now (the stop they last reached, from the served
 * city DB's stops and stop locations), as the ETA stand-in (BusEta) times them.
 */
public class BusPositions implements HttpHandler {

	BusEta eta;

	public BusPositions(File data) {
		eta = new BusEta(data);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String[] path = TransportApi.apiPath(exchange).split("/");
		HashMap<String, String> query = OutsideServer.query(exchange);
		boolean nearStop = path[1].equals("RealTimeNearStop");
		String prefix = eta.cityPrefix(path.length > 3 && path[2].equals("City") ? path[3] : path.length > 2 ? path[2] : "");
		Matcher m = Pattern.compile("RouteID eq '([^']*)'").matcher("" + query.get("$filter"));
		String onlyRoute = m.find() ? prefix + m.group(1) : null;
		JSONArray reply = new JSONArray();
		if (prefix != null) {
			HashMap<String, double[]> locations = new HashMap<String, double[]>();
			HashMap<String, ArrayList<String[]>> directions = new HashMap<String, ArrayList<String[]>>();
			File[] dbs = eta.citydb.listFiles();
			for (int i = 0; dbs != null && i < dbs.length; i++) {
				for (String line : BusEta.lines(new File(dbs[i], "stoplocation"))) {
					String[] f = line.split(",");
					locations.put(f[0], new double[] { Double.parseDouble(f[3]), Double.parseDouble(f[1]) });
				}
				for (String line : BusEta.lines(new File(dbs[i], "stop"))) {
					String[] f = line.split(",");
					if (f.length > 4 && f[2].startsWith(prefix))
						directions.computeIfAbsent(f[2] + "," + f[0], k -> new ArrayList<String[]>()).add(f);
				}
			}
			Calendar taipei = Calendar.getInstance(BusEta.TAIPEI);
			int second = taipei.get(Calendar.HOUR_OF_DAY) * 3600 + taipei.get(Calendar.MINUTE) * 60 + taipei.get(Calendar.SECOND);
			for (String[] bus : eta.table("bus")) {
				ArrayList<String[]> stops = directions.get(bus[1] + "," + bus[2]);
				if (stops == null || onlyRoute != null && !onlyRoute.equals(bus[1]))
					continue;
				stops.sort((a, b) -> Integer.parseInt(a[1]) - Integer.parseInt(b[1]));
				int first = BusEta.minutes(bus[4]) * 60, last = BusEta.minutes(bus[5]) * 60, step = Integer.parseInt(bus[6]) * 60, trip = stops.size() * step;
				if (second < first)
					continue;
				int start = first + (second - first) / trip * trip;
				if (start > last)
					continue;
				String[] stop = stops.get(Math.min(stops.size() - 1, (second - start) / step));
				JSONObject entry = new JSONObject().put("PlateNumb", bus[3]).put("RouteID", bus[1].substring(prefix.length())).put("Direction", Integer.parseInt(bus[2]))
						.put("GPSTime", new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new java.util.Date()));
				if (nearStop)
					entry.put("StopID", stop[3].substring(prefix.length())).put("StopSequence", Integer.parseInt(stop[1])).put("A2EventType", 1);
				else {
					double[] at = locations.get(stop[4]);
					if (at == null)
						continue;
					entry.put("BusPosition", new JSONObject().put("PositionLat", at[0]).put("PositionLon", at[1])).put("Speed", 0).put("Azimuth", 0);
				}
				reply.put(entry);
			}
		}
		OutsideServer.reply(exchange, 200, "application/json; charset=UTF-8", reply.toString().getBytes("UTF-8"));
	}
}
