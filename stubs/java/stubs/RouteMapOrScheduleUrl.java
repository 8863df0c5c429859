package stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for the maker's cgi-bin/getRouteMapOrScheduleUrl.pl (?routeid=&type=&routename=): for type 1 (the
 * route's timetable) "<page address>@@@<HTML>", the HTML a table of today's departures of each direction from
 * RouteTimetable; "" for a route without one or another type.
 */
public class RouteMapOrScheduleUrl implements HttpHandler {

	RouteTimetable timetable;

	public RouteMapOrScheduleUrl(RouteTimetable timetable) {
		this.timetable = timetable;
	}

	public void handle(HttpExchange exchange) throws IOException {
		HashMap<String, String> query = OutsideServer.query(exchange);
		String routeId = "" + query.get("routeid");
		StringBuilder html = new StringBuilder();
		if ("1".equals(query.get("type")))
			for (String goBack : new String[] { "0", "1" }) {
				JSONObject direction = timetable.direction(routeId, goBack);
				if (direction == null)
					continue;
				ArrayList<Integer> departures = RouteTimetable.departures(direction, RouteTimetable.today());
				html.append("<h3>" + query.get("routename") + (goBack.equals("0") ? " 去程 Outbound" : " 返程 Inbound") + "</h3><p>");
				for (int i = 0; i < departures.size(); i++)
					html.append(i > 0 ? " " : "").append(RouteTimetable.time(departures.get(i)));
				html.append("</p>");
			}
		String reply = html.length() == 0 ? "" : "http://" + exchange.getRequestHeaders().getFirst("Host") + "/schedule/" + routeId + "@@@" + html;
		OutsideServer.reply(exchange, 200, "text/plain; charset=UTF-8", reply.getBytes("UTF-8"));
	}
}
