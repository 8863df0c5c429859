package stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for the "ebus" platform the city bus sites of Taoyuan, Taichung, Kaohsiung, Kinmen, Keelung and Tainan run
 * on: its GraphQL endpoint /ebus/graphql, operations routeEta (a route's stops) and stopEta (one stop of a route), with
 * each stop's buses due (etime, minutes) or, before the first trip, its next departure (comeTime). The estimates are
 * the transport API stand-in's (BusEta: the served city DBs and stubs/data/eta/buses.txt), so both sources agree.
 */
public class EbusApi implements HttpHandler {

	static final String[][] HOSTS = { {"ebus.tycg.gov.tw", "tao"}, {"citybus.taichung.gov.tw", "tch"}, {"ibus.tbkc.gov.tw", "ksn"},
		{"ebus.kinmen.gov.tw", "kin"}, {"ebus.klcba.gov.tw", "kee"}, {"busmap.tainan.gov.tw", "tan"} };

	BusEta eta;

	public EbusApi(File data) {
		eta = new BusEta(data);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String host = ("" + exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
		String prefix = null;
		for (String[] h : HOSTS)
			if (h[0].equals(host))
				prefix = h[1];
		InputStream in = exchange.getRequestBody();
		JSONObject request = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		in.close();
		String operation = request.optString("operationName");
		JSONObject variables = request.optJSONObject("variables");
		if (!exchange.getRequestURI().getPath().equals("/ebus/graphql") || prefix == null || variables == null || !variables.has("xno")
				|| !(operation.equals("routeEta") || operation.equals("stopEta") && variables.has("stopId"))) {
			OutsideServer.reply(exchange, 200, "application/json", new JSONObject().put("errors", new JSONArray().put(new JSONObject()
					.put("message", "Unknown operation or missing variables"))).put("data", JSONObject.NULL).toString().getBytes("UTF-8"));
			return;
		}
		String routeId = prefix + variables.getString("xno");
		JSONArray edges = new JSONArray();
		for (JSONObject e : eta.estimates(prefix, new Date())) {
			if (!(prefix + e.getString("RouteID")).equals(routeId) || operation.equals("stopEta") && !e.getString("StopID").equals(variables.getString("stopId")))
				continue;
			JSONObject node = new JSONObject().put("stopId", e.getString("StopID")).put("goBack", e.getInt("Direction")).put("sequence", e.getInt("StopSequence"));
			JSONArray etas = new JSONArray();
			if (e.has("EstimateTime"))
				etas.put(new JSONObject().put("etime", e.getInt("EstimateTime") / 60).put("busId", e.optString("PlateNumb")));
			node.put("etas", etas).put("comeTime", e.optInt("StopStatus") == 1 ? firstTrip(routeId, e.getInt("Direction")) : "");
			edges.put(new JSONObject().put("node", node));
		}
		JSONObject owner = new JSONObject().put("estimateTimes", new JSONObject().put("edges", edges));
		OutsideServer.reply(exchange, 200, "application/json", new JSONObject().put("data", new JSONObject().put(operation.equals("routeEta") ? "route" : "stop", owner))
				.toString().getBytes("UTF-8"));
	}

	// the first trip of the day of the route's buses in that direction
	String firstTrip(String routeId, int direction) throws IOException {
		String first = "";
		for (String[] bus : eta.table("bus"))
			if (bus[1].equals(routeId) && bus[2].equals("" + direction) && (first.isEmpty() || bus[4].compareTo(first) < 0))
				first = bus[4];
		return first;
	}
}
