package stubs;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for the Taiwan cities' own bus systems (the eBus sites whose timetable pages BusScheduleFetcher opens:
 * citybus.taichung.gov.tw, ebus.tycg.gov.tw, busmap.tainan.gov.tw, ibus.tbkc.gov.tw, ebus.kinmen.gov.tw), their
 * route estimate API .../api/route/<route id>/estimate[?goBack=0|1] as prepareData.EstimateFetcher reads it:
 * {"status":"OK","updateTime":"HH:mm:ss","data":[{"stopId","goBack","seq","eta" (seconds, -1 none),"status"
 * (0 on time, 1 not departed, 3 last bus gone, 4 no service today),"plate" (the bus on its way to the stop),
 * "nextBusTime" ("HH:mm", the first bus when not departed)}]}, and {"status":"ERROR","message":...} for a route
 * the city doesn't run. Computed at the request time from the buses and city DBs of the transport API's stand-in
 * (BusEta), so both sources agree.
 */
public class CityBusApi implements HttpHandler {

	static String[][] hosts = { { "citybus.taichung.gov.tw", "tch" }, { "ebus.tycg.gov.tw", "tao" }, { "busmap.tainan.gov.tw", "tan" },
			{ "ibus.tbkc.gov.tw", "ksn" }, { "ebus.kinmen.gov.tw", "kin" } };

	BusEta eta;
	HttpHandler other;

	public CityBusApi(File data, HttpHandler other) {
		eta = new BusEta(data);
		this.other = other;
	}

	public void handle(HttpExchange exchange) throws IOException {
		String host = ("" + exchange.getRequestHeaders().getFirst("Host")).split(":")[0];
		String[] path = exchange.getRequestURI().getPath().split("/");
		if (path.length < 4 || !path[path.length - 1].equals("estimate") || !path[path.length - 3].equals("route")) {
			if (other != null)
				other.handle(exchange);
			else
				OutsideServer.reply(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
			return;
		}
		String prefix = null;
		for (String[] h : hosts)
			if (h[0].equals(host))
				prefix = h[1];
		String routeId = prefix + path[path.length - 2];
		String goBack = OutsideServer.query(exchange).get("goBack");
		Date now = new Date();
		JSONArray data = new JSONArray();
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
		SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
		SimpleDateFormat hhmmss = new SimpleDateFormat("HH:mm:ss");
		hhmm.setTimeZone(BusEta.TAIPEI);
		hhmmss.setTimeZone(BusEta.TAIPEI);
		for (JSONObject entry : eta.estimates(prefix, now)) {
			if (!entry.getString("RouteUID").equalsIgnoreCase(routeId))
				continue;
			if (goBack != null && !goBack.equals("" + entry.getInt("Direction")))
				continue;
			JSONObject stop = new JSONObject();
			stop.put("stopId", entry.getString("StopID"));
			stop.put("goBack", entry.getInt("Direction"));
			stop.put("seq", entry.getInt("StopSequence"));
			stop.put("eta", entry.optInt("EstimateTime", -1));
			stop.put("status", entry.getInt("StopStatus"));
			stop.put("plate", entry.getString("PlateNumb"));
			if (entry.has("NextBusTime"))
				try {
					stop.put("nextBusTime", hhmm.format(iso.parse(entry.getString("NextBusTime"))));
				} catch (Exception ex) {
				}
			data.put(stop);
		}
		JSONObject reply = new JSONObject();
		if (data.length() == 0)
			reply.put("status", "ERROR").put("message", "no such route: " + path[path.length - 2]);
		else
			reply.put("status", "OK").put("updateTime", hhmmss.format(now)).put("data", data);
		OutsideServer.reply(exchange, 200, "application/json; charset=UTF-8", reply.toString().getBytes("UTF-8"));
	}
}
