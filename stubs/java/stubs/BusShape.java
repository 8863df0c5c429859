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
 * Stand-in for the Taiwan transport API's bus route shapes, Bus/Shape/City/{City} and Bus/Shape/InterCity: for the
 * route the $filter names, each direction's line through its stops (the served city DB's stops and stop locations,
 * in order) as Geometry (WKT) and EncodedPolyline (Google's encoding, 5 decimals).
 */
public class BusShape implements HttpHandler {

	BusEta eta;

	public BusShape(File data) {
		eta = new BusEta(data);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String[] path = TransportApi.apiPath(exchange).split("/");
		String prefix = eta.cityPrefix(path.length > 3 && path[2].equals("City") ? path[3] : path.length > 2 ? path[2] : "");
		Matcher m = Pattern.compile("RouteID eq '([^']*)'").matcher("" + OutsideServer.query(exchange).get("$filter"));
		JSONArray reply = new JSONArray();
		if (prefix != null && m.find()) {
			String routeId = prefix + m.group(1);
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
					if (f.length > 4 && f[2].equals(routeId))
						directions.computeIfAbsent(f[0], k -> new ArrayList<String[]>()).add(f);
				}
			}
			for (String dir : directions.keySet()) {
				ArrayList<String[]> stops = directions.get(dir);
				stops.sort((a, b) -> Integer.parseInt(a[1]) - Integer.parseInt(b[1]));
				StringBuilder wkt = new StringBuilder("LINESTRING(");
				StringBuilder encoded = new StringBuilder();
				long lastLat = 0, lastLng = 0;
				for (String[] f : stops) {
					double[] at = locations.get(f[4]);
					if (at == null)
						continue;
					wkt.append(wkt.charAt(wkt.length() - 1) == '(' ? "" : ",").append(at[1]).append(" ").append(at[0]);
					long lat = Math.round(at[0] * 1e5), lng = Math.round(at[1] * 1e5);
					encode(lat - lastLat, encoded);
					encode(lng - lastLng, encoded);
					lastLat = lat;
					lastLng = lng;
				}
				reply.put(new JSONObject().put("RouteID", m.group(1)).put("Direction", Integer.parseInt(dir)).put("Geometry", wkt.append(")").toString())
						.put("EncodedPolyline", encoded.toString()));
			}
		}
		OutsideServer.reply(exchange, 200, "application/json; charset=UTF-8", reply.toString().getBytes("UTF-8"));
	}

	// Google's polyline encoding of one delta
	static void encode(long value, StringBuilder out) {
		value = value < 0 ? ~(value << 1) : value << 1;
		while (value >= 0x20) {
			out.append((char) ((0x20 | (value & 0x1f)) + 63));
			value >>= 5;
		}
		out.append((char) (value + 63));
	}
}
