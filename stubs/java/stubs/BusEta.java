package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for the Taiwan transport API's bus arrival estimates, Bus/EstimatedTimeOfArrival/City/{City}[/{RouteName}]
 * (and .../InterCity): for the routes the $filter names ("RouteID eq '...'" joined by "or"), or the route name in
 * the path, or all the city's routes, one entry per stop and direction with EstimateTime (seconds), StopStatus
 * (0 on time, 1 not departed yet, 3 last bus gone, 4 not in service today), PlateNumb of the bus on its way and
 * UpdateTime = the request time. The stops come from the city DB text the maker's server serves
 * (stubs/data/www/citydb5/<db>/stop, stoplocation, route), the buses from stubs/data/eta/buses.txt; $top and
 * $select are applied. Any key or signature is taken.
 * As Bus/RealTimeNearStop (nearStop true) it answers, from the same buses, one entry per bus on its way: the stop it
 * is at or leaving (StopID, StopSequence, A2EventType 1 at the stop / 0 leaving it), PlateNumb, Direction.
 */
public class BusEta implements HttpHandler {

	static final TimeZone TAIPEI = TimeZone.getTimeZone("Asia/Taipei");

	File citydb;
	File buses;
	boolean nearStop;

	public BusEta(File data) {
		this(data, false);
	}

	public BusEta(File data, boolean nearStop) {
		citydb = new File(data, "www/citydb5");
		buses = new File(data, "eta/buses.txt");
		this.nearStop = nearStop;
	}

	public void handle(HttpExchange exchange) throws IOException {
		String[] path = TransportApi.apiPath(exchange).split("/");
		HashMap<String, String> query = OutsideServer.query(exchange);
		String city = path.length > 3 && path[2].equals("City") ? path[3] : path.length > 2 ? path[2] : "";
		String routeName = path.length > 4 && path[2].equals("City") ? path[4] : null;
		HashSet<String> routeIds = new HashSet<String>();
		Matcher m = Pattern.compile("RouteID eq '([^']*)'").matcher("" + query.get("$filter"));
		while (m.find())
			routeIds.add(m.group(1));
		String prefix = cityPrefix(city);
		JSONArray reply = new JSONArray();
		if (prefix != null) {
			int top = query.containsKey("$top") ? Integer.parseInt(query.get("$top")) : Integer.MAX_VALUE;
			String[] select = query.containsKey("$select") ? query.get("$select").split(",") : null;
			for (JSONObject entry : nearStop ? positions(prefix, new Date()) : estimates(prefix, new Date())) {
				if (!routeIds.isEmpty() && !routeIds.contains(entry.getString("RouteID")))
					continue;
				if (routeName != null && !(entry.has("RouteName") && routeName.equals(entry.getJSONObject("RouteName").getString("Zh_tw"))))
					continue;
				if (reply.length() >= top)
					break;
				if (select != null) {
					JSONObject selected = new JSONObject();
					for (String key : select)
						if (entry.has(key))
							selected.put(key, entry.get(key));
					entry = selected;
				}
				reply.put(entry);
			}
		}
		OutsideServer.reply(exchange, 200, "application/json; charset=UTF-8", reply.toString().getBytes("UTF-8"));
	}

	// the city DB prefix ("tpe") of a transport API city name ("Taipei"), from the buses table
	String cityPrefix(String city) throws IOException {
		for (String[] line : table("city"))
			if (line[1].equals(city))
				return line[2];
		return null;
	}

	ArrayList<String[]> table(String kind) throws IOException {
		ArrayList<String[]> lines = new ArrayList<String[]>();
		for (String line : Files.readAllLines(buses.toPath(), java.nio.charset.StandardCharsets.UTF_8))
			if (line.startsWith(kind + ","))
				lines.add(line.split(","));
		return lines;
	}

	HashMap<String, String[]> stopNames = new HashMap<String, String[]>();
	HashMap<String, String[]> routeNames = new HashMap<String, String[]>();

	// the stops of each route and direction ("routeId,direction") of the city DBs whose route ids start with prefix,
	// in their order; the stop and route names on the side
	synchronized HashMap<String, ArrayList<String[]>> directions(String prefix) throws IOException {
		ArrayList<String[]> stops = new ArrayList<String[]>();
		File[] dbs = citydb.listFiles();
		for (int i = 0; dbs != null && i < dbs.length; i++) {
			if (!new File(dbs[i], "stop").isFile())
				continue;
			for (String line : lines(new File(dbs[i], "stoplocation"))) {
				String[] f = line.split(",");
				stopNames.put(f[0], new String[] { f[2], f[4] });
			}
			for (String line : lines(new File(dbs[i], "route"))) {
				String[] f = line.split(",");
				routeNames.put(f[3], new String[] { f[2].split("##")[0], f[4].split("##")[0] });
			}
			for (String line : lines(new File(dbs[i], "stop"))) {
				String[] f = line.split(",");
				if (f.length > 4 && f[2].startsWith(prefix))
					stops.add(f);
			}
		}
		// the stops of each route and direction in their order
		HashMap<String, ArrayList<String[]>> directions = new HashMap<String, ArrayList<String[]>>();
		for (String[] f : stops) {
			ArrayList<String[]> list = directions.get(f[2] + "," + f[0]);
			if (list == null)
				directions.put(f[2] + "," + f[0], list = new ArrayList<String[]>());
			int i = 0;
			while (i < list.size() && Integer.parseInt(list.get(i)[1]) <= Integer.parseInt(f[1]))
				i++;
			list.add(i, f);
		}
		return directions;
	}

