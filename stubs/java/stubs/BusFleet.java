package stubs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for the Taiwan transport API's Bus/Vehicle and Bus/Operator (City/{City} or InterCity): the city's buses
 * of stubs/data/eta/buses.txt with their VehicleType (its "vehicle,<plate>,<type>" lines, 0 when not listed), and
 * the operators named by the served city DBs' routes of the city (their company, Chinese and English), in the
 * order met, numbered per city.
 * As Bus/StopOfRoute it answers, for the routes of the city ("RouteID eq '...'" of $filter, or all), each route and
 * direction of the served city DBs with its operator and its stops in order (StopID, StationID = the stop location,
 * StopName, StopSequence, StopPosition).
 */
public class BusFleet implements HttpHandler {

	BusEta eta;

	public BusFleet(File data) {
		eta = new BusEta(data);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String[] path = TransportApi.apiPath(exchange).split("/");
		String prefix = eta.cityPrefix(path.length > 3 && path[2].equals("City") ? path[3] : path.length > 2 ? path[2] : "");
		JSONArray reply = new JSONArray();
		if (prefix != null && path[1].equals("Vehicle")) {
			for (String[] bus : eta.table("bus")) {
				if (!bus[1].startsWith(prefix))
					continue;
				int type = 0;
				for (String[] v : eta.table("vehicle"))
					if (v[1].equals(bus[3]))
						type = Integer.parseInt(v[2]);
				reply.put(new JSONObject().put("PlateNumb", bus[3]).put("VehicleType", type));
			}
		} else if (prefix != null && path[1].equals("StopOfRoute")) {
			HashMap<String, String[]> locations = new HashMap<String, String[]>(), companies = new HashMap<String, String[]>();
			File[] dbs = eta.citydb.listFiles();
			for (int i = 0; dbs != null && i < dbs.length; i++) {
				for (String line : BusEta.lines(new File(dbs[i], "stoplocation")))
					locations.put(line.split(",")[0], line.split(","));
				for (String line : BusEta.lines(new File(dbs[i], "route"))) {
					String[] f = line.split(",");
					companies.put(f[3], new String[] { f[2].contains("##") ? f[2].split("##")[1] : "", f[4].contains("##") ? f[4].split("##")[1] : "" });
				}
			}
			Matcher m = Pattern.compile("RouteID eq '([^']*)'").matcher("" + OutsideServer.query(exchange).get("$filter"));
			String only = m.find() ? prefix + m.group(1) : null;
			HashMap<String, ArrayList<String[]>> directions = eta.directions(prefix);
			for (String key : directions.keySet()) {
				String routeId = key.split(",")[0];
				if (only != null && !only.equals(routeId))
					continue;
				JSONArray stops = new JSONArray();
				for (String[] f : directions.get(key)) {
					String[] loc = locations.get(f[4]);
					stops.put(new JSONObject().put("StopID", f[3].substring(prefix.length())).put("StationID", f[4].substring(prefix.length()))
							.put("StopSequence", Integer.parseInt(f[1])).put("StopName", new JSONObject().put("Zh_tw", loc[2]).put("En", loc[4]))
							.put("StopPosition", new JSONObject().put("PositionLon", Double.parseDouble(loc[1])).put("PositionLat", Double.parseDouble(loc[3]))));
				}
				String[] name = eta.routeNames.get(routeId), company = companies.get(routeId);
				reply.put(new JSONObject().put("RouteID", routeId.substring(prefix.length())).put("Direction", Integer.parseInt(key.split(",")[1]))
						.put("RouteName", new JSONObject().put("Zh_tw", name[0]).put("En", name[1]))
						.put("Operators", new JSONArray().put(new JSONObject().put("OperatorName", new JSONObject()
								.put("Zh_tw", company[0]).put("En", company[1]))))
						.put("Stops", stops));
			}
		} else if (prefix != null) {
			ArrayList<String> names = new ArrayList<String>();
			File[] dbs = eta.citydb.listFiles();
			for (int i = 0; dbs != null && i < dbs.length; i++)
				for (String line : BusEta.lines(new File(dbs[i], "route"))) {
					String[] f = line.split(",");
					if (f.length < 5 || !f[3].startsWith(prefix) || !f[2].contains("##"))
						continue;
					String name = f[2].split("##")[1] + "," + (f[4].contains("##") ? f[4].split("##")[1] : "");
					if (!names.contains(name))
						names.add(name);
				}
			for (int i = 0; i < names.size(); i++)
				reply.put(new JSONObject().put("OperatorID", prefix.toUpperCase() + String.format("%02d", i + 1))
						.put("OperatorName", new JSONObject().put("Zh_tw", names.get(i).split(",", 2)[0]).put("En", names.get(i).split(",", 2)[1])));
		}
		OutsideServer.reply(exchange, 200, "application/json; charset=UTF-8", reply.toString().getBytes("UTF-8"));
	}
}
