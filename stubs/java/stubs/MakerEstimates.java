package stubs;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for the maker's copy of the Taiwan transport API's bus estimates, cgi-bin/getEstimateTime2.pl?city=&routeid=
 * (route ids comma separated): the entries of those routes as the transport API stand-in (BusEta) computes them.
 */
public class MakerEstimates implements HttpHandler {

	BusEta eta;

	public MakerEstimates(File data) {
		eta = new BusEta(data);
	}

	public void handle(HttpExchange exchange) throws IOException {
		HashMap<String, String> q = OutsideServer.query(exchange);
		String prefix = eta.cityPrefix("" + q.get("city"));
		List<String> routeIds = Arrays.asList(q.getOrDefault("routeid", "").split(","));
		JSONArray reply = new JSONArray();
		if (prefix != null)
			for (JSONObject e : eta.estimates(prefix, new java.util.Date()))
				if (routeIds.contains(e.getString("RouteID")))
					reply.put(e);
		OutsideServer.reply(exchange, 200, "application/json; charset=UTF-8", reply.toString().getBytes("UTF-8"));
	}
}