	static int secondOfDay(Date now) {
		Calendar taipei = Calendar.getInstance(TAIPEI);
		taipei.setTime(now);
		return taipei.get(Calendar.HOUR_OF_DAY) * 3600 + taipei.get(Calendar.MINUTE) * 60 + taipei.get(Calendar.SECOND);
	}

	// the time now as the transport API gives it: Taipei's clock, with its offset
	static String updateTime(Date now) {
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
		iso.setTimeZone(TAIPEI);
		return iso.format(now);
	}

	// every stop of every route of the city, with its estimate at the time now
	public ArrayList<JSONObject> estimates(String prefix, Date now) throws IOException {
		HashMap<String, ArrayList<String[]>> directions = directions(prefix);
		int second = secondOfDay(now);
		String updateTime = updateTime(now);
		ArrayList<String[]> busTable = table("bus");
		ArrayList<JSONObject> entries = new ArrayList<JSONObject>();
		for (String key : directions.keySet()) {
			ArrayList<String[]> list = directions.get(key);
			String routeId = key.split(",")[0];
			String direction = key.split(",")[1];
			for (int k = 0; k < list.size(); k++) {
				String[] f = list.get(k);
				int best = -1;
				String plate = "";
				boolean anyBus = false;
				boolean beforeFirst = false;
				for (String[] bus : busTable) {
					if (!bus[1].equals(routeId) || !bus[2].equals(direction))
						continue;
					anyBus = true;
					int first = minutes(bus[4]) * 60, last = minutes(bus[5]) * 60, step = Integer.parseInt(bus[6]) * 60;
					int trip = list.size() * step;
					if (second < first) {
						beforeFirst = true;
						continue;
					}
					// the trip that reaches stop k next, at or after now
					int start = first + Math.max(0, (second - first - k * step + trip - 1) / trip) * trip;
					if (start > last)
						continue;
					int eta = start + k * step - second;
					if (best == -1 || eta < best) {
						best = eta;
						plate = start <= second ? bus[3] : "";
					}
				}
				String stopId = f[3].startsWith(prefix) ? f[3].substring(prefix.length()) : f[3];
				JSONObject entry = new JSONObject();
				entry.put("PlateNumb", plate);
				entry.put("StopUID", prefix.toUpperCase() + stopId);
				entry.put("StopID", stopId);
				String[] stopName = stopNames.get(f[4]);
				if (stopName != null)
					entry.put("StopName", new JSONObject().put("Zh_tw", stopName[0]).put("En", stopName[1]));
				entry.put("RouteUID", routeId.toUpperCase());
				entry.put("RouteID", routeId.substring(prefix.length()));
				String[] routeName = routeNames.get(routeId);
				if (routeName != null)
					entry.put("RouteName", new JSONObject().put("Zh_tw", routeName[0]).put("En", routeName[1]));
				entry.put("SubRouteID", routeId.substring(prefix.length()));
				entry.put("Direction", Integer.parseInt(direction));
				entry.put("StopSequence", Integer.parseInt(f[1]));
				if (best >= 0) {
					entry.put("EstimateTime", best);
					entry.put("StopStatus", 0);
				} else
					entry.put("StopStatus", !anyBus ? 4 : beforeFirst ? 1 : 3);
				entry.put("UpdateTime", updateTime);
				entries.add(entry);
			}
		}
		return entries;
	}

	// every bus on its way, at the stop it has reached last (at it for the first half of the way to the next)
	ArrayList<JSONObject> positions(String prefix, Date now) throws IOException {
		HashMap<String, ArrayList<String[]>> directions = directions(prefix);
		int second = secondOfDay(now);
		String updateTime = updateTime(now);
		ArrayList<JSONObject> entries = new ArrayList<JSONObject>();
		for (String[] bus : table("bus")) {
			ArrayList<String[]> list = directions.get(bus[1] + "," + bus[2]);
			if (list == null || list.size() == 0 || !bus[1].startsWith(prefix))
				continue;
			int first = minutes(bus[4]) * 60, last = minutes(bus[5]) * 60, step = Integer.parseInt(bus[6]) * 60;
			int trip = list.size() * step;
			int start = first + Math.max(0, second - first) / trip * trip;
			if (second < first || start > last)
				continue;
			int k = (second - start) / step;
			String[] f = list.get(k);
			JSONObject entry = new JSONObject();
			entry.put("PlateNumb", bus[3]);
			entry.put("RouteUID", bus[1].toUpperCase());
			entry.put("RouteID", bus[1].substring(prefix.length()));
			String[] routeName = routeNames.get(bus[1]);
			if (routeName != null)
				entry.put("RouteName", new JSONObject().put("Zh_tw", routeName[0]).put("En", routeName[1]));
			entry.put("SubRouteID", bus[1].substring(prefix.length()));
			entry.put("Direction", Integer.parseInt(bus[2]));
			entry.put("StopUID", f[3].toUpperCase());
			entry.put("StopID", f[3].substring(prefix.length()));
			entry.put("StopSequence", Integer.parseInt(f[1]));
			entry.put("DutyStatus", 1);
			entry.put("BusStatus", 0);
			entry.put("A2EventType", (second - start) % step < step / 2 ? 1 : 0);
			entry.put("GPSTime", updateTime);
			entry.put("UpdateTime", updateTime);
			entries.add(entry);
		}
		return entries;
	}

	static int minutes(String hhmm) {
		return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3, 5));
	}

	static ArrayList<String> lines(File file) throws IOException {
		ArrayList<String> lines = new ArrayList<String>();
		if (file.isFile())
			for (String line : Files.readAllLines(file.toPath(), java.nio.charset.StandardCharsets.UTF_8))
				if (!line.trim().isEmpty())
					lines.add(line);
		return lines;
	}
}
