package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for Hong Kong's transport open data that IdMapBuilder reads:
 * - static.data.gov.hk /td/pt-headway-tc/stops.txt: the headway data set's stop list (a header, then
 *   id,"[CTB+NWFB] name/name",lat,lng), made from stubs/data/tools17/hk-headway-stops.csv;
 * - rt.data.gov.hk /v1/transport/citybus-nwfb/route-stop/{company}/{route}/{inbound|outbound} and /stop/{id}: the
 *   Citybus/NWFB API's {"data": ...} replies, made from stubs/data/tools17/hk-citybus.csv.
 * Other paths of these hosts go to the stand-in registered for the host before this one, if any.
 */
public class HkTransportData implements HttpHandler {

	File headway;
	File citybus;
	HttpHandler other;

	public HkTransportData(File data, HttpHandler other) {
		headway = new File(data, "tools17/hk-headway-stops.csv");
		citybus = new File(data, "tools17/hk-citybus.csv");
		this.other = other;
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String api = "/v1/transport/citybus-nwfb/";
		String stamp = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new java.util.Date());
		if (path.equals("/td/pt-headway-tc/stops.txt")) {
			StringBuilder stops = new StringBuilder("stop_id,stop_name,stop_lat,stop_lon\r\n");
			for (String[] f : rows(headway))
				stops.append(f[0]).append(",\"[").append(f[1]).append("] ").append(f[2]).append("\",").append(f[3]).append(",").append(f[4]).append("\r\n");
			OutsideServer.reply(exchange, 200, "text/plain; charset=UTF-8", stops.toString().getBytes("UTF-8"));
		} else if (path.startsWith(api + "route-stop/")) {
			String[] p = path.substring(api.length()).split("/");
			JSONArray stops = new JSONArray();
			for (String[] f : rows(citybus))
				if (f[0].equals("route") && p.length == 4 && f[1].equalsIgnoreCase(p[1]) && f[2].equals(p[2]) && f[3].equals(p[3])) {
					String[] ids = f[4].split(" ");
					for (int i = 0; i < ids.length; i++)
						stops.put(new JSONObject().put("co", f[1]).put("route", f[2]).put("dir", p[3].equals("outbound") ? "O" : "I").put("seq", i + 1)
								.put("stop", ids[i]).put("data_timestamp", stamp));
				}
			reply(exchange, "RouteStopList", stops, stamp);
		} else if (path.startsWith(api + "stop/")) {
			String id = path.substring((api + "stop/").length());
			JSONObject stop = new JSONObject();
			for (String[] f : rows(citybus))
				if (f[0].equals("stop") && f[1].equals(id))
					stop.put("stop", f[1]).put("name_tc", f[2]).put("name_en", f[3]).put("lat", f[4]).put("long", f[5]).put("data_timestamp", stamp);
			reply(exchange, "Stop", stop, stamp);
		} else if (other != null) {
			other.handle(exchange);
		} else {
			OutsideServer.reply(exchange, 404, "text/plain", ("No data at " + path).getBytes("UTF-8"));
		}
	}

	static void reply(HttpExchange exchange, String type, Object data, String stamp) throws IOException {
		JSONObject reply = new JSONObject().put("type", type).put("version", "1.0").put("generated_timestamp", stamp).put("data", data);
		OutsideServer.reply(exchange, 200, "application/json; charset=UTF-8", reply.toString().getBytes("UTF-8"));
	}

	// the comma-separated fields of each line but the comments, a field in quotes may hold commas
	static ArrayList<String[]> rows(File file) throws IOException {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (line.startsWith("#") || line.trim().isEmpty())
				continue;
			String[] f = line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
			for (int i = 0; i < f.length; i++)
				f[i] = f[i].replaceAll("^\"|\"$", "");
			rows.add(f);
		}
		return rows;
	}
}
