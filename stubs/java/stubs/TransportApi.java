package stubs;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for the Taiwan transport API (ptx.transportdata.tw/MOTC, tdx.transportdata.tw/api/basic): takes any
 * key and signature the client sends, drops the root and version (".../v2/", ".../v3/") and hands the request to
 * the stand-in registered for the longest leading part of the rest (e.g. "Bus/EstimatedTimeOfArrival"). Each of
 * those computes its reply from the request and its data in stubs/data; the reply is gzipped when asked.
 */
public class TransportApi implements HttpHandler {

	HashMap<String, HttpHandler> paths = new HashMap<String, HttpHandler>();

	public TransportApi(File data) {
		paths.put("Bus/EstimatedTimeOfArrival", new BusEta(data));
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = apiPath(exchange);
		String best = null;
		for (String prefix : paths.keySet())
			if (path.startsWith(prefix) && (best == null || prefix.length() > best.length()))
				best = prefix;
		if (best == null)
			OutsideServer.reply(exchange, 404, "application/json", ("{\"Message\":\"No stand-in for " + path + "\"}").getBytes("UTF-8"));
		else
			paths.get(best).handle(exchange);
	}

	// The request's path after the root and version, e.g. "Bus/EstimatedTimeOfArrival/City/Taipei".
	public static String apiPath(HttpExchange exchange) {
		return exchange.getRequestURI().getPath().replaceFirst("^.*?/v[0-9]+/", "");
	}
}
