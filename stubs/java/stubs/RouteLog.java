package stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for the maker's cgi-bin/routelog.pl (?type=&citycode=&serial=&routeid=&stopid=): keeps each log line
 * (type, citycode, routeid, stopid) in memory, as the maker's server kept which routes are looked at; the app
 * ignores the reply ("ok").
 */
public class RouteLog implements HttpHandler {

	public static final List<String> lines = Collections.synchronizedList(new ArrayList<String>());

	public void handle(HttpExchange exchange) throws IOException {
		HashMap<String, String> query = OutsideServer.query(exchange);
		lines.add(query.get("type") + "," + query.get("citycode") + "," + query.get("routeid") + "," + query.get("stopid"));
		OutsideServer.reply(exchange, 200, "text/plain", "ok".getBytes("UTF-8"));
	}
}
