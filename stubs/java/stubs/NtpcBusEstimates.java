package stubs;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for New Taipei's open-data bus estimates (data.ntpc.gov.tw, dataset 245793DB-0958-4C10-8D63-E7FA0D39207C,
 * ?$format=json&$filter=RouteID eq <id>): each stop of the route and direction as {"RouteID","StopID","GoBack",
 * "EstimateTime"} (strings; seconds, or -1 not departed, -3 last bus gone, -4 no service today), computed at the
 * request time from the transport API stand-in's buses (BusEta). Other paths go on to the host's other stand-in.
 */
public class NtpcBusEstimates implements HttpHandler {

	static final String PATH = "/od/data/api/245793DB-0958-4C10-8D63-E7FA0D39207C";

	BusEta eta;
	HttpHandler other;

	public NtpcBusEstimates(File data, HttpHandler other) {
		eta = new BusEta(data);
		this.other = other;
	}

	public void handle(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestURI().getPath().equals(PATH)) {
			if (other != null)
				other.handle(exchange);
			else
				OutsideServer.reply(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
			return;
		}
		HashMap<String, String> query = OutsideServer.query(exchange);
		// Only a "RouteID eq" term of $filter is read; any other term filters nothing here, unlike
		// on the real OData endpoint.
		Matcher m = Pattern.compile("RouteID eq '?([^' ]*)").matcher("" + query.get("$filter"));
		String routeId = m.find() ? m.group(1) : null;
		JSONArray reply = new JSONArray();
		for (JSONObject e : eta.estimates("ntp", new Date())) {
			if (routeId != null && !routeId.equals(e.getString("RouteID")))
				continue;
			reply.put(new JSONObject().put("RouteID", e.getString("RouteID")).put("StopID", e.getString("StopID")).put("GoBack", "" + e.getInt("Direction"))
					.put("EstimateTime", "" + (e.has("EstimateTime") ? e.getInt("EstimateTime") : -e.getInt("StopStatus"))));
		}
		OutsideServer.reply(exchange, 200, "application/json; charset=UTF-8", reply.toString().getBytes("UTF-8"));
	}
}
